/*
 * Draws a stacked bar chart of up to seven days, each column split into the listed members'
 * seconds and topped by the day's total, over a labelled time grid with weekday, day number and a
 * today chip beneath. submit replaces the days, rebuilds the virtual accessibility nodes and
 * requests a redraw; members and today are read at draw time. Taps and accessibility clicks both
 * resolve a column through indexAt and pass the day's ISO date string to onDay.
 */
package family.mcd.admin

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.view.ViewCompat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.ceil

class HistoryChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {
    /**
     * seconds is the total printed above the bar; members maps member id to seconds, and only ids
     * found in the members list are drawn.
     */
    data class Day(val date: LocalDate, val seconds: Long, val members: Map<String, Long>)
    data class Member(val id: String, val name: String, val color: Int)

    var members: List<Member> = emptyList()
    var onDay: ((String) -> Unit)? = null

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = resources.displayMetrics.density
    private val accessibility = HistoryChartAccessibility(this)
    var days: List<Day> = emptyList()
        private set
    var today: LocalDate = LocalDate.now()

    init {
        isFocusable = true
        ViewCompat.setAccessibilityDelegate(this, accessibility)
        if (isInEditMode) {
            // Sample week for the layout preview.
            members = listOf(
                Member("alex", "Alex", Color.rgb(51, 151, 92)),
                Member("sam", "Sam", Color.rgb(69, 145, 229))
            )
            // Each sample value is minutes times 60; index 0 gives Alex 6000 s and Sam 4200 s, a
            // 10200 s total.
            submit((0..6).map { index ->
                val first = listOf(100, 110, 110, 90, 100, 100, 90)[index] * 60L
                val second = listOf(70, 90, 100, 70, 90, 70, 70)[index] * 60L
                Day(
                    LocalDate.of(2026, 10, 9).plusDays(index.toLong()),
                    first + second,
                    mapOf("alex" to first, "sam" to second)
                )
            })
            today = LocalDate.of(2026, 10, 15)
        }
    }

    internal fun dp(v: Float) = v * density
    /** Left gutter of the axis labels, wider at 1.5x font scale; drawing and hit testing share it. */
    internal fun gutter() = dp(if (resources.configuration.fontScale >= 1.5f) 46f else 30f)
    private fun sp(v: Float) = v * resources.displayMetrics.scaledDensity
    private fun themeColor(id: Int) = context.getColor(id)

    fun submit(values: List<Day>) {
        days = values
        // Virtual nodes are indexed by position in days, so the accessibility tree must be rebuilt
        // whenever the list changes.
        accessibility.invalidateRoot()
        invalidate()
    }

