/*
 * Runs the parent app's single screen host. It draws whatever state a ParentModel holds, and the
 * model calls render() back through onUpdate whenever that state changes. render() chooses device
 * details, a selected person or the bottom-navigation page. show() inflates that page's binding
 * only when the chosen kind changes, and the page is then filled from the model's JSON snapshot.
 * List pages rebuild their rows only when a string of the data they depend on differs from the one
 * kept in a tag or in lastActivity. Open dialogs are recorded in the model, so onCreate can show
 * them again after the activity is recreated.
 */
package family.mcd.admin

import android.app.TimePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelLazy
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewbinding.ViewBinding

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import family.mcd.admin.databinding.ActivityMainBinding
import family.mcd.admin.databinding.DialogDurationBinding
import family.mcd.admin.databinding.RowActivityBinding
import family.mcd.admin.databinding.RowActivitySectionBinding
import family.mcd.admin.databinding.RowDailyScheduleBinding
import family.mcd.admin.databinding.RowFamilyBinding
import family.mcd.admin.databinding.RowFamilyMetricBinding
import family.mcd.admin.databinding.RowNoticeBinding
import family.mcd.admin.databinding.RowRequestBinding
import family.mcd.admin.databinding.RowSearchMoreBinding
import family.mcd.admin.databinding.RowSectionBinding
import family.mcd.admin.databinding.RowTimelineBinding
import family.mcd.admin.databinding.ScreenDeviceBinding
import family.mcd.admin.databinding.ScreenFamilyBinding
import family.mcd.admin.databinding.ScreenHistoryBinding
import family.mcd.admin.databinding.ScreenPersonBinding
import family.mcd.admin.databinding.ScreenRequestsBinding
import family.mcd.admin.databinding.ScreenSettingsBinding

import java.time.Instant
import java.util.Date

