package family.mcd.admin

import android.content.Context
import java.io.IOException

/**
 * The saved setup, kept as its JSON in the app's private preferences, which only this app can read.
 */
class CredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    /** Null when nothing is saved. A saved setup that no longer decodes throws. */
    fun load(): Setup? = prefs.getString("setup", null)?.let(Setup::decode)

    /** Written at once, so a failed save leaves the previous setup in place and is reported. */
    fun save(setup: Setup) {
        if (!prefs.edit().putString("setup", setup.json()).commit()) throw IOException("Setup not saved")
    }

    fun clear() {
        prefs.edit().remove("setup").commit()
    }
}