    override fun dispatchHoverEvent(event: MotionEvent): Boolean =
        accessibility.dispatchHoverEvent(event) || super.dispatchHoverEvent(event)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning true below keeps the gesture after ACTION_DOWN so this ACTION_UP arrives; only
        // an up inside an existing day column counts as a click.
        if (event.action == MotionEvent.ACTION_UP) indexAt(event.x).takeIf { it in days.indices }?.let {
            performClick()
            onDay?.invoke(days[it].date.toString())
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    /**
     * Seven columns start 30dp in (46dp at 1.5x font scale, as drawn) and share the rest of the
     * width minus 2dp; x outside them is clamped to column 0 or 6, so callers still check the
     * result against days.indices.
     */
    internal fun indexAt(x: Float): Int {
        // At density 3 and normal font scale on a 1080 px view: left 90, step (1080 - 6 - 90) / 7
        // ≈ 140.6, so x = 400 falls in column 2.
        val left = gutter()
        val step = (width - dp(2f) - left) / 7f
        return ((x - left) / step).toInt().coerceIn(0, 6)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (days.isEmpty()) return
        val largeFont = resources.configuration.fontScale >= 1.5f
        val left = gutter()
        val right = width - dp(2f)
        val top = dp(22f)
        // Leaves room under the plot for weekday, day number and today chip, more at large font
        // scale; the plot never shrinks below 70dp even in a short view.
        val bottom = height - dp(if (largeFont) 102f else 48f)
        val plot = (bottom - top).coerceAtLeast(dp(70f))
        val slot = (right - left) / 7f
        // maxSeconds is a positive multiple of grid, so the division below never hits zero and the
        // loop ends exactly on the top line.
        val (grid, maxSeconds) = axis(days.maxOfOrNull { it.seconds } ?: 0L)

        paint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        paint.textSize = sp(10f)
        paint.strokeWidth = dp(0.6f)
        var value = 0L
        while (value <= maxSeconds) {
            // With a 10200 s maximum the grid is 3600 s and the top 10800 s, giving lines labelled
            // 0h, 1h, 2h and 3h.
            val y = bottom - plot * value / maxSeconds
            paint.color = themeColor(R.color.family_line)
            canvas.drawLine(left, y, right, y, paint)
            paint.color = themeColor(R.color.family_muted)
            paint.textAlign = Paint.Align.RIGHT
            canvas.drawText(axisLabel(value), left - dp(6f), y + sp(3f), paint)
            value += grid
        }

        days.forEachIndexed { index, day ->
            val center = left + slot * (index + .5f)
            val barWidth = slot * .66f
            var baseline = bottom
            // Segments stack upward in members order with heights proportional to seconds, so
            // baseline ends at the top of the bar.
            members.forEach { member ->
                val height = plot * (day.members[member.id] ?: 0L) / maxSeconds
                paint.color = member.color
                canvas.drawRect(center - barWidth / 2f, baseline - height, center + barWidth / 2f, baseline, paint)
                baseline -= height
            }
            paint.color = themeColor(R.color.family_text)
            // Reset on every day because the today chip below shrinks textSize to 8sp.
            paint.textSize = sp(10f)
            paint.textAlign = Paint.Align.CENTER
            paint.typeface = Typeface.create("sans-serif", Typeface.BOLD)
            // Uses day.seconds, not the sum of the drawn segments, but is placed just above the
            // stack.
            canvas.drawText(formatDuration(day.seconds), center, baseline - dp(6f), paint)
            paint.typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            paint.color = themeColor(R.color.family_muted)
            canvas.drawText(day.date.format(DateTimeFormatter.ofPattern("EEE")), center, bottom + sp(15f), paint)
            canvas.drawText(day.date.dayOfMonth.toString(), center, bottom + sp(28f), paint)
            if (day.date == today) {
                val label = context.getString(R.string.history_today)
                paint.textSize = sp(8f)
                // The chip is the label's measured width plus 4dp on each side, placed under the
                // day number.
                val chip = RectF(center - paint.measureText(label) / 2f - dp(4f), bottom + sp(32f), center + paint.measureText(label) / 2f + dp(4f), bottom + sp(45f))
                paint.color = themeColor(R.color.navigation_selected)
                canvas.drawRoundRect(chip, dp(6f), dp(6f), paint)
                paint.color = themeColor(R.color.primary)
                canvas.drawText(label, center, chip.bottom - sp(3f), paint)
            }
        }
    }

    companion object {
        // Picks a grid step of at least a quarter of the maximum and rounds the axis top up to a multiple of it.
        fun axis(maxSeconds: Long): Pair<Long, Long> {
            // No data or a zero maximum falls back to a 1h grid topped at 4h.
            if (maxSeconds <= 0) return 3_600L to 14_400L
            // For 12000 s the quarter is 3000, so grid is 3600 and the top ceil(12000 / 3600) *
            // 3600 = 14400; maxima above 345600 s keep the 86400 step.
            val grid = listOf(5L, 10L, 15L, 30L, 60L, 120L, 300L, 600L, 900L, 1_800L, 3_600L, 7_200L, 14_400L, 28_800L, 86_400L)
                .firstOrNull { it >= maxSeconds / 4.0 } ?: 86_400L
            return grid to (ceil(maxSeconds.toDouble() / grid).toLong() * grid).coerceAtLeast(grid)
        }

        fun formatDuration(seconds: Long): String {
            if (seconds < 60) return if (seconds == 0L) "0m" else "${seconds}s"
            // Rounds up to whole minutes, so 61 s shows as 2m and 10200 s as 170 minutes, "2h
            // 50m"; non-zero values under a minute stay in seconds.
            val minutes = (seconds + 59) / 60
            return if (minutes < 60) "${minutes}m" else String.format(Locale.getDefault(), "%dh %02dm", minutes / 60, minutes % 60)
        }

        private fun axisLabel(seconds: Long): String = when {
            // Whole hours read as hours, other values of at least a minute as truncated minutes,
            // e.g. 5400 becomes 90m.
            seconds == 0L -> "0h"; seconds % 3600L == 0L -> "${seconds / 3600}h"; seconds >= 60L -> "${seconds / 60}m"; else -> "${seconds}s"
        }
    }
}
