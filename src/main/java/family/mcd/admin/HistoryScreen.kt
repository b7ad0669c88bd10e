/*
 * Draws a family screen-time history view into ScreenHistoryBinding from the snapshot and history
 * JSON held by ParentModel. The constructor adapts the layout for large font scales. It also wires
 * buttons that move a seven-day window or a single day and pass the new scope to
 * model.historyScope or model.historyPeriod. render() rebuilds the filter pickers, a status
 * notice, totals, member legend, chart, top apps and sites, device rows, browser coverage and the
 * day timeline. It stops after setting the notice when no data is loaded for the current scope
 * key, and it skips the rebuild when a concatenated state string matches the one last drawn.
 */
package family.mcd.admin

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.isVisible

import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import family.mcd.admin.databinding.RowHistoryItemBinding
import family.mcd.admin.databinding.RowHistoryLegendBinding
import family.mcd.admin.databinding.ScreenHistoryBinding

import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class HistoryScreen(
    private val activity: Activity,
    private val b: ScreenHistoryBinding,
    private val model: ParentModel,
    private val icon: (ImageView, String) -> Unit,
) {
    /**
     * State string from the last full rebuild. render compares against it to skip redundant
     * rebuilds. While it still holds its initial value, the next rebuild counts as the first one,
     * which decides whether the saved scroll position is restored.
     */
    private var rendered = ""
    /**
     * Parallel to the member picker labels. Index 0 pairs with the family-wide label, and render
     * replaces the list on each call.
     */
    private var memberIDs = listOf("")
    /**
     * Parallel to the device picker labels, with index 0 standing for all devices.
     */
    private var deviceIDs = listOf("")

    init {
        // Large font scales stack the filter and metric rows and widen the chart for horizontal scrolling.
        val largeText = activity.resources.configuration.fontScale >= 1.5f
        if (largeText) {
            b.metricDivider.visibility = View.GONE
            b.members.orientation = LinearLayout.VERTICAL
            // Sizes are given in dp and converted with the density. For example, at density 2.0
            // the chart becomes 1440 px wide and 640 px tall.
            b.chart.minimumWidth = (720 * activity.resources.displayMetrics.density).toInt()
            b.chart.layoutParams = b.chart.layoutParams.apply {
                height =
                    (320 * activity.resources.displayMetrics.density).toInt()
                width =
                    (720 * activity.resources.displayMetrics.density).toInt()
            }
            listOf(b.filters, b.metrics).forEach { row ->
                row.orientation = LinearLayout.VERTICAL
                for (index in 0 until row.childCount) {
                    // The divider is skipped so it is not forced to MATCH_PARENT; it was already
                    // set to GONE above.
                    if (row.getChildAt(index) == b.metricDivider) continue
                    val child = row.getChildAt(index)
                    // The cast holds because each child sits in a LinearLayout row. Weight is
                    // cleared so the old horizontal weight split cannot stretch children once the
                    // row is vertical.
                    val params = child.layoutParams as LinearLayout.LayoutParams
                    params.width = LinearLayout.LayoutParams.MATCH_PARENT
                    params.weight = 0f
                    child.layoutParams =
                        params
                }
            }
        }
        b.previous.setOnClickListener {
            // A null historyDay means week mode, so the window start moves back seven days.
            // Otherwise the ISO day string moves back one day. There is no lower bound.
            val day = model.historyDay
            if (day == null) model.historyScope(
                start = model.historyStart.minusDays(7),
                day = null,
            ) else model.historyScope(day = LocalDate.parse(day).minusDays(1).toString())
        }
        b.next.setOnClickListener {
            val day = model.historyDay
            val next =
                if (day == null) model.historyStart.plusDays(7) else LocalDate.parse(day).plusDays(1)
            // In week mode the start may be at most today minus six, so the window start..start+6
            // never passes today. If today is day 10, the latest start is day 4. In day mode the
            // latest day is today.
            val maximum = if (day == null) LocalDate.now().minusDays(6) else LocalDate.now()
            if (!next.isAfter(maximum)) {
                if (day == null) model.historyScope(start = next, day = null)
                else model.historyScope(day = next.toString())
            }
        }
        // Jumps to the window ending today, or to today itself in day mode.
        b.current.setOnClickListener {
            if (model.historyDay == null) model.historyScope(
                start = LocalDate.now().minusDays(6),
                day = null,
            ) else model.historyScope(day = LocalDate.now().toString())
        }
        b.dayView.setOnClickListener { model.historyPeriod(true) }
        b.weekView.setOnClickListener { model.historyPeriod(false) }
        b.more.setOnClickListener { model.historyMore() }
    }

    private fun text(id: Int): String = activity.getString(id)
    /**
     * Under 60 seconds, the value is shown in seconds, with negatives clamped to 0. Longer values
     * round up to whole minutes, capped at Int.MAX_VALUE. For example, 61 s becomes 2 minutes, and
     * 3700 s becomes 62 minutes, shown as 1 hour 2 minutes.
     */
    private fun duration(seconds: Long): String {
        if (seconds < 60) return activity.getString(R.string.short_seconds, seconds.coerceAtLeast(0))
        val minutes = ((seconds.coerceAtLeast(0) + 59) / 60).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        return if (minutes >= 60) activity.getString(R.string.history_hours_minutes, minutes / 60, minutes % 60)
        else activity.resources.getQuantityString(R.plurals.history_minutes_short, minutes, minutes)
    }
    /**
     * A null array gives an empty range, so the !! is reached only for a non-null array.
     * getJSONObject throws if an element is not an object.
     */
    private fun rows(array: JSONArray?): List<JSONObject> =
        (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }

    fun render() {
        val snapshot = model.snapshot
        val snapshotState = snapshot?.optJSONObject("state")
        val users = snapshotState?.optJSONObject("users")
        // Keeps users that are not hidden and are flagged family_member. They are sorted by
        // display name, falling back to name, using plain case-sensitive string order.
        val people =
            users?.keys()?.asSequence()?.map { it to users.getJSONObject(it) }?.filter {
                !it.second.optBoolean(
                    "hidden",
                ) && it.second.optBoolean("family_member")
            }
                ?.sortedBy { it.second.optString("display_name").ifBlank { it.second.optString("name") } }
                ?.toList().orEmpty()
        // The leading empty ID lines up with the family label so that label and ID indices match
        // in options.
        memberIDs = listOf("") + people.map { it.first }
        options(
            b.member,
            listOf(text(R.string.history_family)) + people.map {
                it.second.optString("display_name").ifBlank { it.second.optString("name") }
            },
            memberIDs,
            model.historyMember,
        ) {
            // Picking a member also clears the device filter.
            model.historyScope(member = it, device = "")
        }
        val devices = snapshotState?.optJSONObject("devices")
        val visibleDevices =
            devices?.keys()?.asSequence()?.map { it to devices.getJSONObject(it) }
                ?.filter { it.second.optString("status") == "approved" || it.first == model.historyDevice }
                ?.sortedBy { it.second.optString("name") }
                ?.toList().orEmpty()
        deviceIDs = listOf("") + visibleDevices.map { it.first }
        options(
            b.device,
            listOf(text(R.string.history_all_devices)) + visibleDevices.map { it.second.optString("name") },
            deviceIDs,
            model.historyDevice,
        ) {
            model.historyScope(
                device = it,
            )
        }
        // Uses the same bounds as the next click handler, so the button is disabled exactly when a
        // click would do nothing.
        b.next.isEnabled = model.historyDay?.let { LocalDate.parse(it).isBefore(LocalDate.now()) }
            ?: !model.historyStart.plusDays(7).isAfter(LocalDate.now().minusDays(6))
        b.periodView.check(if (model.historyDay == null) R.id.weekView else R.id.dayView)
        b.chartCard.isVisible = model.historyDay == null
        b.timelineCard.isVisible = model.historyDay != null
        val formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        // The week label covers start through start+6 inclusive, matching the seven-day window.
        b.current.text = model.historyDay?.let { LocalDate.parse(it).format(formatter) }
            ?: "${text(R.string.history_last_week)}\n${
                DisplayTimes.dateRange(
                    model.historyStart,
                    model.historyStart.plusDays(6),
                )
            }"
        // historyData may still belong to an earlier scope. Comparing keys keeps stale data from
        // being drawn as the current scope.
        val loadedForCurrentScope = model.historyLoadedKey == model.historyKey()
        b.status.text = activity.getString(
            R.string.updated,
            DisplayTimes.clock(
                activity,
                Date(
                    runCatching { Instant.parse(model.historyData?.optString("as_of")).toEpochMilli() }
                        .getOrDefault(
                            model.updatedAt,
                        ),
                ),
            ),
        )
        // The first matching case wins. A relay update need outranks errors, errors outrank
        // offline, and offline outranks loading, empty and gap notices.
        val topNotice =
            when {
                model.historyNeedsUpdate -> text(R.string.history_relay_update)
                model.historyError -> text(R.string.history_error)
                !model.isFresh() -> text(R.string.offline)
                !loadedForCurrentScope -> text(R.string.history_scope_loading)
                // When historyData is null, optInt yields null, which is not 0, so the case falls
                // through.
                model.historyData?.optInt("observations") == 0 -> text(R.string.history_no_records)
                model.historyData?.optBoolean("complete") == false -> text(R.string.history_gaps)
                else -> ""
            }
        b.notice.text = topNotice
        b.notice.isVisible = topNotice.isNotEmpty()
        // The notice and header are updated even without data. Everything below needs data loaded
        // for the current scope.
        val data = model.historyData ?: return
        if (!loadedForCurrentScope) return
        // Skip rebuilding the views when nothing that affects them has changed.
        if ("$data${model.historyTimeline}${model.historyTimelineLoadedKey}${model.historyTimelineError}${DisplayTimes.configurationKey(
                activity,
            )}" == rendered
        ) return
        // Read before rendered is overwritten, so it reflects whether any earlier rebuild
        // happened.
        val initial = rendered.isEmpty()
        rendered =
            "$data${model.historyTimeline}${model.historyTimelineLoadedKey}${model.historyTimelineError}${DisplayTimes.configurationKey(
                activity,
            )}"
        // Captured before views are removed, because rebuilding the content can change the scroll
        // offset.
        val scrollY = b.scroll.scrollY
        b.charged.isVisible = model.historyDay != null
        b.charged.text =
            activity.getString(R.string.history_charged, duration(data.optLong("charged_seconds")))
        // With zero observations, placeholder text replaces the durations rather than showing 0
        // seconds.
        b.total.text = if (data.optInt("observations") == 0) text(R.string.history_no_records_short) else duration(data.optLong("used_seconds"))
        b.average.text = if (data.optInt("observations") == 0) text(R.string.history_unavailable) else duration(data.optLong("average_seconds"))
        b.members.removeAllViews()
        val members = rows(data.optJSONArray("members"))
        members.forEach { member ->
            val legend = RowHistoryLegendBinding.inflate(activity.layoutInflater, b.members, false)
            legend.name.text = member.optString("name")
            (activity as? MainActivity)?.bindMember(legend.root, member.optString("id"))
            // A member's legend total is the sum of used_seconds over every day in that member's
            // summary.
            legend.duration.text = duration(rows(member.optJSONObject("summary")?.optJSONArray("days")).sumOf { day -> day.optLong("used_seconds") })
            legend.swatch.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(memberColor(member.optString("id"), member.optString("name"))) }
            if (b.members.orientation == LinearLayout.VERTICAL) legend.root.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            b.members.addView(legend.root)
        }
        // With a member selected, the first entry in the members array supplies the title name. It
        // is empty if that array is empty.
        val scope = when {
            model.historyMember.isEmpty() -> text(R.string.history_family_scope)
            else -> members.firstOrNull()?.optString("name").orEmpty()
        }
        b.chartTitle.text = activity.getString(R.string.history_scope_title, text(R.string.history_daily), scope)
        b.appsTitle.text = activity.getString(R.string.history_scope_title, text(R.string.history_top_apps), scope)
        b.sitesTitle.text = activity.getString(R.string.history_scope_title, text(R.string.history_top_sites), scope)
        // getString throws when a member lacks id or name, unlike the optString reads in the
        // legend loop.
        b.chart.members = members.map { HistoryChartView.Member(it.getString("id"), it.getString("name"), memberColor(it.getString("id"), it.getString("name"))) }
        // Each bucket becomes a chart day. Members absent from a bucket's members object count as
        // 0 seconds.
        b.chart.submit(
            rows(data.optJSONArray("buckets")).map { day ->
                HistoryChartView.Day(
                    LocalDate.parse(
                        day.getString(
                            "day",
                        ),
                    ),
                    day.optLong("used_seconds"),
                    members.associate { member -> member.getString("id") to (day.optJSONObject("members")?.optLong(member.getString("id")) ?: 0L) },
                )
            },
        )
        // Tapping a chart day switches the screen to that single day.
        b.chart.onDay = { model.historyScope(day = it) }
        val apps = rows(data.optJSONArray("applications"))
        val sites = rows(data.optJSONArray("websites"))
        // Apps show the top three plus one synthetic row summing the rest. For example, five apps
        // give three rows plus an other-apps row holding the fourth and fifth apps' seconds. Sites
        // get no such row.
        bindItems(b.apps, apps.take(3).toMutableList().apply { if (apps.size > 3) add(JSONObject().put("name", text(R.string.history_other_apps)).put("seconds", apps.drop(3).sumOf { it.optLong("seconds") })) })
        bindItems(b.sites, sites.take(3), true)
        // The dialogs list every entry, not just the first three.
        b.appsMore.setOnClickListener { allItems(text(R.string.history_top_apps), apps, false) }
        b.sitesMore.setOnClickListener { allItems(text(R.string.history_top_sites), sites, true) }
        b.devicesCard.isVisible = model.historyDay != null
        b.devices.removeAllViews()
        for (device in rows(data.optJSONArray("devices"))) {
            val item = RowHistoryItemBinding.inflate(activity.layoutInflater, b.devices, false)
            item.name.text = device.optString("name")
            (activity as? MainActivity)?.bindDevice(item.root, device.optString("id"))
            // Idle time reads as not measured when the device has no idle_seconds key, rather than
            // showing 0.
            item.detail.text = activity.getString(R.string.history_idle, if (device.has("idle_seconds")) duration(device.optLong("idle_seconds")) else text(R.string.history_not_measured))
            item.duration.text = duration(device.optLong("used_seconds"))
            b.devices.addView(item.root)
        }
        // Adds each browser's seconds across all members' summaries into one total per browser.
        val browserCounts = mutableMapOf<String, Long>()
        members.mapNotNull { it.optJSONObject("summary") }.forEach { summary ->
            ActivityPresentation.browserCoverage(summary).forEach { (browserName, seconds) -> browserCounts[browserName] = (browserCounts[browserName] ?: 0) + seconds }
        }
        b.browserReportingCard.isVisible = browserCounts.isNotEmpty()
        b.browserReporting.text = browserCounts.entries.joinToString("\n") { entry -> "${activity.getString(ActivityPresentation.browserLabel(entry.key))}: ${duration(entry.value)}" }
        b.timeline.removeAllViews()
        // A timeline loaded for another scope key is ignored.
        val timeline = model.historyTimeline?.takeIf { model.historyTimelineLoadedKey == model.historyKey() }
        // In day mode without a usable timeline, a single line shows either the error or the
        // loading text.
        if (model.historyDay != null && timeline == null) {
            b.timeline.addView(
                TextView(
                    activity,
                ).apply {
                    text = text(if (model.historyTimelineError) R.string.history_error else R.string.history_scope_loading)
                },
            )
        }
        for (event in rows(timeline?.optJSONArray("rows"))) {
            val item = RowHistoryItemBinding.inflate(activity.layoutInflater, b.timeline, false)
            item.name.text = event.optString("title")
            // Missing or malformed start or end values give an empty interval instead of throwing.
            val interval = runCatching {
                DisplayTimes.interval(
                    activity,
                    Instant.parse(event.getString("start")),
                    Instant.parse(event.getString("end")),
                )
            }.getOrDefault("")
            val parent = activity as? MainActivity
            // Member and computer names get actions from MainActivity. When the activity is not a
            // MainActivity, the actions are null.
            EntityLinks.text(
                item.detail,
                listOf(
                    event.optString("member") to parent?.memberAction(event.optString("user_id")),
                    event.optString("computer") to parent?.deviceAction(event.optString("device_id")),
                ),
                suffix = buildString {
                    append("\n")
                    if (event.optString("context").isNotBlank()) append(event.optString("context")).append("\n")
                    append(interval)
                    // Uncertain events get the gaps note, except those whose reason is
                    // agent-update.
                    if (event.optBoolean("uncertain") && event.optString("reason") != "agent-update") append("\n").append(text(R.string.history_gaps))
                },
            )
            // Milliseconds are truncated to whole seconds before formatting.
            item.duration.text = duration(event.optLong("duration_ms") / 1000)
            icon(item.icon, event.optString("icon_hash"))
            b.timeline.addView(item.root)
        }
        // The first render restores the saved position for this scope; later ones keep the current one.
        b.scroll.post {
            // Posted so it runs after the rebuilt content is laid out.
            b.scroll.scrollTo(
                0,
                if (initial) {
                    // Saved positions are keyed by history plus the scope key. A missing entry
                    // scrolls to the top.
                    model.scroll["history:${model.historyKey()}"].orZero()
                } else {
                    scrollY
                },
            )
        }
        val cursor = timeline?.optString("next_cursor")
        // The more button shows only when the timeline returned a non-empty next_cursor.
        b.more.isVisible = !cursor.isNullOrEmpty()
    }

    private fun Int?.orZero() = this ?: 0

    /**
     * Two names map to fixed colours. Any other member gets one of four palette entries, indexed
     * by the sum of the id's character codes mod 4. For example, id "ab" gives 97+98=195, and 195
     * mod 4 = 3, so it gets the fourth colour.
     */
    private fun memberColor(id: String, name: String): Int =
        when (name.lowercase(Locale.ROOT)) {
            "sam" -> 0xFF33975C.toInt()
            "leo" -> 0xFF4591E5.toInt()
            else -> listOf(0xFF33975C.toInt(), 0xFF4591E5.toInt(), 0xFFA46CB2.toInt(), 0xFFB87735.toInt())[id.sumOf { it.code } % 4]
        }

    /**
     * labels and ids must have the same length and order. A selected ID not found in ids falls
     * back to index 0, the family or all-devices entry.
     */
    private fun options(button: MaterialButton, labels: List<String>, ids: List<String>, selected: String, apply: (String) -> Unit) {
        val index = ids.indexOf(selected).coerceAtLeast(0)
        button.text = labels[index]
        button.setPaddingRelative(button.paddingStart, button.paddingTop, (32 * activity.resources.displayMetrics.density).toInt(), button.paddingBottom)
        button.setOnClickListener {
            MaterialAlertDialogBuilder(activity)
                .setTitle(button.contentDescription)
                .setSingleChoiceItems(labels.toTypedArray(), index) { dialog, value ->
                    dialog.dismiss()
                    // The chosen row's position indexes ids, so the callback receives the matching
                    // ID rather than the label.
                    apply(ids[value])
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    /**
     * Always clears the parent first. An empty list yields one placeholder line. Each row starts
     * with a default app or globe drawable, which the icon callback may then replace using
     * icon_hash.
     */
    private fun bindItems(parent: LinearLayout, items: List<JSONObject>, site: Boolean = false) {
        parent.removeAllViews()
        if (items.isEmpty()) parent.addView(TextView(activity).apply { text = text(R.string.history_empty); setPadding(0, 16, 0, 16) })
        for (entry in items) {
            val item = RowHistoryItemBinding.inflate(activity.layoutInflater, parent, false)
            item.name.text = entry.optString("name")
            item.icon.setImageResource(if (site) R.drawable.ic_history_globe else R.drawable.ic_history_apps)
            item.detail.visibility = View.GONE
            item.duration.text = duration(entry.optLong("seconds"))
            icon(item.icon, entry.optString("icon_hash"))
            parent.addView(item.root)
        }
    }

    /**
     * Builds the full list in a vertical layout, wraps it in a ScrollView so long lists can
     * scroll, and shows it in a dialog with only an OK button.
     */
    private fun allItems(title: String, items: List<JSONObject>, site: Boolean) {
        val list =
            LinearLayout(
                activity,
            ).apply { orientation = LinearLayout.VERTICAL; setPadding(20, 8, 20, 8) }
        bindItems(list, items, site)
        MaterialAlertDialogBuilder(activity).setTitle(title).setView(ScrollView(activity).apply { addView(list) })
            .setPositiveButton(android.R.string.ok, null).show()
    }
}
