package family.mcd.admin

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class FamilyTest : RelayAppTest() {
    @Test
    fun familyListShowsTheVisibleChildrenWithTheirStatus() {
        val shown = texts()
        // Sam and Leo are family members, Mia has a managed account; Alex has neither.
        assertTrue(shown.containsAll(listOf("Leo", "Mia (guest)", "Sam")))
        assertFalse("Alex" in shown)
        assertEquals(3, shown.count { it == activity.getString(R.string.available) })
        assertEquals(2, shown.count { it == activity.resources.getQuantityString(R.plurals.pending, 1, 1) })
    }

    @Test
    fun personPageShowsTheChildsActivity() {
        tap("Sam")
        until { activity.model.activity != null && "Minecraft" in texts() }
        assertEquals("sam", activity.model.person)
        assertTrue(texts().containsAll(listOf("Apps used", "www.khanacademy.org", "minecraft redstone door")))
        click(R.id.timelineView)
        until { activity.model.timeline != null && activity.person!!.rows.childCount > 0 }
        assertTrue(activity.model.timelineMode)
    }

    @Test
    fun pauseReachesTheRelayAndTheBadgeFollows() {
        tap("Sam")
        click(R.id.pause)
        until { user("sam").optBoolean("paused") && activity.getString(R.string.paused) in texts() && activity.model.canWrite }
        click(R.id.pause)
        until { !user("sam").optBoolean("paused") && activity.getString(R.string.paused) !in texts() }
    }

    /** Opens Leo's extra time dialog and picks the duration at [position]. */
    private fun extraTime(position: Int): View {
        tap("Leo")
        click(R.id.extra)
        val dialog = activity.dialog!!.window!!.decorView
        view<Spinner>(R.id.duration, dialog).setSelection(position)
        idle()
        return dialog
    }

    @Test
    fun extraTimeGrantsTheChosenDuration() {
        click(R.id.submit, extraTime(2))
        until { user("leo").optJSONObject("extra")?.optLong("seconds") == 30 * 60L }
    }

    @Test
    fun extraTimeWithEmptyCustomMinutesShowsTheErrorAndSendsNothing() {
        val dialog = extraTime(6)
        // appcompat's dialog frame has a view of the same id, so the field is found from its form.
        assertTrue(view<EditText>(R.id.custom, view<Spinner>(R.id.duration, dialog).parent as View).isShown)
        click(R.id.submit, dialog)
        assertEquals(activity.getString(R.string.duration_error), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.model.busy)
        assertFalse(user("leo").has("extra"))
    }
}
