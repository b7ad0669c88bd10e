/*
 * Handles the mode spinner of a daily schedule editor. A newly picked position replaces the stored
 * hour ranges, fires the change callback and re-renders the rows. Every pick then refreshes
 * whether the rows and the add button are shown. The field last holds the previous position, so
 * picking the same position again leaves the hours untouched.
 */
package family.mcd.admin

import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner
import org.json.JSONArray

class DailyScheduleEditorListener(
    private var last: Int,
    private val setHours: (JSONArray) -> Unit,
    private val changed: () -> Unit,
    private val getHours: () -> JSONArray,
    private val rows: LinearLayout,
    private val activity: MainActivity,
    private val mode: Spinner,
    private val add: View
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (position != last) {
            last = position
            setHours(
                MainActivity.dailyScheduleEditorArray(
                    when (position) {
                        // Position 0 stores one range covering the whole day, from 0 to 1440
                        // minutes, and position 1 stores no ranges. Any other position keeps the
                        // current ranges, or uses 540 to 1200 when there are none.
                        0 -> listOf(0 to 1_440)
                        1 -> emptyList()
                        else -> MainActivity.dailyScheduleEditorValues(getHours).ifEmpty { mutableListOf(9 * 60 to 20 * 60) }
                    }
                )
            )
            changed()
            MainActivity.dailyScheduleEditorRender(rows, getHours, activity, setHours, changed)
        }
        MainActivity.dailyScheduleEditorVisibility(mode, rows, add)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
