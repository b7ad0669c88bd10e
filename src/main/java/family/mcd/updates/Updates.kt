package family.mcd.updates

import android.app.Application

/** Holds the app's one update controller. */
object Updates {
    lateinit var controller: UpdateController
        private set

    /** Called once from Application.onCreate, before any caller reads [controller]. */
    fun initialize(app: Application, host: UpdateHost) {
        controller = UpdateController(app, host)
    }
}
