/*
 * Checks the settings page's update check and its transfer statistics against the connected relay.
 * The update outcome is read from the app-wide Updates.controller.
 */
package family.mcd.admin

import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import family.mcd.updates.Updates
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class UpdatesScreenTest : RelayAppTest() {
    private fun settings() {
        view<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.settings
        idle()
    }

    @Test
    fun checkAgainstTheRelayShowsItsOutcome() {
        settings()
        click(R.id.checkUpdate)
        // The relay offers 1.0.1; AppUpdate's version pattern decides whether it is taken.
        until { Updates.controller.stage !in listOf("unchecked", "checking") && !Updates.controller.working }
        until { view<TextView>(R.id.updateStatus).text == Updates.controller.statusText }
        // The check ends with the relay's offer rejected.
        assertEquals("rejected", Updates.controller.stage)
    }

    @Test
    fun transferStatisticsShowTheBytesCounted() {
        // A manual refresh first, so traffic has been counted before the dialog opens.
        activity.model.manualRefresh()
        until { !activity.model.manualRefreshing }
        settings()
        click(R.id.advancedTools)
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        // The byte counts in the dialog fill in asynchronously, so the first one is polled for.
        until { view<TextView>(R.id.last24Received, dialog).text.contains("B") }
        assertTrue(view<TextView>(R.id.last24Sent, dialog).text.contains("B"))
        assertTrue(view<TextView>(R.id.coverage, dialog).text.startsWith("Estimated network transfer"))
    }
}
