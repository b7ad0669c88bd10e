/*
 * Builds the per-child rules dialog and the device page as extension functions on MainActivity.
 * The rules dialog edits drafts kept in the model, not the views, so a rebuilt activity reopens it
 * unchanged. showRules seeds those drafts from the state's policy, and each edit writes into the
 * draft and runs one shared callback that refreshes all seven day summaries. Save hands the draft
 * to Rules.parseDaily and model.write, and any dismissal clears the draft. renderDevice reads the
 * device from the state and rebuilds the member rows only when their inputs change, using the
 * container's tag as the cache key.
 */
package family.mcd.admin

import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.Spinner

import androidx.core.view.isVisible

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import family.mcd.admin.databinding.DialogRulesBinding
import family.mcd.admin.databinding.RowDeviceMemberBinding
import family.mcd.admin.databinding.RowRuleDayBinding
import family.mcd.admin.databinding.ScreenDeviceBinding

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Date
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

// MARK: - Rules

/** Minutes of the day as the user's clock shows them; 1440 is the end of the day. */
internal fun MainActivity.scheduleTime(minutes: Int): String = if (minutes >= 1440) text(R.string.hours_end_of_day)
else DisplayTimes.clock(this, Date.from(LocalDate.now().atTime(minutes / 60, minutes % 60).atZone(ZoneId.systemDefault()).toInstant()))

/** The editor's mode for a schedule: 0 all day, 1 none, 2 specific hours. */
private fun scheduleMode(hours: JSONArray): Int = when {
    // An empty array means no allowed hours, so the mode is 1 (none); this case is checked first.
    hours.length() == 0 -> 1
    // Only one interval spanning the whole day counts as all day: [{start:0,end:1440}] gives 0,
    // while [{start:0,end:1439}] or two intervals give 2.
    hours.length() == 1 && hours.getJSONObject(0).optInt("start") == 0 && hours.getJSONObject(0).optInt("end") == 1440 -> 0
    else -> 2
}

/**
 * In mode 2, each interval becomes its start and end through scheduleTime, and the intervals are
 * joined by commas; an end of 1440 shows the end-of-day text.
 */
private fun MainActivity.scheduleText(hours: JSONArray): String = when (scheduleMode(hours)) {
    0 -> text(R.string.hours_all_day)
    1 -> text(R.string.hours_none)
    else -> MainActivity.dailyScheduleEditorValues { hours }.joinToString(", ") { "${scheduleTime(it.first)} – ${scheduleTime(it.second)}" }
}

/** Binds a mode spinner, its interval rows and add button to one schedule of the draft. */
private fun MainActivity.scheduleEditor(mode: Spinner, rows: LinearLayout, add: View, getHours: () -> JSONArray, setHours: (JSONArray) -> Unit, changed: () -> Unit) {
    // The spinner starts on the mode that the stored hours already imply, so reopening the editor
    // shows the current state.
    val position = scheduleMode(getHours())
    spinner(mode, listOf(text(R.string.hours_all_day), text(R.string.hours_none), text(R.string.hours_specific)), position,
        DailyScheduleEditorListener(position, setHours, changed, getHours, rows, this, mode, add))
    // The interval rows are drawn from the current hours, and the rows and add button are then
    // shown or hidden to suit the spinner's mode.
    MainActivity.dailyScheduleEditorRender(rows, getHours, this, setHours, changed)
    MainActivity.dailyScheduleEditorVisibility(mode, rows, add)
    add.setOnClickListener {
        // A new interval starts where the last one ends and lasts an hour.
        val values = MainActivity.dailyScheduleEditorValues(getHours)
        // Example: a last end of 600 gives 600–660. A last end of 1440 is capped at 1380, giving
        // 1380–1440. With no intervals the new one is 540–600.
        val start = values.maxOfOrNull { it.second }?.coerceAtMost(1380) ?: 540
        // The pair is appended to the existing pairs, and the whole list is turned back into an
        // array and stored through setHours.
        setHours(MainActivity.dailyScheduleEditorArray(values + (start to start + 60)))
        changed()
        // The rows are re-rendered after the draft changes so that the new interval appears.
        MainActivity.dailyScheduleEditorRender(rows, getHours, this, setHours, changed)
    }
}

