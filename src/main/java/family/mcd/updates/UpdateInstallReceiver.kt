package family.mcd.updates

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the installer's status for a session; the result is handled off the main thread. */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val pending = goAsync()
        Updates.controller.installationResult(intent) { pending.finish() }
    }
}
