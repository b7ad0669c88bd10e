/*
 * Tests the history page. One test picks a member from the member dialog and switches to the day
 * view. The other checks that, at a 1.5 font scale, a tap on the chart selects the day drawn under
 * it. Loading is asynchronous, so the waits compare the loaded keys with historyKey() before
 * anything is asserted.
 */
package family.mcd.admin

import android.view.MotionEvent
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

class HistoryTest : RelayAppTest() {
    @Test
    fun weekAndDayViewsOfOneMember() {
        view<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.history
        until { activity.model.historyData != null }
        click(R.id.member)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Sam's position is found by label, so the test does not depend on the order of the member
        // list.
        val sam = (0 until list.adapter.count).single { list.adapter.getItem(it) == "Sam" }
        list.performItemClick(list.adapter.getView(sam, null, list), sam, sam.toLong())
        // historyLoadedKey equal to historyKey() means the shown data belongs to the current scope
        // and not to an earlier load.
        until { activity.model.historyLoadedKey == activity.model.historyKey() && "Sam" in texts(view(R.id.members)) }
        assertEquals("sam", activity.model.historyMember)
        assertNull(activity.model.historyDay)
        assertTrue(texts(view(R.id.apps)).contains("Minecraft"))
        click(R.id.dayView)
        until { activity.model.historyTimelineLoadedKey == activity.model.historyKey() && view<android.widget.LinearLayout>(R.id.timeline).childCount > 0 }
        // Switching to the day view selects today's date.
        assertEquals(java.time.LocalDate.now().toString(), activity.model.historyDay)
    }

    @Test
    @Config(fontScale = 1.5f)
    fun atLargeFontATapLandsOnTheDayDrawnUnderIt() {
        view<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.history
        until { view<HistoryChartView>(R.id.chart).days.isNotEmpty() }
        val chart = view<HistoryChartView>(R.id.chart)
        // Near the right edge of the first column as drawn: 46dp in, seven columns in the rest.
        val x = chart.dp(46f) + (chart.width - chart.dp(48f)) / 7f * 0.9f
        // A single ACTION_UP at half the chart's height is sent as the tap; it must select the
        // first drawn day.
        chart.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, x, chart.height / 2f, 0))
        assertEquals(chart.days.first().date.toString(), activity.model.historyDay)
    }
}
