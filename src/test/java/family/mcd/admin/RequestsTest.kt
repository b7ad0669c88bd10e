/*
 * Tests the requests page against the relay's pending requests. Approving with a preset or with
 * custom minutes grants extra time to the child who asked. Declining marks the request declined.
 * Approving without a duration is refused locally. row switches to the page and returns the one
 * row showing a reason, so each test uses that row's own spinner and buttons.
 */
package family.mcd.admin

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class RequestsTest : RelayAppTest() {
    private fun request(id: String) = relay.family.state.getJSONObject("requests").getJSONObject(id)

    /** The row of the request whose reason is [reason]. */
    private fun row(reason: String): View {
        view<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.requests
        idle()
        val rows = activity.findViewById<android.widget.LinearLayout>(R.id.rows)
        // single fails if the reason appears in no row or in more than one.
        return (0 until rows.childCount).map(rows::getChildAt).single { reason in texts(it) }
    }

    @Test
    fun approveWithAPresetGrantsItAndRemembersTheDefault() {
        val row = row("I need to finish my science project")
        // Position 3 is the 60 minute preset: the assertion below expects 60 * 60 = 3600 seconds.
        view<Spinner>(R.id.duration, row).setSelection(3)
        click(R.id.approve, row)
        until { request("req-1").optString("status") == "accepted" && "I need to finish my science project" !in texts() }
        assertEquals(60 * 60L, user("sam").getJSONObject("extra").getLong("seconds"))
        // The chosen position becomes the remembered default, paired with an empty custom text
        // because a preset was used.
        assertEquals(3 to "", activity.model.requestDurationDefault())
    }

    @Test
    fun approveWithCustomMinutes() {
        val row = row("Game night with my cousins")
        view<Spinner>(R.id.duration, row).setSelection(6)
        // Position 6 turns on custom minutes; 45 is granted as 45 * 60 = 2700 seconds.
        view<EditText>(R.id.custom, row).setText("45")
        click(R.id.approve, row)
        until { request("req-2").optString("status") == "accepted" }
        assertEquals(45 * 60L, user("leo").getJSONObject("extra").getLong("seconds"))
    }

    @Test
    fun declineRemovesTheRequest() {
        click(R.id.decline, row("Game night with my cousins"))
        until { request("req-2").optString("status") == "declined" && "Game night with my cousins" !in texts() }
        assertTrue(!user("leo").has("extra"))
    }

    @Test
    fun approveWithoutAChoiceShowsTheError() {
        // The spinner is left untouched, so no duration is chosen, and the request stays pending
        // on the relay.
        click(R.id.approve, row("I need to finish my science project"))
        assertEquals(activity.getString(R.string.duration_error), ShadowToast.getTextOfLatestToast())
        assertEquals("pending", request("req-1").optString("status"))
    }
}