import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {
    /**
     * Created on first access through ViewModelLazy; page, selection, dialog, scroll and snapshot
     * state all live there, and this class mostly reads and draws it.
     */
    val model: ParentModel by ViewModelLazy(
        ParentModel::class,
        ViewModelStoreProvider(this),
        DefaultViewModelFactoryProvider(this),
        ViewModelCreationExtrasProvider(null, this)
    )
    /**
     * Set in onCreate; render() returns early until then, because model updates and onStart may
     * call it first.
     */
    internal lateinit var b: ActivityMainBinding
    /** The raw activity data last drawn on the person page; empty forces a rebuild. */
    var lastActivity = ""
    /** The person page while it is shown. */
    var person: ScreenPersonBinding? = null
    /**
     * The binding now in b.content, and its key: "device", "person:<id>", "requests", "history",
     * "settings" or "family". A different person id is a different key, so switching people
     * inflates a fresh page.
     */
    private var screen: ViewBinding? = null
    private var screenKind = ""
    /**
     * The model's scrollResetSerial last applied; show() sets -1 so the next render restores the
     * new screen's saved scroll.
     */
    private var scrollSerial = -1L
    private var history: HistoryScreen? = null
    /**
     * The open duration dialog; onDestroy removes its dismiss listener before dismissing it, so
     * destruction does not clear model.dialogKind, which onCreate reads to reopen it.
     */
    internal var dialog: androidx.appcompat.app.AlertDialog? = null
    internal val settingsLaunchers = SettingsLaunchers(this)
    /**
     * Registered as a field initialiser because result launchers must be registered before the
     * activity starts; after the user answers, the model restarts with the new permission state.
     */
    private val networkRequest: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        networkGate.completed()
        model.stop()
        model.start(networkGate.allowed())
    }
    /**
     * The gate gets the SDK level and three actions: a grant check, the runtime request through
     * networkRequest, and this app's details page in system settings. The gate decides which
     * action it uses.
     */
    internal val networkGate: LocalNetworkPermissionGate = LocalNetworkPermissionGate(
        Build.VERSION.SDK_INT,
        { ContextCompat.checkSelfPermission(this, LOCAL_NETWORK) == PackageManager.PERMISSION_GRANTED },
        { networkRequest.launch(LOCAL_NETWORK) },
        { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))) }
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)
        // Reselecting the current tab is passed on only while a person or device page covers it;
        // returning true keeps the tapped item selected.
        b.navigation.setOnItemSelectedListener {
            if (it.itemId != model.page || model.person != null || model.deviceDetails != null) model.changePage(it.itemId)
            true
        }
        b.entityBack.setOnClickListener { model.navigateEntityBack() }
        b.allowNetwork.setOnClickListener { networkGate.request() }
        b.updateAvailable.setOnClickListener { installUpdate() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // Order matters: entity routes unwind first, then an open person closes, then any
            // other page returns to the family page, and only the family page finishes the
            // activity.
            override fun handleOnBackPressed() {
                when {
                    model.navigateEntityBack() -> Unit
                    model.person != null -> model.selectPerson(null)
                    model.page != R.id.family -> model.changePage(R.id.family)
                    else -> finish()
                }
            }
        })
        // Cleared again in onDestroy, so the model does not keep calling into a destroyed
        // activity.
        model.onUpdate = { render() }
        // Reopens a dialog that was open when the previous instance was destroyed, using the
        // target the model kept.
        when (model.dialogKind) {
            "extra" -> model.dialogTarget?.let { showExtraTime(it) }
            "rules" -> model.draftPerson?.let { showRules(it) }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the activity becomes visible, paired with model.stop() in onStop.
        model.start(networkGate.allowed())
        networkGate.requestAutomatically()
        render()
    }

    override fun onStop() {
        model.stop()
        super.onStop()
    }

    override fun onDestroy() {
        dialog?.setOnDismissListener(null)
        dialog?.dismiss()
        if (model.onUpdate != null) model.onUpdate = null
        super.onDestroy()
    }

    internal fun text(id: Int): String = getString(id)

    /** Under a minute in seconds, otherwise rounded up to minutes, as the history page shows. */
    internal fun duration(seconds: Long): String {
        // Negative input shows 0 seconds. From 60 up, seconds round up to whole minutes: 61 gives
        // (61+59)/60 = 2 minutes, and 3601 gives 61 minutes, shown as 1 hour 1 minute.
        if (seconds < 60) return getString(R.string.short_seconds, seconds.coerceAtLeast(0))
        // The cap keeps toInt from wrapping for very large second counts.
        val minutes = ((seconds + 59) / 60).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        return if (minutes >= 60) getString(R.string.hours_minutes, minutes / 60, minutes % 60)
        else resources.getQuantityString(R.plurals.minutes, minutes, minutes)
    }

    internal fun state(): JSONObject? = model.snapshot?.optJSONObject("state")
    /**
     * getJSONObject throws if any member is not an object, so the state maps must hold only
     * objects.
     */
    internal fun entries(value: JSONObject?): List<Pair<String, JSONObject>> =
        value?.keys()?.asSequence()?.map { it to value.getJSONObject(it) }?.toList().orEmpty()
    /**
     * The !! is reached only when the range is non-empty, which needs a non-null array.
     */
    internal fun rows(array: JSONArray?): List<JSONObject> = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }
    /**
     * Falls back from display_name to name and then to the id itself, so an unknown user still
     * shows something.
     */
    internal fun userName(id: String): String = state()?.optJSONObject("users")?.optJSONObject(id)
        ?.let { it.optString("display_name").ifBlank { it.optString("name") } }.orEmpty().ifBlank { id }
    internal fun deviceName(id: String): String = state()?.optJSONObject("devices")?.optJSONObject(id)?.optString("name").orEmpty().ifBlank { id }

    /** Shows the icon for a hash when the relay has it; the placeholder stays otherwise. */
    internal fun icon(view: ImageView, hash: String) {
        // The tag is set even for a blank hash, so a late answer for an earlier hash fails the tag
        // check below and is dropped.
        view.tag = hash
        if (hash.isBlank()) return
        model.loadIcon(hash) { bytes ->
            if (view.tag == hash && bytes != null) BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.let(view::setImageBitmap)
        }
    }

    internal fun spinner(spinner: Spinner, labels: List<String>, selected: Int, listener: AdapterView.OnItemSelectedListener?) {
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
        // Out-of-range selections are clamped: -1 from a failed indexOfFirst, or any value with no
        // labels, selects 0.
        spinner.setSelection(selected.coerceIn(0, (labels.size - 1).coerceAtLeast(0)), false)
        spinner.onItemSelectedListener = listener
    }

    /**
     * Null when the model says the member or device is unavailable; bindLink then makes the view
     * not clickable and removes its description.
     */
    fun memberAction(id: String): (() -> Unit)? = if (model.memberAvailable(id)) ({ model.navigateMember(id) }) else null
    fun deviceAction(id: String): (() -> Unit)? = if (model.deviceAvailable(id)) ({ model.navigateDevice(id) }) else null

    /** Makes the view open the member's history when the member is shown in the family. */
    fun bindMember(view: View, id: String) = bindLink(view, memberAction(id), R.string.open_member)
    fun bindDevice(view: View, id: String) = bindLink(view, deviceAction(id), R.string.entity_open_device)

    private fun bindLink(view: View, action: (() -> Unit)?, description: Int) {
        view.isClickable = action != null
        view.setOnClickListener(action?.let { { _: View -> it() } })
        view.contentDescription = if (action != null) getString(description) else null
    }

    /** Rows of the activity list that carry an anchor id, in order. */
    fun activityAnchors(rows: LinearLayout): List<View> = (0 until rows.childCount).map(rows::getChildAt).filter { it.tag != null }

    /** The view's top relative to [rows]. */
    fun activityTop(view: View, rows: LinearLayout): Int {
        // Adds each ancestor's top until rows is reached; a view outside rows sums up to its root.
        var top = 0
        var current: View? = view
        while (current != null && current !== rows) {
            top += current.top
            current = current.parent as? View
        }
        return top
    }

    /**
     * The send in progress wins over a model message, which wins over the connection state.
     */
    private fun statusText(): String = when {
        model.busy -> text(R.string.sending)
        model.message != null -> text(model.message!!)
        else -> connectionText()
    }

    /** Whether the relay is connected, and when it last answered. */
    internal fun connectionText(): String = when {
        // Checked in order: no setup, then a known failure, then a live connection with the time
        // of the last answer, else still connecting.
        !model.hasSetup -> text(R.string.not_connected)
        model.connectionFailure != null -> text(model.connectionFailure!!.messageResource)
        model.connected -> getString(R.string.updated, DisplayTimes.clock(this, Date(model.updatedAt)))
        else -> text(R.string.connecting)
    }

    /** The notice a page shows while its data can't be trusted, or null. */
    internal fun connectionNotice(): String? = when {
        // A missing snapshot shows loading only after setup and failure are ruled out, and a stale
        // snapshot shows offline.
        !model.hasSetup -> text(R.string.family_needs_connection)
        model.connectionFailure != null -> text(model.connectionFailure!!.messageResource)
        model.snapshot == null -> text(R.string.family_loading)
        !model.isFresh() -> text(R.string.offline)
        else -> null
    }

    private fun scrollView(): ScrollView? = when (val current = screen) {
        is ScreenFamilyBinding -> current.scroll
        is ScreenRequestsBinding -> current.scroll
        is ScreenPersonBinding -> current.scroll
        is ScreenSettingsBinding -> current.scroll
        is ScreenDeviceBinding -> current.scroll
        is ScreenHistoryBinding -> current.scroll
        else -> null
    }

    private fun <T : ViewBinding> show(kind: String, create: () -> T): T {
        @Suppress("UNCHECKED_CAST")
        if (kind == screenKind) return screen as T
        screenKind = kind
        // Cleared so the person page redraws its activity list on the new binding.
        lastActivity = ""
        return create().also { binding ->
            screen = binding
            person = binding as? ScreenPersonBinding
            // Only one screen is ever in b.content; the old binding's views are removed here.
            b.content.removeAllViews()
            b.content.addView(binding.root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            (binding.root as? SwipeRefreshLayout)?.setOnRefreshListener { model.manualRefresh() }
            // Positions are kept per screen key, so a route back finds the one it left.
            scrollView()?.setOnScrollChangeListener { _, _, y, _, _ -> if (screen === binding) model.scroll[model.currentScreenKey()] = y }
            // -1 never equals a model serial, so the render that follows restores this screen's
            // saved position.
            scrollSerial = -1L
        }
    }

    internal fun render() {
        if (!::b.isInitialized) return
        b.status.text = statusText()
        // The allow button shows only while the gate reports no permission.
        b.allowNetwork.isVisible = !networkGate.allowed()
        b.updateAvailable.isVisible = model.update != null
        b.entityBack.isVisible = model.entityRoutes.isNotEmpty()
        // Written only when it differs, since writing it runs the item-selected listener set in
        // onCreate.
        if (b.navigation.selectedItemId != model.page) b.navigation.selectedItemId = model.page
        val details = model.deviceDetails
        val selected = model.person
        // Device details take precedence over a selected person, and both over the navigation
        // page.
        when {
            details != null -> show("device") { ScreenDeviceBinding.inflate(layoutInflater, b.content, false).also(::bindDeviceScreen) }.let { renderDevice(it, details) }
            selected != null -> show("person:$selected") { ScreenPersonBinding.inflate(layoutInflater, b.content, false).also { bindPerson(it, selected) } }.let { renderPerson(it, selected) }
            model.page == R.id.requests -> renderRequests(show("requests") { ScreenRequestsBinding.inflate(layoutInflater, b.content, false) })
            model.page == R.id.history -> show("history") {
                ScreenHistoryBinding.inflate(layoutInflater, b.content, false).also { history = HistoryScreen(this, it, model, ::icon) }
            }.let { history?.render() }
            model.page == R.id.settings -> renderSettings(show("settings") { ScreenSettingsBinding.inflate(layoutInflater, b.content, false).also(::bindSettings) })
            else -> renderFamily(show("family") { ScreenFamilyBinding.inflate(layoutInflater, b.content, false) })
        }
        (screen?.root as? SwipeRefreshLayout)?.isRefreshing = model.manualRefreshing
        // A new serial asks for the saved scroll of the screen now shown, or the top.
        if (scrollSerial != model.scrollResetSerial) {
            // The scroll is posted so it runs after the new content is laid out; a screen with no
            // saved position goes to the top.
            scrollSerial = model.scrollResetSerial
            val key = model.currentScreenKey()
            scrollView()?.let { scroll -> scroll.post { scroll.scrollTo(0, model.scroll[key] ?: 0) } }
        }
    }

    // MARK: - Family page

    /** Visible children as (id, name), by name and then id. */
    internal fun children(): List<Pair<String, String>> =
        entries(state()?.optJSONObject("users")).map { it.first }.filter(model::memberAvailable)
            .map { it to userName(it) }.sortedWith(PersonFirstThenComparator(PersonNameComparator()))

    /**
     * A request without a status counts as pending; the rest are filtered out before sorting.
     */
    internal fun pendingRequests(): List<Pair<String, JSONObject>> =
        entries(state()?.optJSONObject("requests")).filter { it.second.optString("status", "pending") == "pending" }
            .sortedWith(RequestCreatedComparator())

    private fun renderFamily(f: ScreenFamilyBinding) {
        // The notice and the empty text update on every render; only the rows below depend on the
        // snapshot string.
        val notice = connectionNotice()
        f.connection.text = notice
        f.connection.isVisible = notice != null
        val children = children()
        f.empty.isVisible = model.snapshot != null && children.isEmpty()
        // The whole snapshot text plus freshness, e.g. "{...}true"; if it matches the tag, the
        // rows are already current and nothing is rebuilt.
        val raw = "${model.snapshot}${model.isFresh()}"
        if (f.rows.tag == raw) return
        f.rows.tag = raw
        f.rows.removeAllViews()
        val requests = pendingRequests()
        children.forEach { (id, name) ->
            val row = RowFamilyBinding.inflate(layoutInflater, f.rows, false)
            bindSummary(id, name, row.avatar, row.name, row.statusBadge, row.used, row.timeLeft, row.idle, row.allowance)
            val usage = usage(id)
            row.phoneReserved.label.text = text(R.string.phone_reserve)
            row.phoneReserved.value.text = duration(usage.optLong("phone_reserved_seconds"))
            row.phoneReserved.root.isVisible = usage.has("phone_reserved_seconds")
            // Counts this child's pending requests; the footer is hidden at zero, though its text
            // is still set.
            val pending = requests.count { it.second.optString("user_id") == id }
            row.pendingFooter.isVisible = pending > 0
            row.pending.text = resources.getQuantityString(R.plurals.pending, pending, pending)
            row.pendingFooter.setOnClickListener { model.changePage(R.id.requests) }
            row.root.setOnClickListener { model.selectPerson(id) }
            f.rows.addView(row.root)
        }
    }

    /**
     * A member without usage gets an empty object, so every value below reads as 0 or false.
     */
    internal fun usage(id: String): JSONObject = model.snapshot?.optJSONObject("usage")?.optJSONObject(id) ?: JSONObject()

    private fun bindSummary(
        id: String, name: String, avatar: android.widget.TextView, title: android.widget.TextView, badge: android.widget.TextView,
        used: RowFamilyMetricBinding, left: RowFamilyMetricBinding, idle: RowFamilyMetricBinding,
        allowance: com.google.android.material.progressindicator.LinearProgressIndicator
    ) {
        val usage = usage(id)
        avatar.text = name.take(1).uppercase()
        title.text = name
        val paused = usage.optBoolean("paused")
        badge.text = text(if (paused) R.string.paused else R.string.available)
        badge.setBackgroundResource(if (paused) R.drawable.family_badge_paused else R.drawable.family_badge_available)
        badge.setTextColor(getColor(if (paused) R.color.family_paused_text else R.color.family_available_text))
        used.label.text = text(R.string.family_used_label)
        used.value.text = duration(usage.optLong("used_seconds"))
        left.label.text = text(R.string.family_left_label)
        left.value.text = if (usage.optBoolean("unlimited")) text(R.string.unlimited) else duration(usage.optLong("remaining_seconds"))
        idle.label.text = text(R.string.family_idle_label)
        idle.value.text = duration(usage.optLong("idle_seconds"))
        // The bar is in tenths of a percent: 1800 s used and 1800 s remaining give 1800*1000/3600
        // = 500, half full; no time at all gives 0.
        val total = usage.optLong("used_seconds") + usage.optLong("remaining_seconds")
        allowance.max = 1000
        allowance.progress = if (total > 0) (usage.optLong("used_seconds") * 1000 / total).toInt() else 0
        allowance.isVisible = !usage.optBoolean("unlimited")
    }

    // MARK: - Person page

    private fun bindPerson(p: ScreenPersonBinding, id: String) {
        // Paused is read when tapped, not when bound, so the action follows the latest snapshot.
        p.pause.setOnClickListener { model.write(if (usage(id).optBoolean("paused")) "resume" else "pause", id) }
        p.extra.setOnClickListener { showExtraTime(id) }
        p.rules.setOnClickListener { showRules(id) }
        // Position 1 is week and 0 today; lastActivity is cleared so the list redraws even if the
        // data text does not change.
        spinner(p.range, listOf(text(R.string.today_filter), text(R.string.week_filter)), if (model.activityRange == "week") 1 else 0,
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, row: Long) {
                    lastActivity = ""
                    model.activityScope(range = if (position == 1) "week" else "today")
                }
                override fun onNothingSelected(parent: AdapterView<*>?) = Unit
            })
        // Both mode buttons clear lastActivity for the same reason as the range spinner.
        p.summaryView.setOnClickListener { lastActivity = ""; model.activityScope(timeline = false) }
        p.timelineView.setOnClickListener { lastActivity = ""; model.activityScope(timeline = true) }
        p.loadOlder.setOnClickListener { model.loadOlder() }
    }

    /** The computers that report for the person, as (device id, name). */
    private fun personDevices(id: String): List<Pair<String, String>> {
        // Only accounts linked to this user count; blank device ids are dropped and repeats
        // removed before names are looked up.
        val accounts = entries(state()?.optJSONObject("accounts")).filter { it.second.optString("user_id") == id }
        return accounts.map { it.second.optString("device_id") }.filter { it.isNotEmpty() }.distinct()
            .map { it to deviceName(it) }.sortedWith(PersonFirstThenComparator(PersonNameComparator()))
    }

    private fun renderPerson(p: ScreenPersonBinding, id: String) {
        val name = userName(id)
        bindSummary(id, name, p.avatar, p.name, p.statusBadge, p.used, p.timeLeft, p.idle, p.allowance)
        val notice = connectionNotice()
        p.connection.text = notice
        p.connection.isVisible = notice != null
        val paused = usage(id).optBoolean("paused")
        p.pause.text = text(if (paused) R.string.resume else R.string.pause)
        listOf(p.pause, p.extra, p.rules).forEach { it.isEnabled = model.canWrite }
        p.mode.check(if (model.timelineMode) R.id.timelineView else R.id.summaryView)
        // The leading "" entry stands for all computers and matches an empty model.activityDevice.
        val devices = listOf("" to text(R.string.all_computers)) + personDevices(id)
        // The spinner is rebuilt only when the device list text changes, so renders do not reset
        // the user's choice.
        if (p.computer.tag != devices.toString()) {
            p.computer.tag = devices.toString()
            spinner(p.computer, devices.map { it.second }, devices.indexOfFirst { it.first == model.activityDevice }, ActivityDeviceSelectionListener(devices, this))
        }
        // Greater than 2 because of the all-computers entry: the field shows only for two or more
        // real computers.
        p.computerField.isVisible = devices.size > 2
        val data = if (model.timelineMode) model.timeline else model.activity
        // Loading older entries needs a next_cursor in the timeline, and the button is disabled
        // while a page is loading.
        p.loadOlder.isVisible = model.timelineMode && !model.timeline?.optString("next_cursor").isNullOrEmpty()
        p.loadOlder.isEnabled = !model.timelineBusy
        // In timeline mode the notice covers both an error and data that has not arrived yet.
        p.timelineNotice.isVisible = model.timelineMode && (model.timelineError || data == null)
        p.timelineNotice.text = text(if (model.timelineError) R.string.timeline_unavailable else R.string.timeline_updating)
        // Includes mode, data and the search state, so a change to any of them rebuilds the list.
        val raw = "${model.timelineMode}$data${model.searches}${model.searchBusy}${model.searchError}"
        if (raw == lastActivity) return
        // The anchor row and its offset are read before the rows are rebuilt.
        val anchor = activityAnchors(p.rows).firstOrNull { activityTop(it, p.rows) + p.rows.top >= p.scroll.scrollY }
        // Offset measured as p.rows.top plus the row's top inside rows, matching the search above.
        val anchorOffset = anchor?.let { p.rows.top + activityTop(it, p.rows) } ?: 0
        val scrollY = p.scroll.scrollY
        lastActivity = raw
        p.rows.removeAllViews()
        p.totalsCard.isVisible = !model.timelineMode && data != null
        if (model.timelineMode) timelineRows(p, data) else summaryRows(p, data)
        // Posted to run after the rebuilt rows are laid out, with the old anchor tag, its offset
        // and the old scroll; raw is passed along with them.
        if (anchor != null) p.scroll.post(RestorePositionRunnable(this, p, raw, anchorOffset, scrollY, anchor.tag))
    }

    private fun summaryRows(p: ScreenPersonBinding, data: JSONObject?) {
        data ?: return
        // Apps are sorted by seconds and then by name, using the comparators passed here.
        val apps = ActivityPresentation.aggregate(data, "applications")
            .sortedWith(PersonAppNameThenComparator(PersonSecondsComparator()))
        val sites = ActivityPresentation.hosts(data)
        // The total sums app seconds only; site time is not added.
        p.totals.text = getString(R.string.activity_total, duration(apps.sumOf { it.second.optLong("seconds") }))
        // The empty notice shows only when there are neither apps nor sites.
        if (apps.isEmpty() && sites.isEmpty()) p.rows.addView(notice(p.rows, text(R.string.no_activity)))
        if (apps.isNotEmpty()) p.rows.addView(section(p.rows, text(R.string.apps_used), "apps") { entries ->
            apps.forEach { (id, app) ->
                entries.addView(activityRow(entries, ActivityPresentation.appName(app), duration(app.optLong("seconds")), R.drawable.ic_activity_app, app.optString("icon_hash"), "app:$id"))
            }
        })
        if (sites.isNotEmpty()) p.rows.addView(section(p.rows, text(R.string.websites_visited), "sites") { entries ->
            sites.forEach { (host, seconds) -> entries.addView(activityRow(entries, host, duration(seconds), R.drawable.ic_activity_site, "", "site:$host")) }
        })
        // Lists time per browser, under the incomplete-reporting text, whenever the coverage map
        // has entries.
        ActivityPresentation.browserCoverage(data).takeIf { it.isNotEmpty() }?.let { coverage ->
            p.rows.addView(notice(p.rows, text(R.string.reporting_incomplete) + "\n" + coverage.entries.joinToString("\n") {
                "${text(ActivityPresentation.browserLabel(it.key))}: ${duration(it.value)}"
            }))
        }
        // The searches header is always added and tagged, so it can serve as a scroll anchor.
        p.rows.addView(RowSectionBinding.inflate(layoutInflater, p.rows, false).apply { title.text = text(R.string.searches_observed); root.tag = "searches" }.root)
        val searches = rows(model.searches?.optJSONArray("rows"))
        // An error replaces the empty text; rows that did arrive are still listed below.
        if (model.searchError) p.rows.addView(notice(p.rows, text(R.string.searches_unavailable)))
        else if (searches.isEmpty()) p.rows.addView(notice(p.rows, text(R.string.no_searches)))
        // Search rows join context and time on separate lines, skip blank parts, and carry no
        // anchor.
        searches.forEach { search ->
            p.rows.addView(activityRow(p.rows, search.optString("title"), listOf(search.optString("context"), times(search)).filter(String::isNotBlank).joinToString("\n"),
                R.drawable.ic_activity_site, search.optString("icon_hash"), null))
        }
        // More searches are offered only while the result has a next_cursor, and the button is
        // disabled during a load.
        if (!model.searches?.optString("next_cursor").isNullOrEmpty()) {
            val more = RowSearchMoreBinding.inflate(layoutInflater, p.rows, false)
            more.moreSearches.isEnabled = !model.searchBusy
            more.moreSearches.setOnClickListener { model.loadOlderSearches() }
            p.rows.addView(more.root)
        }
    }

    private fun timelineRows(p: ScreenPersonBinding, data: JSONObject?) {
        val events = rows(data?.optJSONArray("rows"))
        // Missing data adds nothing here; renderPerson shows the updating notice instead.
        if (data != null && events.isEmpty()) p.rows.addView(notice(p.rows, text(R.string.no_activity)))
        events.forEachIndexed { index, event ->
            val row = RowTimelineBinding.inflate(layoutInflater, p.rows, false)
            row.title.text = event.optString("title")
            row.context.text = event.optString("context")
            row.context.isVisible = event.optString("context").isNotBlank()
            row.times.text = times(event)
            row.timelineComputer.text = event.optString("computer")
            bindDevice(row.timelineComputer, event.optString("device_id"))
            // Site and search events get the site placeholder; any other kind gets the app one.
            row.icon.setImageResource(if (event.optString("kind") == "site" || event.optString("kind") == "search") R.drawable.ic_activity_site else R.drawable.ic_activity_app)
            icon(row.icon, event.optString("icon_hash"))
            // Events without an id get "event:<index>", so every timeline row can be an anchor.
            row.root.tag = event.optString("id").ifBlank { "event:$index" }
            p.rows.addView(row.root)
        }
    }

    /**
     * Empty when start or end is missing or not an ISO instant, instead of failing the whole list.
     */
    private fun times(event: JSONObject): String = runCatching {
        DisplayTimes.interval(this, Instant.parse(event.getString("start")), Instant.parse(event.getString("end")))
    }.getOrDefault("")

    private fun notice(parent: ViewGroup, message: String) = RowNoticeBinding.inflate(layoutInflater, parent, false).root.apply { text = message }

    private fun section(parent: ViewGroup, title: String, anchor: String, fill: (LinearLayout) -> Unit): View {
        val section = RowActivitySectionBinding.inflate(layoutInflater, parent, false)
        section.title.text = title
        // Entries are filled before the section is returned, so callers add a complete section.
        fill(section.entries)
        section.root.tag = anchor
        return section.root
    }

    private fun activityRow(parent: ViewGroup, title: String, detail: String, placeholder: Int, hash: String, anchor: String?): View {
        val row = RowActivityBinding.inflate(layoutInflater, parent, false)
        row.title.text = title
        row.detail.text = detail
        row.icon.setImageResource(placeholder)
        icon(row.icon, hash)
        // A null anchor leaves the row out of activityAnchors.
        row.root.tag = anchor
        return row.root
    }

    // MARK: - Durations: extra time and requests

    /** Binds a duration spinner and its custom minutes to the model's choice under [key]. */
    internal fun durationControls(spinner: Spinner, custom: android.widget.EditText, key: String, initial: Pair<Int, String>) {
        // getOrPut keeps an earlier choice across row rebuilds and dialog reopenings; initial is
        // used only when the key is new.
        val choice = model.choices.getOrPut(key) { initial }
        custom.setText(choice.second)
        // The custom minutes field shows only at spinner position 6.
        custom.isVisible = choice.first == 6
        // Typing keeps the chosen position and replaces only the text.
        custom.addTextChangedListener(SimpleTextWatcher { model.choices[key] = (model.choices[key]?.first ?: 0) to it })
        spinner.adapter = ArrayAdapter.createFromResource(this, R.array.durations, android.R.layout.simple_spinner_dropdown_item)
        spinner.setSelection(choice.first, false)
        spinner.onItemSelectedListener = DurationControlsListener(custom, this, key)
    }

    /** The chosen duration as write fields, or null after showing why it can't be used. */
    internal fun durationFields(key: String): JSONObject? {
        // Rules.duration turns the position and text into seconds and a rest-of-day flag; it
        // throws IllegalArgumentException for input it rejects.
        val choice = model.choices[key] ?: (0 to "")
        return try {
            val (seconds, restOfDay) = Rules.duration(choice.first, choice.second)
            JSONObject().put("seconds", seconds).put("rest_of_day", restOfDay)
        } catch (_: IllegalArgumentException) {
            // The toast explains the rejection, and returning null tells callers to stop.
            Toast.makeText(this, text(R.string.duration_error), Toast.LENGTH_LONG).show()
            null
        }
    }

    internal fun showExtraTime(id: String) {
        val d = DialogDurationBinding.inflate(layoutInflater)
        val key = "extra:$id"
        // Recorded so onCreate can reopen this dialog for the same member after recreation.
        model.dialogKind = "extra"
        model.dialogTarget = id
        d.memberName.text = getString(R.string.member_extra_time, userName(id))
        d.help.text = text(R.string.grant_help)
        durationControls(d.duration, d.custom, key, 0 to "")
        val shown = MaterialAlertDialogBuilder(this).setView(d.root).create()
        d.cancel.setOnClickListener { shown.dismiss() }
        d.submit.setOnClickListener {
            // An unusable duration leaves the dialog open so it can be corrected.
            val fields = durationFields(key) ?: return@setOnClickListener
            // The choice is dropped only after a successful write, so a failed one keeps the input
            // for the next attempt.
            model.write("extra_time", id, fields) { ok -> if (ok) model.choices.remove(key) }
            shown.dismiss()
        }
        // Any way of closing clears the recorded dialog, except in onDestroy, which removes this
        // listener first.
        shown.setOnDismissListener { model.dialogKind = null; model.dialogTarget = null; model.publish() }
        dialog = shown
        shown.show()
        model.publish()
    }

    // MARK: - Requests page

    private fun renderRequests(r: ScreenRequestsBinding) {
        val notice = connectionNotice()
        r.connection.text = notice
        r.connection.isVisible = notice != null
        val requests = pendingRequests()
        // The short pending count always reflects the filtered list, even when the rows below are
        // not rebuilt.
        r.pendingCount.text = resources.getQuantityString(R.plurals.pending_short, requests.size, requests.size)
        r.empty.isVisible = model.snapshot != null && requests.isEmpty()
        // canWrite is part of the key so the approve and decline buttons change when write access
        // does.
        val raw = "${requests}${model.canWrite}"
        if (r.rows.tag == raw) return
        r.rows.tag = raw
        r.rows.removeAllViews()
        requests.forEach { (id, request) ->
            val row = RowRequestBinding.inflate(layoutInflater, r.rows, false)
            val user = request.optString("user_id")
            val name = userName(user)
            row.avatar.text = name.take(1).uppercase()
            row.title.text = getString(R.string.request_pending, name)
            bindMember(row.title, user)
            row.computer.text = deviceName(request.optString("device_id"))
            bindDevice(row.computer, request.optString("device_id"))
            // Blank when created is missing or unparsable.
            row.created.text = runCatching { DisplayTimes.clock(this, Date(Instant.parse(request.getString("created")).toEpochMilli())) }.getOrDefault("")
            row.reason.text = request.optString("reason")
            row.reason.isVisible = request.optString("reason").isNotBlank()
            val key = "request:$id"
            // The model's default applies only to a request with no stored choice.
            durationControls(row.duration, row.custom, key, model.requestDurationDefault())
            row.approve.isEnabled = model.canWrite
            row.decline.isEnabled = model.canWrite
            row.approve.setOnClickListener {
                val fields = durationFields(key) ?: return@setOnClickListener
                // approveRequest gets both the write fields and the raw choice under this key.
                model.approveRequest(id, fields, model.choices[key] ?: (0 to ""))
            }
            row.decline.setOnClickListener { model.write("decline", id) }
            r.rows.addView(row.root)
        }
    }

    companion object {
        /**
         * Checked and requested through networkGate.
         */
        private const val LOCAL_NETWORK = "android.permission.ACCESS_LOCAL_NETWORK"


        /** The intervals as the policy stores them: objects with start and end minutes of the day. */
        fun dailyScheduleEditorArray(list: List<Pair<Int, Int>>): JSONArray =
            list.fold(JSONArray()) { array, (start, end) -> array.put(JSONObject().put("start", start).put("end", end)) }

        fun dailyScheduleEditorValues(getHours: () -> JSONArray): MutableList<Pair<Int, Int>> {
            val hours = getHours()
            // A missing start or end reads as 0.
            return (0 until hours.length()).map { hours.getJSONObject(it) }.map { it.optInt("start") to it.optInt("end") }.toMutableList()
        }

        /** One row per interval: start and end open a time picker, remove drops the interval. */
        fun dailyScheduleEditorRender(rows: LinearLayout, getHours: () -> JSONArray, activity: MainActivity, setHours: (JSONArray) -> Unit, changed: () -> Unit) {
            // Rows are rebuilt from getHours on every call, so each row's index matches the stored
            // list.
            rows.removeAllViews()
            val values = dailyScheduleEditorValues(getHours)
            // Stores the edited list, reports the change, then redraws, so the indexes captured
            // below are replaced before another tap.
            fun update() {
                setHours(dailyScheduleEditorArray(values))
                changed()
                dailyScheduleEditorRender(rows, getHours, activity, setHours, changed)
            }
            fun pick(minutes: Int, end: Boolean, picked: (Int) -> Unit) = TimePickerDialog(activity, { _, hour, minute ->
                // Midnight as an end means the end of the day.
                picked((hour * 60 + minute).let { if (end && it == 0) 1440 else it })
            }, minutes / 60 % 24, minutes % 60, DateFormat.is24HourFormat(activity)).show()
            values.forEachIndexed { index, (start, end) ->
                val row = RowDailyScheduleBinding.inflate(activity.layoutInflater, rows, false)
                row.start.text = activity.scheduleTime(start)
                row.end.text = activity.scheduleTime(end)
                row.start.setOnClickListener { pick(start, false) { values[index] = it to end; update() } }
                row.end.setOnClickListener { pick(end, true) { values[index] = start to it; update() } }
                // Removing by index shifts later intervals down; update redraws at once so no row
                // keeps a stale index.
                row.remove.setOnClickListener { values.removeAt(index); update() }
                rows.addView(row.root)
            }
        }

        /** The intervals and the add button show only for specific hours (position 2). */
        fun dailyScheduleEditorVisibility(mode: Spinner, rows: LinearLayout, add: View) {
            // Position 2 is the only mode that shows the interval list and its add button.
            rows.isVisible = mode.selectedItemPosition == 2
            add.isVisible = mode.selectedItemPosition == 2
        }
    }
}
