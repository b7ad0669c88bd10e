/*
 * Exercises the family and person pages of MainActivity against a relay that RelayAppTest starts
 * and connects to before each test. Each test drives the UI with tap, click and spinner
 * selections. It then polls with until, which idles the main looper while the relay answers on
 * other threads, until the model or the visible texts match. The relay's side is read back through
 * user. The write-ordering test reaches the model's private io executor by reflection, so it can
 * wait until work already scheduled there has run.
 */
package family.mcd.admin

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import java.time.Duration
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class FamilyTest : RelayAppTest() {
    @Test
    fun familyListShowsTheVisibleChildrenWithTheirStatus() {
        // texts() returns only visible TextView texts in view order, so hidden rows and collapsed
        // views do not count.
        val shown = texts()
        // Sam and Leo are family members, Mia has a managed account; Alex has neither.
        assertTrue(shown.containsAll(listOf("Leo", "Mia (guest)", "Sam")))
        assertFalse("Alex" in shown)
        // Counting the status texts, and not only the names, checks that each shown child carries
        // a status: three show available and two show a pending count of one.
        assertEquals(3, shown.count { it == activity.getString(R.string.available) })
        assertEquals(2, shown.count { it == activity.resources.getQuantityString(R.plurals.pending, 1, 1) })
    }

    @Test
    fun personPageShowsTheChildsActivity() {
        tap("Sam")
        // The person page fills in asynchronously after the tap, so the test waits for both the
        // loaded activity and a rendered app name before asserting.
        until { activity.model.activity != null && "Minecraft" in texts() }
        assertEquals("sam", activity.model.person)
        assertTrue(texts().containsAll(listOf("Apps used", "www.khanacademy.org", "minecraft redstone door")))
        // App icons come from the relay by their hash.
        until { icons(activity.person!!.rows).any { it.drawable is BitmapDrawable } }
        click(R.id.timelineView)
        until { activity.model.timeline != null && activity.person!!.rows.childCount > 0 }
        assertTrue(activity.model.timelineMode)
    }

    /**
     * Collects every ImageView under view depth-first, so the wait below can check whether any
     * icon has been replaced by a decoded bitmap.
     */
    private fun icons(view: View): List<ImageView> = when (view) {
        is ImageView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { icons(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aChangeMadeElsewhereArrivesThroughTheEventSocket() {
        until { activity.model.socketLive }
        // The action is posted straight to the relay's admin endpoint with the relay's token,
        // bypassing the app, so the app can learn of it only through its event socket.
        val action = JSONObject().put("operation", "pause").put("target", "leo").put("operation_id", "other-parent")
        OkHttpClient().newCall(Request.Builder().url("https://127.0.0.1:${relay.port}/v1/admin/action")
            .header("Authorization", "Bearer ${relay.token}").post(action.toString().toRequestBody()).build()).execute().close()
        // The socket event only queues a usage hint; the page is not refreshed at once.
        until { activity.model.usageHintQueued }
        // The hint waits out the 10 s since the last one before it refreshes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        until { activity.getString(R.string.paused) in texts() }
    }

    @Test
    fun pauseReachesTheRelayAndTheBadgeFollows() {
        tap("Sam")
        click(R.id.pause)
        // Waiting for canWrite as well means the second press comes only after the first write has
        // finished.
        until { user("sam").optBoolean("paused") && activity.getString(R.string.paused) in texts() && activity.model.canWrite }
        click(R.id.pause)
        until { !user("sam").optBoolean("paused") && activity.getString(R.string.paused) !in texts() }
    }

    @Test
    fun aReadDueBeforeAWriteDoesNotEndTheWaitForTheReadAfterIt() {
        // Starts from a settled model, so the read and the write below are the only work in
        // flight.
        until { !activity.model.refreshing }
        activity.model.refresh(false)
        activity.model.write("pause", "sam")
        // The read falls due while the write is sent, so it runs before the write's result is handled.
        val io = ParentModel::class.java.getDeclaredField("io").apply { isAccessible = true }.get(activity.model) as ScheduledExecutorService
        // Blocking on a no-op scheduled 300 ms out lets the work queued on io before it run first.
        io.schedule({}, 300, TimeUnit.MILLISECONDS).get()
        idle()
        // The write's result has been handled, yet canWrite stays false because the read due after
        // it has not finished.
        assertFalse(activity.model.canWrite)
        until { activity.model.canWrite && activity.getString(R.string.paused) in texts() }
    }

    /** Opens Leo's extra time dialog and picks the duration at [position]. */
    private fun extraTime(position: Int): View {
        tap("Leo")
        click(R.id.extra)
        val dialog = activity.dialog!!.window!!.decorView
        // Idling after the selection lets the spinner's listener run, which shows or hides the
        // custom minutes field.
        view<Spinner>(R.id.duration, dialog).setSelection(position)
        idle()
        return dialog
    }

    @Test
    fun extraTimeGrantsTheChosenDuration() {
        // Position 2 is the 30 minute preset, as the relay-side assertion below shows.
        click(R.id.submit, extraTime(2))
        until { user("leo").optJSONObject("extra")?.optLong("seconds") == 30 * 60L }
    }

    @Test
    fun extraTimeWithEmptyCustomMinutesShowsTheErrorAndSendsNothing() {
        // Position 6 is the choice that reveals the custom minutes field, which is left empty
        // here.
        val dialog = extraTime(6)
        // appcompat's dialog frame has a view of the same id, so the field is found from its form.
        assertTrue(view<EditText>(R.id.custom, view<Spinner>(R.id.duration, dialog).parent as View).isShown)
        click(R.id.submit, dialog)
        assertEquals(activity.getString(R.string.duration_error), ShadowToast.getTextOfLatestToast())
        // busy stays false because the empty field is refused before any request starts.
        assertFalse(activity.model.busy)
        assertFalse(user("leo").has("extra"))
    }
}