/** The day's limit and hours; a day without overrides says it follows every day's rules. */
private fun MainActivity.daySummary(draft: JSONObject, day: Int): String {
    // Overrides are keyed by the day number as a string.
    val override = draft.optJSONObject("weekday_overrides")?.optJSONObject(day.toString())
    // With a day limit, unsaved text typed for that day wins over the stored seconds (5400 shows
    // "90"). Without one, the every-day draft text is used.
    val minutes = if (override?.has("daily_seconds") == true) model.draftWeekdayMinutes[day] ?: (override.getLong("daily_seconds") / 60).toString()
    else model.draftDaily
    // A limit that does not parse, such as blank text, is dropped, leaving only the hours. A day
    // without its own schedule shows the draft's daily schedule.
    val summary = listOfNotNull(minutes.toLongOrNull()?.let { duration(it * 60) }, scheduleText(override?.optJSONArray("schedule") ?: draft.getJSONArray("daily_schedule")))
        .joinToString(" · ")
    // Only a day with no override object at all gets the daily_default_summary wrapper.
    return if (override == null) getString(R.string.daily_default_summary, summary) else summary
}

/**
 * The rules of child [id] in dialog_rules, edited in the model's drafts so that a rebuilt activity
 * reopens them as they were.
 */
internal fun MainActivity.showRules(id: String) {
    val d = DialogRulesBinding.inflate(layoutInflater)
    // The drafts are reseeded only when no rules dialog for this child is in progress. Otherwise,
    // after a rebuild for example, the pending drafts are reused.
    if (model.dialogKind != "rules" || model.draftPerson != id || model.draftRules == null) {
        // A child without a policy starts from an empty object.
        val policy = state()?.optJSONObject("users")?.optJSONObject(id)?.optJSONObject("policy") ?: JSONObject()
        model.draftPerson = id
        model.draftBase = policy
        model.draftRules = Rules.dailyRules(policy)
        // A policy without daily_seconds leaves the daily field blank.
        model.draftDaily = if (policy.has("daily_seconds")) (policy.getLong("daily_seconds") / 60).toString() else ""
        model.draftWeekdayMinutes.clear()
        // The offline allowance defaults to 1800 seconds, which shows as "30".
        model.draftOfflineMinutes = (policy.optLong("offline_seconds", 1800) / 60).toString()
        model.draftWarningPosition = policy.optString("warning_position", "bottom_right")
        // A fresh draft starts scrolled to the top.
        model.dialogScroll.remove("rules")
    }
    model.dialogKind = "rules"
    val base = model.draftBase ?: JSONObject()
    // draftRules is non-null here, because it was either just seeded or passed the check above.
    val draft = model.draftRules!!
    // The overrides object is put into the draft first, so the per-day closures below write into
    // the draft itself.
    val overrides = draft.optJSONObject("weekday_overrides") ?: JSONObject().also { draft.put("weekday_overrides", it) }
    val summaries = mutableListOf<() -> Unit>()
    // The per-day summary refreshers are collected in the loop; changed runs them all after any
    // edit.
    val changed = { summaries.forEach { it() } }
    d.memberName.text = getString(R.string.member_rules, userName(id))
    // A relay that predates these fields leaves them out of the policy.
    d.help.text = text(if (base.has("daily_schedule")) R.string.daily_rules_help else R.string.daily_rules_update_required)
    d.positionHelp.text = text(if (base.has("warning_position")) R.string.warning_position_help else R.string.warning_position_update_required)
    d.feedback.isVisible = false
    // The text is set before the watcher is attached, so the initial fill does not count as an
    // edit.
    d.daily.setText(model.draftDaily)
    d.daily.addTextChangedListener(SimpleTextWatcher { model.draftDaily = it; changed() })
    scheduleEditor(d.defaultMode, d.defaultIntervals, d.defaultAdd, { draft.getJSONArray("daily_schedule") }, { draft.put("daily_schedule", it) }, changed)
    (0..6).forEach { day ->
        val row = RowRuleDayBinding.inflate(layoutInflater, d.weekdays, false)
        val key = day.toString()
        // override() creates the day's object on demand. tidy() removes it once it is empty, so
        // the day counts as following every day's rules again.
        fun override() = overrides.optJSONObject(key) ?: JSONObject().also { overrides.put(key, it) }
        fun tidy() { if (overrides.optJSONObject(key)?.length() == 0) overrides.remove(key) }
        // The reader returns an empty array instead of creating the day's object.
        val hours = { overrides.optJSONObject(key)?.optJSONArray("schedule") ?: JSONArray() }
        val setHours = { value: JSONArray -> override().put("schedule", value); Unit }
        // Day 0 is Sunday, as the policy counts days.
        row.name.text = DayOfWeek.of(if (day == 0) 7 else day).getDisplayName(TextStyle.FULL, Locale.getDefault())
        summaries += { row.summary.text = daySummary(draft, day) }
        // The checkbox state is set before its listener is attached, so building the row changes
        // nothing in the draft.
        row.inheritLimit.isChecked = overrides.optJSONObject(key)?.has("daily_seconds") != true
        row.limitField.isVisible = !row.inheritLimit.isChecked
        // Pending typed text for the day wins over the stored seconds.
        row.limit.setText(model.draftWeekdayMinutes[day] ?: overrides.optJSONObject(key)?.takeIf { it.has("daily_seconds") }?.let { (it.getLong("daily_seconds") / 60).toString() })
        // Typed text is kept per day in the model; the draft's daily_seconds is not rewritten on
        // each keystroke.
        row.limit.addTextChangedListener(SimpleTextWatcher { model.draftWeekdayMinutes[day] = it; changed() })
        row.inheritLimit.setOnCheckedChangeListener { _, inherit ->
            if (inherit) {
                // Returning to inherit drops both the stored limit and any pending text, then
                // tidies away an empty override.
                override().remove("daily_seconds")
                model.draftWeekdayMinutes.remove(day)
                tidy()
            } else {
                // A day's own limit starts at the every-day minutes: "120" stores 7200 and blank
                // text stores 0. The setText that follows fires the watcher, which records the
                // text for the day.
                override().put("daily_seconds", (model.draftDaily.toLongOrNull() ?: 0) * 60)
                row.limit.setText(model.draftDaily)
            }
            row.limitField.isVisible = !inherit
            changed()
        }
        row.inheritSchedule.isChecked = overrides.optJSONObject(key)?.has("schedule") != true
        row.customSchedule.isVisible = !row.inheritSchedule.isChecked
        // The editor is built even while hidden, so it is ready when the checkbox is cleared.
        scheduleEditor(row.mode, row.intervals, row.add, hours, setHours, changed)
        row.inheritSchedule.setOnCheckedChangeListener { _, inherit ->
            // A day's own schedule starts as a copy of the daily one.
            if (inherit) override().remove("schedule").also { tidy() }
            else setHours(JSONArray(draft.getJSONArray("daily_schedule").toString()))
            // The editor is rebuilt so its spinner and rows match the hours just set or removed.
            scheduleEditor(row.mode, row.intervals, row.add, hours, setHours, changed)
            row.customSchedule.isVisible = !inherit
            changed()
        }
        d.weekdays.addView(row.root)
    }
    // This first run fills every day summary after all seven rows have registered.
    changed()
    d.offlineAllowance.setText(model.draftOfflineMinutes)
    d.offlineAllowance.addTextChangedListener(SimpleTextWatcher { model.draftOfflineMinutes = it })
    spinner(d.warningPosition, resources.getStringArray(R.array.warning_position_labels).toList(),
        WarningPositions.values.indexOf(model.draftWarningPosition).coerceAtLeast(0),
        object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, row: Long) {
                model.draftWarningPosition = WarningPositions.values[position]
            }
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        })
    d.scroll.setOnScrollChangeListener { _, _, y, _, _ -> model.dialogScroll["rules"] = y }
    // The scroll is restored after layout, since scrollTo before layout has no content to move
    // through.
    d.scroll.post { d.scroll.scrollTo(0, model.dialogScroll["rules"] ?: 0) }
    val shown = MaterialAlertDialogBuilder(this).setView(d.root).create()
    d.cancel.setOnClickListener { shown.dismiss() }
    d.save.setOnClickListener {
        val fields = try {
            // An offline allowance outside 0..1440 minutes, or one that is not a number, takes the
            // same error path as a rejection from parseDaily.
            val offline = model.draftOfflineMinutes.toIntOrNull()?.takeIf { it in 0..1440 } ?: throw IllegalArgumentException("Failed requirement.")
            Rules.parseDaily(base, draft, model.draftDaily, model.draftWeekdayMinutes)
                .put("offline_seconds", offline * 60)
                .put("warning_position", model.draftWarningPosition)
        } catch (_: IllegalArgumentException) {
            // On error the dialog stays open with its draft intact.
            d.feedback.text = text(R.string.rules_error)
            d.feedback.isVisible = true
            return@setOnClickListener
        }
        // Dismissing after the write runs the dismiss listener, which clears the drafts.
        model.write("rules", id, fields)
        shown.dismiss()
    }
    // Every dismissal, whether by cancel, save or otherwise, clears draftRules, so the next
    // showRules reseeds from the policy.
    shown.setOnDismissListener {
        model.dialogKind = null
        model.draftPerson = null
        model.draftBase = null
        model.draftRules = null
        model.draftWeekdayMinutes.clear()
        model.publish()
    }
    // The dialog is kept on the activity.
    dialog = shown
    shown.show()
    model.publish()
}

