/*
 * Tests the rules dialog and the device page. rules opens Sam's rules and sets the default
 * schedule first to none, then to specific hours. It waits for the interval list to empty and then
 * to hold one fresh default row. The tests then save limits and intervals and read the policy back
 * from the relay. They also check that overlapping intervals are refused without reaching the
 * relay. The last test follows a device link in the history timeline to the device page and back.
 */
package family.mcd.admin

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View

import family.mcd.admin.databinding.DialogRulesBinding
import family.mcd.admin.databinding.RowDailyScheduleBinding
import family.mcd.admin.databinding.RowRuleDayBinding
import family.mcd.admin.databinding.ScreenDeviceBinding
import family.mcd.admin.databinding.ScreenHistoryBinding

import java.time.LocalDate

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class RulesDeviceTest : RelayAppTest() {
    private fun policy(id: String): JSONObject = user(id).getJSONObject("policy")

    /** Opens Sam's rules from the person page and sets the daily schedule to none, then to specific hours (9:00-20:00). */
    private fun rules(): DialogRulesBinding {
        activity.model.selectPerson("sam")
        until { activity.person != null }
        activity.person!!.rules.performClick()
        // The dialog binding is bound from the parent of memberName, the root of the dialog's
        // form.
        val d = DialogRulesBinding.bind(activity.dialog!!.findViewById<View>(R.id.memberName)!!.parent as View)
        d.defaultMode.setSelection(1)
        // Waiting for the list to empty before picking specific hours ensures the single row that
        // follows is newly created.
        until { d.defaultIntervals.childCount == 0 }
        d.defaultMode.setSelection(2)
        until { d.defaultIntervals.childCount == 1 }
        return d
    }

    @Test
    fun savedRulesReachTheRelay() {
        val d = rules()
        // 180 minutes are saved as 180 * 60 = 10800 daily seconds.
        d.daily.setText("180")
        // Child 6 of the weekday list corresponds to the override key "6" asserted below.
        val saturday = RowRuleDayBinding.bind(d.weekdays.getChildAt(6))
        saturday.inheritLimit.isChecked = false
        saturday.limit.setText("240")
        d.save.performClick()
        // Waiting for the overrides, an idle model and fresh data ensures the save has finished
        // and the page has reloaded.
        until { policy("sam").has("weekday_overrides") && !activity.model.busy && activity.model.isFresh() }
        assertFalse(activity.dialog!!.isShowing)
        val saved = policy("sam")
        assertEquals(10800, saved.getInt("daily_seconds"))
        // The 9:00-20:00 interval is stored in minutes of the day: 9 * 60 = 540 and 20 * 60 =
        // 1200.
        assertEquals("""[{"start":540,"end":1200}]""", saved.getJSONArray("daily_schedule").toString())
        // The Saturday limit of 240 minutes is saved as 14400 seconds in that day's override only.
        assertEquals("""{"daily_seconds":14400}""", saved.getJSONObject("weekday_overrides").getJSONObject("6").toString())
        assertTrue(saved.getJSONArray("windows").toString().contains("""{"start":540,"end":1200,"day":6}"""))
        assertEquals(1800, saved.getInt("offline_seconds"))
        // The person page shows the limit the relay now computes.
        @Suppress("UNCHECKED_CAST")
        val usage = (relay.family.overview()["usage"] as Map<String, Map<String, Any?>>).getValue("sam")
        // The remaining time comes from the relay's own overview, so the check follows whatever
        // limit the relay computes.
        until { activity.person!!.timeLeft.value.text == activity.duration(usage["remaining_seconds"] as Long) }
    }

    @Test
    fun overlappingIntervalsAreRefused() {
        val before = policy("sam").toString()
        val d = rules()
        // Adding an interval gives the list two rows, so index 1 below is the new one.
        d.defaultAdd.performClick()
        // The new 20:00 interval is moved to start at 10:00, inside the first one.
        RowDailyScheduleBinding.bind(d.defaultIntervals.getChildAt(1)).start.performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(10, 0)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        d.save.performClick()
        // The refusal shows in the dialog's feedback, the dialog stays open, and the relay's
        // policy is compared with the copy taken before.
        assertEquals(activity.text(R.string.rules_error), d.feedback.text.toString())
        assertTrue(activity.dialog!!.isShowing)
        assertEquals(before, policy("sam").toString())
    }

    @Test
    fun deviceFromTheHistoryTimelineAndBack() {
        activity.b.navigation.selectedItemId = R.id.history
        // Setting the scope to today's date opens the day timeline directly, without tapping
        // through the chart.
        activity.model.historyScope(day = LocalDate.now().toString())
        lateinit var link: Pair<View, ClickableSpan>
        // Polls until the content is a history screen and one timeline detail holds a clickable
        // span covering exactly "Study PC". Binding fails while another screen is shown, and
        // runCatching turns that failure into another poll.
        until {
            val history = activity.b.content.getChildAt(0)?.let { runCatching { ScreenHistoryBinding.bind(it) }.getOrNull() } ?: return@until false
            (0 until history.timeline.childCount).map { history.timeline.getChildAt(it).findViewById<android.widget.TextView>(R.id.detail) }
                .firstNotNullOfOrNull { detail ->
                    val text = detail?.text as? Spanned ?: return@firstNotNullOfOrNull null
                    text.getSpans(0, text.length, ClickableSpan::class.java).firstOrNull {
                        text.substring(text.getSpanStart(it), text.getSpanEnd(it)) == "Study PC"
                    }?.let { detail to it }
                }?.also { link = it } != null
        }
        // The span is clicked with the view it sits in, as a real tap would pass.
        link.second.onClick(link.first)
        until { activity.model.deviceDetails == "pc-study" }
        val d = ScreenDeviceBinding.bind(activity.b.content.getChildAt(0))
        assertEquals("Study PC", d.name.text.toString())
        assertEquals(activity.text(R.string.entity_computer), d.kind.text.toString())
        // Sam and Mia have accounts there; the administrator's unmanaged account is not shown.
        assertEquals(listOf("Mia (guest)", "Sam"), (0 until d.members.childCount).map { (d.members.getChildAt(it) as android.widget.TextView).text.toString() })
        d.back.performClick()
        // Back clears deviceDetails and returns to the history page, which has its timeline again.
        until { activity.model.deviceDetails == null && activity.b.content.getChildAt(0)?.findViewById<View>(R.id.timeline) != null }
        assertEquals(R.id.history, activity.model.page)
    }
}
