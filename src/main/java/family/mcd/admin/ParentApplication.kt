/*
 * Configures traffic meters, then registers the update host, when the application process starts.
 */
package family.mcd.admin

import android.app.Application
import family.mcd.traffic.TrafficMeters

class ParentApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        TrafficMeters.configure(this)
        ParentUpdates.initialize(this)
    }
}
