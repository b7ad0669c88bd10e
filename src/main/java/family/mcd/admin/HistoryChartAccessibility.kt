/*
 * Exposes each bar of the chart as a virtual accessibility node, so screen-reader users can
 * explore days by touch and activate one. Hit testing and node bounds reuse the chart's gutter and
 * seven-slot geometry, and activation calls the same onDay callback as a tap, with the day's ISO
 * date.
 */
package family.mcd.admin

import android.graphics.Rect
import android.os.Bundle
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.customview.widget.ExploreByTouchHelper
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

class HistoryChartAccessibility(private val chart: HistoryChartView) :
    ExploreByTouchHelper(chart) {
    /**
     * indexAt clamps to 0..6, so with fewer than seven days a point past the last bar yields a
     * missing index and is rejected here.
     */
    override fun getVirtualViewAt(x: Float, y: Float): Int =
        chart.indexAt(x).takeIf { it in chart.days.indices } ?: INVALID_ID

    override fun getVisibleVirtualViews(ids: MutableList<Int>) {
        chart.days.indices.forEach(ids::add)
    }

    override fun onPopulateNodeForVirtualView(
        id: Int, node: AccessibilityNodeInfoCompat
    ) {
        if (id !in chart.days.indices) return
        val day = chart.days[id]
        val date = day.date.format(
            DateTimeFormatter.ofLocalizedDate(FormatStyle.FULL)
        )
        val members = chart.members.joinToString {
            "${it.name} ${HistoryChartView.formatDuration(day.members[it.id] ?: 0L)}"
        }
        // Reads as full localized date, day total, then each member's share, e.g. "…, 2h 50m. Alex
        // 1h 40m, Sam 1h 10m"; members absent from the day show 0m.
        node.contentDescription = "$date, " +
            HistoryChartView.formatDuration(day.seconds) + ". $members"
        node.className = "android.widget.Button"
        node.isClickable = true
        node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK)
        val left = chart.gutter()
        // Same slot width as indexAt, so the focus rectangle covers the column a touch would hit.
        val slot = (chart.width - chart.dp(2f) - left) / 7f
        node.setBoundsInParent(Rect(
            (left + slot * id).toInt(), 0,
            (left + slot * (id + 1)).toInt(), chart.height
        ))
    }

    override fun onPerformActionForVirtualView(
        id: Int, action: Int, args: Bundle?
    ): Boolean {
        if (action != AccessibilityNodeInfoCompat.ACTION_CLICK ||
            id !in chart.days.indices) return false
        chart.onDay?.invoke(chart.days[id].date.toString())
        return true
    }
}
