package family.mcd.admin

import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class HistoryTest : RelayAppTest() {
    @Test
    fun weekAndDayViewsOfOneMember() {
        view<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.history
        until { activity.model.historyData != null }
        click(R.id.member)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val sam = (0 until list.adapter.count).single { list.adapter.getItem(it) == "Sam" }
        list.performItemClick(list.adapter.getView(sam, null, list), sam, sam.toLong())
        until { activity.model.historyLoadedKey == activity.model.historyKey() && "Sam" in texts(view(R.id.members)) }
        assertEquals("sam", activity.model.historyMember)
        assertNull(activity.model.historyDay)
        assertTrue(texts(view(R.id.apps)).contains("Minecraft"))
        click(R.id.dayView)
        until { activity.model.historyTimelineLoadedKey == activity.model.historyKey() && view<android.widget.LinearLayout>(R.id.timeline).childCount > 0 }
        assertEquals(java.time.LocalDate.now().toString(), activity.model.historyDay)
    }
}