// MARK: - Device page

internal fun MainActivity.bindDeviceScreen(d: ScreenDeviceBinding) {
    d.back.setOnClickListener { model.navigateEntityBack() }
    // The usage page opens only when device details are available.
    d.usage.setOnClickListener { model.navigateDeviceUsage(model.deviceDetails ?: return@setOnClickListener) }
}

internal fun MainActivity.renderDevice(d: ScreenDeviceBinding, id: String) {
    val device = state()?.optJSONObject("devices")?.optJSONObject(id)
    // The missing-device notice is shown only once a snapshot exists; before that the connection
    // notice, which may be null, is shown instead.
    val notice = if (model.snapshot != null && device == null) text(R.string.entity_device_missing) else connectionNotice()
    d.notice.text = notice
    d.notice.isVisible = notice != null
    d.name.text = deviceName(id)
    d.usage.isEnabled = device != null
    listOf(d.kind, d.status, d.sync, d.version, d.access, d.idle).forEach { it.isVisible = device != null }
    // Clearing the tag makes the next render with a device rebuild the member rows.
    if (device == null) {
        d.members.removeAllViews()
        d.members.tag = null
        return
    }
    val phone = device.optJSONObject("phone")
    d.kind.text = text(if (device.optString("platform") == "android") R.string.entity_phone else R.string.entity_computer)
    d.status.text = getString(R.string.entity_status, text(when {
        // Stale data shows as cached whatever the device's status says.
        !model.isFresh() -> R.string.entity_cached
        device.optString("status") == "approved" -> R.string.entity_reporting
        else -> R.string.entity_not_reporting
    }))
    // A missing or unparsable last_seen shows the unknown text.
    d.sync.text = getString(R.string.entity_sync, runCatching { DisplayTimes.clock(this, Date(Instant.parse(device.getString("last_seen")).toEpochMilli())) }
        .getOrDefault(text(R.string.entity_unknown)))
    d.version.text = getString(R.string.entity_version, device.optString("version").ifBlank { text(R.string.entity_unknown) })
    // A phone shows whether its limits are enforced; a computer its mode at the limit and how idle time counts.
    d.access.text = if (phone != null) getString(R.string.entity_access, text(if (phone.optBoolean("limits")) R.string.entity_phone_limits else R.string.entity_phone_observe))
    else getString(R.string.entity_mode, text(when (device.optString("mode")) {
        "disconnect" -> R.string.entity_mode_disconnect
        "signout" -> R.string.entity_mode_signout
        "warn" -> R.string.entity_mode_warn
        "observe" -> R.string.entity_mode_observe
        else -> R.string.entity_unknown
    }))
    d.access.isVisible = phone != null || device.has("mode")
    d.idle.text = getString(R.string.entity_idle_rule, text(if (device.optBoolean("idle_counts")) R.string.entity_idle_count else R.string.entity_idle_pause))
    d.idle.isVisible = phone == null && device.has("idle_counts")
    // Members with a shown account on the device, and the member a phone is assigned to.
    val members = (entries(state()?.optJSONObject("accounts")).map { it.second }.filter {
        it.optString("device_id") == id && FamilyPresentation.visibleAccount(it.optBoolean("hidden"), it.optBoolean("admin"), it.optBoolean("disabled"), it.optBoolean("system"), it.optBoolean("managed"))
    }.map { it.optString("user_id") } + device.optString("user_id")).filter { it.isNotEmpty() }.distinct()
        .map { it to userName(it) }.sortedWith(PersonFirstThenComparator(PersonNameComparator()))
    // The cache key covers the member list and whether a snapshot exists; an unchanged key keeps
    // the current rows.
    val raw = "$members${model.snapshot != null}"
    if (d.members.tag == raw) return
    d.members.tag = raw
    d.members.removeAllViews()
    val none = text(R.string.entity_no_members)
    // A placeholder row is used when there are no members.
    if (members.isEmpty()) d.members.addView(RowDeviceMemberBinding.inflate(layoutInflater, d.members, false).root.apply { text = none })
    members.forEach { (user, name) ->
        val row = RowDeviceMemberBinding.inflate(layoutInflater, d.members, false).root
        row.text = name
        bindMember(row, user)
        d.members.addView(row)
    }
}
