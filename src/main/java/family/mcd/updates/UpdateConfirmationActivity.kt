package family.mcd.updates

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Opens the system's install confirmation held in the "confirm" extra, only when the intent
 * still names the stored session, then finishes.
 */
class UpdateConfirmationActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Updates.controller.matchesCallback(intent)) {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>("confirm")?.let { startActivity(it) }
        }
        finish()
    }
}
