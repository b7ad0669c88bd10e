/*
 * Keeps the parent app's relay connection and the state behind every screen: the saved setup, the
 * overview snapshot, per-person activity, timeline and search rows, usage history, the entity back
 * stack, edit drafts and update status. start opens a RelayClient for the saved setup, reads once
 * and schedules a one-minute tick, and stop tears the connection down. Background reads run on the
 * io, historyIO or icons executors and post their results to the main handler. There the captured
 * epoch or generation counter is compared with the current one, so results from an older session
 * or scope are dropped. write sends a change and then forces a fresh read, and most state changes
 * end in publish, which notifies onUpdate.
 */
package family.mcd.admin

import android.app.Application
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import family.mcd.updates.Updates
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.min
import okhttp3.WebSocket
import org.json.JSONException
import org.json.JSONObject

/**
 * As an AndroidViewModel it outlives configuration changes, and onCleared shuts down all three
 * executors, so nothing may be submitted to them after that.
 */
class ParentModel(app: Application) : AndroidViewModel(app) {
    private val store = CredentialStore(app)
    private val requestDefaults = RequestDurationStore(app)
    private val diagnosticRetry = DiagnosticRetry()
    internal val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so overview reads, writes, setup-code requests and the minute tick run one
     * at a time in submission order.
     */
    private val io: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    /**
     * Two threads, so the compact history report and the day timeline can load at the same time.
     */
    private val historyIO: ScheduledExecutorService = Executors.newScheduledThreadPool(2)
    /**
     * The day the default history week was based on; refreshHistory compares it with today to roll
     * the default week forward after midnight.
     */
    private var historyToday = LocalDate.now()
    private val icons: ExecutorService = Executors.newFixedThreadPool(2)
    private val iconCache = IconCache()
    internal var lastUsageHint = 0L
    internal var usageHintQueued = false
    /**
     * Clearing usageHintQueued first lets a new hint be queued while this one runs; stop removes
     * the callback and clears the flag as well.
     */
    internal val usageHint = Runnable {
        usageHintQueued = false
        if (foreground) {
            lastUsageHint = SystemClock.elapsedRealtime()
            refresh()
        }
    }
    /**
     * Delay in milliseconds before the next socket reopen; reconnectSocket doubles it up to 60 s,
     * giving 1000, 2000, 4000 … 32000, 60000.
     */
    internal var socketRetry = 1000L
    /**
     * Any failure loading the stored setup counts as having no setup, so start only publishes the
     * missing-setup state.
     */
    private var setup: Setup? = try {
        store.load()
    } catch (_: Exception) {
        null
    }
    var updateAction = UpdateAction.IDLE
        private set
    /**
     * Held in a field so that onCleared passes the same lambda instance to unobserve.
     */
    private val updateObserver: () -> Unit = { publish() }

    init {
        Updates.controller.observe(updateObserver)
    }

    var snapshot: JSONObject? = null
        private set
    var activity: JSONObject? = null
        private set
    var timeline: JSONObject? = null
        private set
    var searches: JSONObject? = null
        private set
    /**
     * Count of search pages loaded so far; refresh rereads this many pages so a reload keeps rows
     * the user already paged in.
     */
    private var searchPages = 1
    var activityRange = "today"
        private set
    var activityDevice = ""
        private set
    var timelineMode = false
        private set
    /**
     * Same as searchPages, for the timeline list.
     */
    var timelinePages = 1
    var timelineBusy = false
        private set
    var timelineError = false
        private set
    var searchBusy = false
        private set
    var searchError = false
        private set
    /**
     * Incremented whenever person, range, device, timeline mode or history scope changes;
     * background results that captured an older value are discarded.
     */
    private var activityGeneration = 0
    var connected = false
        private set
    var connectionFailure: ConnectionFailure? = null
        private set
    /**
     * The latest failure shown in the diagnostics report; its recoveredAt is filled in once a
     * later read or retry succeeds.
     */
    private var connectionDiagnostic: ConnectionDiagnostic? = null
    private var diagnosticMetadata: ConnectionDiagnostic? = null
    /**
     * Incremented on each retry, permission block and stop, so a retry callback from an earlier
     * attempt finds a different value and returns.
     */
    private var diagnosticGeneration = 0L
    var deviceDetails: String? = null
        private set
    var refreshing = false
        private set
    var manualRefreshing = false
        private set

    private var permission = false
    var busy = false
        private set
    /**
     * Volatile because loadIcon also reads it on an icons worker thread.
     */
    @Volatile private var foreground = false

    var page = R.id.family

    var person: String? = null

    var message: Int? = null
        private set
    var updateStatus: Int? = null
        private set
    var updatedAt = 0L
        private set
    /**
     * Incremented by start and stop; every posted callback compares its captured copy, so work
     * from an earlier session cannot change state. Volatile for the same worker-thread read in
     * loadIcon.
     */
    @Volatile internal var epoch = 0L
    internal var socket: WebSocket? = null
    internal var socketLive = false
    private var client: RelayClient? = null
    /**
     * Volatile because connect assigns it on the io thread while stop closes it on the main
     * thread.
     */
    @Volatile private var setupClient: RelayClient? = null
    private var timer: ScheduledFuture<*>? = null
    /**
     * The scheduled overview read; while non-null, further refresh calls only set pendingDetails
     * instead of starting a second read.
     */
    private var pending: ScheduledFuture<*>? = null
    private var historyPending: Future<*>? = null
    private var historyTimelinePending: Future<*>? = null
    /**
     * Set when a refresh asked for details while a read was in flight; that read reruns refresh
     * once it lands.
     */
    private var pendingDetails = false
    /**
     * Set when refreshHistory is called while a report is loading; the finished load then runs
     * exactly one more refresh.
     */
    private var historyQueued = false
    /**
     * Incremented by cancelHistory so history results already posted to the main thread are
     * ignored.
     */
    private var historyGeneration = 0L
    private var historyPages = 1
    /**
     * A LinkedHashMap keeps insertion order, so keys.first() is the oldest report; refreshHistory
     * holds it to at most 8 entries.
     */
    private val historyReports = LinkedHashMap<String, JSONObject>()
    val choices = mutableMapOf<String, Pair<Int, String>>()
    val draftWeekdayMinutes = mutableMapOf<Int, String>()
    var childAssignmentMember: String? = null
    var draftPerson: String? = null
    var draftBase: JSONObject? = null
    var draftRules: JSONObject? = null
    var historyData: JSONObject? = null
        private set
    var historyTimeline: JSONObject? = null
        private set
    var historyTimelineError = false
        private set
    /**
     * Compared with historyKey() to tell whether the shown timeline belongs to the current scope.
     */
    var historyTimelineLoadedKey = ""
        private set
    var historyLoadedKey = ""
        private set
    /**
     * The default week is today and the six days before it, seven days in all.
     */
    var historyStart = LocalDate.now().minusDays(6)
        private set
    var historyDay: String? = null
        private set
    var historyMember = ""
        private set
    var historyDevice = ""
        private set
    var historyError = false
        private set
    var historyNeedsUpdate = false
        private set
    /**
     * Back stack of earlier screens for entity navigation, capped at 64 by pushEntityRoute.
     */
    val entityRoutes = mutableListOf<EntityRoute>()
    var draftOfflineMinutes = "30"
    var draftDaily = ""
    var draftWarningPosition = "bottom_right"
    var draftSchedule = ""
    var dialogKind: String? = null
    /**
     * Scroll positions keyed by currentScreenKey().
     */
    val scroll = mutableMapOf<String, Int>()
    val dialogScroll = mutableMapOf<String, Int>()
    var dialogTarget: String? = null
    private var updateCheckPending = false
    /**
     * Elapsed-realtime time of the last refresh started by the minute tick.
     */
    private var lastRoutine = 0L
    /**
     * Elapsed-realtime time of the last successful overview read, used by isFresh.
     */
    private var lastRead = 0L
    /**
     * Incremented by requestFreshScroll; a changed value tells observers to reset scroll.
     */
    var scrollResetSerial = 0L
        private set

    var onUpdate: (() -> Unit)? = null

    fun requestDurationDefault() = requestDefaults.load()
    /**
     * Builds a plain-text report: app and platform versions, the retry state, whether a setup and
     * permission exist, endpoint metadata from the latest retry, and the latest failure with its
     * own report.
     */
    fun connectionDiagnostics(): String {
        val app = "Parent $installedVersion; Android ${Build.VERSION.RELEASE}; " +
            "SDK ${Build.VERSION.SDK_INT}; target SDK " +
            getApplication<Application>().applicationInfo.targetSdkVersion
        val generated = Instant.now().toString()
        return buildString {
            append("MCD connection diagnostics\n$app\nPhone UTC now: $generated").append('\n')
            append(diagnosticRetry.report()).append('\n')
            append("Saved setup: ${if (setup == null) "missing; a failed setup scan is not saved" else "present"}").append('\n')
            append("Local network permission: ${if (permission) "allowed" else "required"}").append('\n')
            diagnosticMetadata?.let {
                append("TLS provider: ${it.tlsProvider}").append('\n')
                append("Relay endpoints: ${it.endpoints.joinToString(", ")}").append('\n')
                it.roots.forEach { root -> append(root).append('\n') }
            }
            connectionDiagnostic?.let { latest ->
                append("Latest connection failure:\n").append(latest.report(app, generated))
            }
        }
    }

    fun diagnosticPermissionRequired() {
        diagnosticGeneration += 1L
        diagnosticRetry.block(DiagnosticRetry.State.PERMISSION_REQUIRED)
        publish()
    }

    fun retryDiagnosticConnection() {
        // Each unmet precondition blocks the retry with its own state: CANCELLED when in the
        // background, PERMISSION_REQUIRED, or SETUP_REQUIRED with a message.
        if (!foreground) return diagnosticRetry.block(DiagnosticRetry.State.CANCELLED).also { publish() }
        if (!permission) return diagnosticPermissionRequired()
        val candidate = setup
        if (candidate == null) {
            diagnosticRetry.block(DiagnosticRetry.State.SETUP_REQUIRED)
            message = R.string.family_needs_connection
            publish()
            return
        }
        // A retry that is still connecting is left to finish rather than restarted.
        if (diagnosticRetry.state == DiagnosticRetry.State.CONNECTING) return
        // The new generation makes callbacks from earlier retries return early.
        val generation = ++diagnosticGeneration
        // Captured from a placeholder exception only for the TLS provider, endpoint and root
        // fields that connectionDiagnostics prints, so they show up even without a failure.
        diagnosticMetadata = ConnectionDiagnostic.capture(
            IllegalStateException(), candidate, "saved connection"
        )
        // The factory builds a fresh client for the saved setup; the callback receives a failure
        // or null, and its work is posted to the main thread.
        diagnosticRetry.start({
            RelayClient(candidate, getApplication<Application>().cacheDir).let(::RetryProbe)
        }) { failure ->
            main.post {
                // Drop the result if a newer retry, permission block or stop happened, or the app
                // left the foreground.
                if (generation != diagnosticGeneration || !foreground) return@post
                failure?.let {
                    connectionDiagnostic = ConnectionDiagnostic.capture(it, candidate, "saved connection")
                }
                // On success the saved-connection failure is marked recovered, then a session is
                // started if none exists or the live one is refreshed.
                if (diagnosticRetry.state == DiagnosticRetry.State.SUCCEEDED) {
                    val latest = connectionDiagnostic
                    if (latest?.source == "saved connection" && latest.recoveredAt == null) {
                        connectionDiagnostic = latest.copy(recoveredAt = Instant.now().toString())
                    }
                    if (foreground) {
                        if (client == null) {
                            stop()
                            start(true)
                        } else {
                            manualRefresh()
                        }
                    }
                }
                publish()
            }
        }
        publish()
    }

    /**
     * manualRefreshing stays true until a read, a history report or a failure clears it; without a
     * usable client it is cleared at once.
     */
    fun manualRefresh() {
        if (!foreground || !permission || client == null) {
            manualRefreshing = false
            publish()
            return
        }
        manualRefreshing = true
        refresh()
        publish()
    }
    /**
     * The chosen duration becomes the new default only after the write succeeded.
     */
    fun approveRequest(id: String, fields: JSONObject, choice: Pair<Int, String>) {
        write("accept", id, fields) { ok ->
            if (ok) requestDefaults.save(choice)
        }
    }
    val update: AppUpdate?
        get() = Updates.controller.available?.let { AppUpdate(it.version, it.sha256, it.size) }
    val updateChecked get() = Updates.controller.checkedAt > 0L
    val updateBusy get() = Updates.controller.working

    /**
     * Writes need a fresh read, no write in flight and no update work, so edits are never sent
     * against stale or changing data.
     */
    val canWrite get() = foreground && permission && isFresh() && !busy && !updateBusy
    val hasSetup get() = setup != null

    fun setupForSharing(): Setup? =
        setup.takeIf { foreground && permission && isFresh() && !busy }
    /**
     * The code is fetched on io and delivered only if the same client is still current; a failure
     * gives null, and with no client the call returns without calling done.
     */
    fun deviceSetupCode(platform: String, device: String = "", done: (String?) -> Unit) {
        val relay = client ?: return
        io.execute {
            val code = runCatching { relay.deviceCode(platform, device) }.getOrNull()
            main.post { if (client === relay) done(code) }
        }
    }
    fun downloadUrlForSharing(preview: Boolean) =
        setupForSharing()?.let { SetupQr.downloadUrl(it, client?.address, preview) }
    val readyUpdate: File? get() = Updates.controller.readyFile
    /**
     * Falls back to "0.0.0" when the package reports no version name.
     */
    val installedVersion
        get() = getApplication<Application>().packageManager.getPackageInfo(
            getApplication<Application>().packageName, 0
        ).versionName ?: "0.0.0"

    /**
     * Does nothing when the scope is unchanged; otherwise bumps the generation so in-flight
     * results are dropped, clears loaded rows and page counts, then refreshes.
     */
    fun activityScope(range: String = activityRange, device: String = activityDevice, timeline: Boolean = timelineMode) {
        if (range == activityRange && device == activityDevice && timeline == timelineMode) return
        activityGeneration += 1
        activityRange = range
        activityDevice = device
        timelineMode = timeline
        activity = null
        this.timeline = null
        searches = null
        searchPages = 1
        searchError = false
        timelinePages = 1
        publish()
        refresh()
    }

    /**
     * range goes in as given, while device and user ids are URL-encoded; a user id "a b" becomes
     * user_id=a+b.
     */
    private fun activityPath(selected: String, timeline: Boolean) =
        "/v1/admin/activity${if (timeline) "/timeline" else ""}?range=$activityRange&device_id=${
            URLEncoder.encode(activityDevice, "UTF-8")
        }&user_id=${URLEncoder.encode(selected, "UTF-8")}"

    fun loadOlder() = loadOlderRows(false)
    fun loadOlderSearches() = loadOlderRows(true)
    /**
     * Appends the next page to the timeline list, or to the search list when search is true,
     * following the stored next_cursor.
     */
    private fun loadOlderRows(search: Boolean) {
        val relay = client ?: return
        val selected = person ?: return
        // Nothing to load without a client, a selected person, a loaded list and a non-blank
        // cursor.
        val current = (if (search) searches else timeline) ?: return
        val cursor = current.optString("next_cursor").takeIf(String::isNotBlank) ?: return
        val viewEpoch = epoch
        val viewGeneration = activityGeneration
        val path = activityPath(selected, true) + if (search) "&kind=search" else ""
        // One load per list at a time, and only while the data is fresh.
        if ((if (search) searchBusy else timelineBusy) || !isFresh()) return
        if (search) searchBusy = true else timelineBusy = true
        publish()
        io.execute {
            try {
                val older = relay.read("$path&cursor=${URLEncoder.encode(cursor, "UTF-8")}")
                main.post {
                    if (search) searchBusy = false else timelineBusy = false
                    val latest = if (search) searches else timeline
                    // The page is dropped if the session, scope or person changed, if the mode no
                    // longer shows this list, or if a refresh replaced the list (a different
                    // cursor or as_of).
                    if (viewEpoch != epoch || viewGeneration != activityGeneration ||
                            person != selected || timelineMode == search ||
                            latest?.optString("next_cursor") != cursor ||
                            latest?.optString("as_of") != current.optString("as_of")) {
                        return@post publish()
                    }
                    // Rows are appended to a copy parsed from current's text, and the new
                    // next_cursor replaces the old one.
                    val merged = JSONObject(current.toString())
                    val rows = merged.getJSONArray("rows")
                    val appended = older.getJSONArray("rows")
                    for (index in 0 until appended.length()) rows.put(appended.getJSONObject(index))
                    merged.put("next_cursor", older.optString("next_cursor"))
                    if (search) {
                        searches = merged
                        searchPages++
                        searchError = false
                    } else {
                        timeline = merged
                        timelinePages++
                        timelineError = false
                    }
                    publish()
                }
            } catch (error: Exception) {
                main.post {
                    if (search) searchBusy = false else timelineBusy = false
                    // Errors show only for the same session and scope; a rejection with status 410
                    // also starts a full refresh, which rereads from the first page.
                    if (viewEpoch == epoch && viewGeneration == activityGeneration) {
                        if (search) searchError = true else timelineError = true
                        if (error is RelayRejected && error.status == 410) refresh()
                        publish()
                    }
                }
            }
        }
    }

    /**
     * Turns a list path into the timeline path filtered to searches, e.g.
     * "/v1/admin/activity?range=today…" becomes
     * "/v1/admin/activity/timeline?range=today…&kind=search".
     */
    private fun activityPathForSearch(path: String) =
        path.replace("/v1/admin/activity?", "/v1/admin/activity/timeline?", false) +
            "&kind=search"

    @Throws(IOException::class, JSONException::class)
    private fun readPages(relay: RelayClient, path: String, maximum: Int): JSONObject {
        val first = relay.read(path)
        val combined = JSONObject(first.toString())
        for (page in 1 until maximum) {
            val cursor = combined.optString("next_cursor").takeIf(String::isNotBlank) ?: break
            val next = relay.read("$path&cursor=${URLEncoder.encode(cursor, "UTF-8")}")
            val rows = combined.getJSONArray("rows")
            val appendedRows = next.getJSONArray("rows")
            for (index in 0 until appendedRows.length()) {
                rows.put(appendedRows.getJSONObject(index))
            }
            combined.put("next_cursor", next.optString("next_cursor"))
        }
        // For search paths, any row whose kind is not "search" fails the whole read, so mixed rows
        // are never shown as search results.
        if (path.contains("kind=search")) {
            val rows = combined.getJSONArray("rows")
            if (!(0 until rows.length()).all { rows.getJSONObject(it).optString("kind") == "search" }) {
                throw IOException("Relay update required")
            }
        }
        return combined
    }

    /**
     * Week scope gives start=<historyStart>&days=7 and day scope gives start=<day>&days=1; the key
     * also serves as the cache key and as the query string.
     */
    fun historyKey() =
        "start=${historyDay ?: historyStart}&days=${if (historyDay == null) 7 else 1}&user_id=" +
            URLEncoder.encode(historyMember, "UTF-8") + "&device_id=" +
            URLEncoder.encode(historyDevice, "UTF-8")

    fun historyScope(
        start: LocalDate = historyStart,
        day: String? = historyDay,
        member: String = historyMember,
        device: String = historyDevice,
        resetScroll: Boolean = true
    ) {
        // Does nothing when the scope is unchanged.
        if (start == historyStart && day == historyDay &&
                member == historyMember && device == historyDevice) return
        if (resetScroll) requestFreshScroll()
        // In-flight history reads are cancelled before the scope changes so their results cannot
        // land under the new scope.
        cancelHistory()
        historyStart = start
        historyDay = day
        historyMember = member
        historyDevice = device
        historyPages = 1
        historyError = false
        // A cached report for the new key is shown at once while the refresh reloads it.
        historyReports[historyKey()]?.let {
            historyData = it
            historyLoadedKey = historyKey()
        }
        activityGeneration += 1
        publish()
        refresh()
    }

    /**
     * Switching to day mode picks the week's last day, capped at today; switching back makes a
     * week that ends on that day. For a week starting on day D, with today at D+3, day mode shows
     * D+3.
     */
    fun historyPeriod(day: Boolean) {
        if (day == (historyDay != null)) return
        if (day) {
            val end = historyStart.plusDays(6).coerceAtMost(LocalDate.now())
            historyScope(day = end.toString())
        } else {
            val start = LocalDate.parse(requireNotNull(historyDay)).minusDays(6)
            historyScope(start, null)
        }
    }

    /**
     * Loads one more timeline page; the generation bump stops activity results already in flight
     * from being applied.
     */
    fun historyMore() {
        historyPages += 1
        activityGeneration++
        refreshHistory()
    }

    // Data stays fresh for 6 minutes while the socket is live, otherwise for 90 seconds.
    fun isFresh() =
        connected && SystemClock.elapsedRealtime() - lastRead <
            if (socketLive) 6 * 60 * 1000L else 90 * 1000L

    /**
     * Updates the shared interaction flag from busy, open dialog and draft state before notifying
     * the listener.
     */
    internal fun publish() {
        ParentUpdates.interactionPending = busy || dialogKind != null || draftPerson != null
        onUpdate?.invoke()
    }

    /**
     * Resets connection state and bumps epoch first, so callbacks from any earlier session are
     * discarded; without permission or setup it only publishes.
     */
    fun start(permitted: Boolean) {
        Updates.controller.configure()
        foreground = true
        permission = permitted
        refreshing = false
        connectionFailure = null
        message = if (permitted) null else R.string.permission_denied
        connected = false
        val generation = ++epoch
        if (!permitted || setup == null) return publish()
        // A client constructor failure is recorded as a diagnostic and a failure message, and no
        // timer is scheduled.
        client = try {
            RelayClient(setup!!, getApplication<Application>().cacheDir)
        } catch (error: Exception) {
            connectionDiagnostic = ConnectionDiagnostic.capture(error, setup, "saved connection")
            val failure = ConnectionFailure.from(error)
            connectionFailure = failure
            message = failure.messageResource
            return publish()
        }
        refresh()
        // Every 60 s: refresh when the socket is not live, otherwise at most every 5 minutes;
        // publish on every tick so freshness-dependent controls update as isFresh expires.
        timer = io.scheduleWithFixedDelay({
            main.post {
                if (generation != epoch || !foreground) return@post
                val now = SystemClock.elapsedRealtime()
                if (!socketLive || now - lastRoutine >= 5 * 60 * 1000L) {
                    lastRoutine = now
                    refresh()
                }
                publish()
            }
        }, 60L, 60L, TimeUnit.SECONDS)
    }

    /**
     * Ends the session but keeps the loaded data; the epoch bump voids queued callbacks and every
     * client and socket is closed.
     */
    fun stop() {
        ParentUpdates.interactionPending = busy || dialogKind != null || draftPerson != null
        diagnosticGeneration += 1L
        diagnosticRetry.cancel()
        cancelHistory()
        manualRefreshing = false
        refreshing = false
        // A pending PERMISSION action survives, so finishInstallPermission can still resume the
        // install.
        if (updateAction != UpdateAction.PERMISSION) updateAction = UpdateAction.IDLE
        main.removeCallbacks(usageHint)
        usageHintQueued = false
        foreground = false
        connected = false
        socketLive = false
        epoch++
        timer?.cancel(false)
        pending?.cancel(false)
        pending = null
        RelayClient.cancelSocket(socket)
        socket = null
        client?.close()
        client = null
        setupClient?.close()
        setupClient = null
    }

    /**
     * Clears the stored setup and all loaded data, then start runs with no setup and only
     * publishes.
     */
    fun forget() {
        entityRoutes.clear()
        deviceDetails = null
        updateAction = UpdateAction.IDLE
        updateCheckPending = false
        connectionDiagnostic = null
        diagnosticRetry.reset()
        diagnosticMetadata = null
        stop()
        historyReports.clear()
        historyTimelineLoadedKey = ""
        historyData = null
        historyTimeline = null
        historyLoadedKey = ""
        updateStatus = null
        store.clear()
        setup = null
        snapshot = null
        activity = null
        timeline = null
        searches = null
        searchPages = 1
        searchError = false
        timelinePages = 1
        activityDevice = ""
        person = null
        iconCache.evictAll()
        choices.clear()
        draftBase = null
        draftPerson = null
        dialogKind = null
        start(permission)
        publish()
    }

    /**
     * Decodes the code and proves it with an overview read on io; only a proven setup is saved and
     * replaces the current one.
     */
    fun connect(code: String, done: (Boolean) -> Unit) {
        if (!foreground || !permission || busy) return done(false)
        val generation = epoch
        busy = true
        publish()
        io.execute {
            var candidate: Setup? = null
            var relay: RelayClient? = null
            try {
                val decoded = Setup.decode(code)
                candidate = decoded
                val opened = RelayClient(decoded, getApplication<Application>().cacheDir)
                relay = opened
                setupClient = opened
                validateOverview(opened.read("/v1/admin/overview"))
                main.post {
                    // The result is kept only if no start or stop happened meanwhile and the app
                    // is still in the foreground.
                    val saved = generation == epoch && foreground
                    if (saved) {
                        try {
                            // Saved first: if saving throws, none of the state below is reset, and
                            // a setup error is shown instead.
                            store.save(decoded)
                            connectionDiagnostic = null
                            diagnosticRetry.reset()
                            diagnosticMetadata = null
                            updateAction = UpdateAction.IDLE
                            updateCheckPending = false
                            updateStatus = null
                            // stop before replacing setup closes the old client, and
                            // start(permission) then opens a new one for the decoded setup.
                            stop()
                            historyReports.clear()
                            historyTimelineLoadedKey = ""
                            historyData = null
                            historyTimeline = null
                            historyLoadedKey = ""
                            setup = decoded
                            snapshot = null
                            activity = null
                            timeline = null
                            searches = null
                            searchPages = 1
                            searchError = false
                            timelinePages = 1
                            activityDevice = ""
                            person = null
                            entityRoutes.clear()
                            deviceDetails = null
                            busy = false
                            message = null
                            opened.close()
                            start(permission)
                            done(true)
                        } catch (_: Exception) {
                            opened.close()
                            busy = false
                            message = R.string.setup_error
                            publish()
                            done(false)
                        }
                    } else {
                        opened.close()
                        busy = false
                        done(false)
                    }
                }
            } catch (error: Exception) {
                // The diagnostic is captured on the worker with the candidate, which is null when
                // decoding itself failed.
                val candidateDiagnostic = ConnectionDiagnostic.capture(
                    error, candidate, "candidate setup"
                )
                relay?.close()
                main.post {
                    busy = false
                    if (generation == epoch) {
                        connectionDiagnostic = candidateDiagnostic
                        message = ConnectionFailure.from(error).messageResource
                        publish()
                        done(false)
                    }
                }
            }
        }
    }

    /**
     * Starts an overview read 250 ms later; with includeDetails it also reloads history and the
     * selected person's activity. Calls made while a read is pending are merged into it.
     */
    fun refresh(includeDetails: Boolean = true) {
        if (!foreground || !permission) return
        val relay = client ?: return
        if (includeDetails) refreshHistory()
        if (pending != null) {
            if (includeDetails) pendingDetails = true
            return
        }
        val viewEpoch = epoch
        val selected = person
        // State is captured so the result can be checked against what the user sees when it lands.
        val visibleHistoryKey = historyKey().takeIf { page == R.id.history }
        val visibleSearchPages = searchPages
        val viewGeneration = activityGeneration
        val visibleTimelinePages = timelinePages
        val visibleTimelineMode = timelineMode
        // Activity is read only when details were requested, no device screen is open and a person
        // is selected.
        val detailPath = if (includeDetails && deviceDetails == null) {
            selected?.let { activityPath(it, visibleTimelineMode) }
        } else null
        refreshing = true
        // A write replaces pending while this read may still run; its result then counts no more.
        var task: ScheduledFuture<*>? = null
        pending = io.schedule({
            try {
                val view = relay.read("/v1/admin/overview").also { validateOverview(it) }
                val activityView = detailPath?.let { path ->
                    if (visibleTimelineMode) readPages(relay, path, visibleTimelinePages)
                    else relay.read(path)
                }
                var searchView: JSONObject? = null
                var searchFailed = false
                // Searches are read only in list mode; a search failure only sets searchError and
                // does not fail the refresh.
                if (includeDetails && detailPath != null && !visibleTimelineMode && selected != null) {
                    try {
                        searchView = readPages(relay, activityPathForSearch(detailPath), visibleSearchPages)
                    } catch (_: Exception) {
                        searchFailed = true
                    }
                }
                main.post {
                    // Drop the result if a stop or start happened, or if a write replaced pending.
                    if (viewEpoch != epoch || pending !== task) return@post
                    pending = null
                    refreshing = false
                    connectionFailure = null
                    connectionDiagnostic?.takeIf { it.source == "saved connection" }?.let { latest ->
                        if (latest.recoveredAt == null) {
                            connectionDiagnostic = latest.copy(recoveredAt = Instant.now().toString())
                        }
                    }
                    snapshot = view
                    // Detail rows are applied only if the scope is unchanged; the path comparison
                    // also catches a range or device change. With no person selected the lists are
                    // set to null.
                    if (includeDetails && viewGeneration == activityGeneration &&
                            selected == person && visibleTimelineMode == timelineMode &&
                            (selected == null || detailPath == activityPath(selected, visibleTimelineMode))) {
                        if (visibleTimelineMode) timeline = activityView else {
                            activity = activityView
                            searchView?.let { searches = it }
                            searchError = searchFailed
                        }
                        timelineError = false
                    }
                    // On the history page manualRefreshing is left for refreshHistory to clear.
                    if (page != R.id.history && viewGeneration == activityGeneration &&
                            selected == person && visibleTimelineMode == timelineMode) {
                        manualRefreshing = false
                    }
                    connected = true
                    lastRead = SystemClock.elapsedRealtime()
                    updatedAt = System.currentTimeMillis()
                    // Write errors stay visible across refreshes; other messages are cleared.
                    if (message != R.string.write_error && message != R.string.write_rejected) {
                        message = null
                    }
                    // The socket is opened after the first successful read of a session if none is
                    // open.
                    if (socket == null) openSocket(relay, viewEpoch)
                    publish()
                    // If details were requested or the scope changed while reading, refresh runs
                    // again with the current scope.
                    if (pendingDetails ||
                        visibleHistoryKey != historyKey().takeIf { page == R.id.history } ||
                        viewGeneration != activityGeneration ||
                        selected != person || visibleTimelineMode != timelineMode) {
                        pendingDetails = false
                        refresh()
                    }
                }
            } catch (error: Exception) {
                // A failed read records the diagnostic, moves pending update work to an error
                // status, marks the view disconnected and drops the socket.
                val diagnostic = ConnectionDiagnostic.capture(error, setup, "saved connection")
                main.post {
                    if (viewEpoch == epoch && pending === task) {
                        connectionDiagnostic = diagnostic
                        pending = null
                        refreshing = false
                        val failure = ConnectionFailure.from(error)
                        connectionFailure = failure
                        manualRefreshing = false
                        if (updateCheckPending) {
                            updateCheckPending = false
                            updateStatus = failure.messageResource
                        }
                        if (updateAction == UpdateAction.WAITING_CONNECTION) {
                            updateAction = UpdateAction.IDLE
                            updateStatus = R.string.update_error
                        }
                        connected = false
                        RelayClient.cancelSocket(socket)
                        socket = null
                        socketLive = false
                        publish()
                    }
                }
            }
        }, 250, TimeUnit.MILLISECONDS).also { task = it }
        publish()
    }

    /**
     * The generation bump makes history results already posted return early; the client's history
     * reads and the queued futures are cancelled too.
     */
    private fun cancelHistory() {
        historyQueued = false
        historyGeneration += 1L
        client?.cancelHistoryReads()
        historyPending?.cancel(false)
        historyTimelinePending?.cancel(false)
        historyPending = null
        historyTimelinePending = null
    }

    /**
     * Loads the compact report and, in day mode, the paged timeline for the current history key;
     * it runs only on the history page.
     */
    private fun refreshHistory() {
        if (!foreground || !permission || page != R.id.history) return
        val currentDay = LocalDate.now()
        // After midnight the default week moves to end on the new day; a week the user picked is
        // left alone.
        if (currentDay != historyToday) {
            if (historyDay == null && historyStart == historyToday.minusDays(6)) {
                cancelHistory()
                historyStart = currentDay.minusDays(6)
            }
            historyToday = currentDay
        }
        val relay = client ?: return
        val viewEpoch = epoch
        val viewGeneration = historyGeneration
        val key = historyKey()
        val pageCount = historyPages
        // While a report is loading, one rerun is queued instead of a second request.
        if (historyPending != null) historyQueued = true
        if (historyPending == null) historyPending = historyIO.schedule({
            var report: JSONObject? = null
            var failed = false
            var legacyHistory = false
            try {
                report = relay.read("/v1/admin/usage-history?$key&view=compact")
                // A report whose usage_basis is not "active" counts as failed and flags that the
                // relay needs an update.
                legacyHistory = report.optString("usage_basis") != "active"
                failed = legacyHistory
            } catch (_: Exception) {
                failed = true
            }
            main.post {
                if (viewEpoch != epoch || viewGeneration != historyGeneration) return@post
                // pending is cleared before the key check, so a later refresh can start even when
                // this result is thrown away.
                historyPending = null
                if (page != R.id.history || key != historyKey()) return@post
                historyError = failed
                historyNeedsUpdate = legacyHistory
                if (!failed) {
                    historyData = report
                    historyLoadedKey = key
                    // When 8 reports are cached, the oldest is evicted first.
                    if (historyReports.size >= 8) historyReports.remove(historyReports.keys.first())
                    report?.let { historyReports[key] = it }
                }
                manualRefreshing = false
                publish()
                if (historyQueued) {
                    historyQueued = false
                    refreshHistory()
                }
            }
        }, 100, TimeUnit.MILLISECONDS)
        // Only one timeline load runs at a time; it reads as many pages as historyPages held when
        // the call began.
        if (historyDay != null && historyTimelinePending == null) {
            historyTimelinePending = historyIO.submit {
                var timeline: JSONObject? = null
                var failed = false
                try {
                    timeline = readPages(
                        relay, "/v1/admin/usage-history/timeline?$key", pageCount
                    )
                } catch (_: Exception) {
                    failed = true
                }
                main.post {
                    if (viewEpoch != epoch || viewGeneration != historyGeneration) return@post
                    historyTimelinePending = null
                    if (page != R.id.history || key != historyKey()) return@post
                    historyTimelineError = failed
                    if (!failed) {
                        historyTimeline = timeline
                        historyTimelineLoadedKey = key
                    }
                    publish()
                    // If historyMore ran meanwhile, reload with the larger page count.
                    if (pageCount != historyPages) refreshHistory()
                }
            }
        }
    }

    private fun openSocket(relay: RelayClient, generation: Long) {
        socket = relay.watch(SocketListener(this, generation, relay))
    }

    /**
     * Leaving the page cancels history reads; selectPerson(null) then clears person state and
     * refreshes.
     */
    fun changePage(nextPage: Int) {
        entityRoutes.clear()
        deviceDetails = null
        if (nextPage != page) cancelHistory()
        manualRefreshing = false
        page = nextPage
        selectPerson(null)
    }

    /**
     * The device filter is reset only when the person actually changes.
     */
    fun selectPerson(nextPerson: String?) {
        requestFreshScroll()
        manualRefreshing = false
        activityGeneration++
        if (person != nextPerson) {
            activityDevice = ""
        }
        person = nextPerson
        activity = null
        timeline = null
        searches = null
        searchPages = 1
        searchError = false
        timelinePages = 1
        publish()
        refresh()
    }

    /**
     * Reopens after the current backoff and doubles the next delay; the reopen happens only if the
     * session is the same, the app is in the foreground and no socket exists.
     */
    internal fun reconnectSocket(relay: RelayClient, generation: Long) {
        val delayMilliseconds = socketRetry
        socketRetry = min(60_000L, delayMilliseconds * 2)
        main.postDelayed({
            if (foreground && generation == epoch && socket == null) openSocket(relay, generation)
        }, delayMilliseconds)
    }

    /**
     * The body copies fields and adds operation, target and a 32-character hex operation_id made
     * from a UUID without dashes.
     */
    fun write(
        operation: String,
        target: String,
        fields: JSONObject = JSONObject(),
        done: (Boolean) -> Unit = {}
    ) {
        // When writing is not allowed, done(false) is called; with no client the call returns
        // without calling done.
        if (!canWrite) return done(false)
        val relay = client ?: return
        val generation = epoch
        val body = JSONObject(fields.toString())
            .put("operation", operation)
            .put("target", target)
            .put("operation_id", UUID.randomUUID().toString().replace("-", ""))
        busy = true
        message = null
        publish()
        io.execute {
            val error = try {
                relay.write(body)
                null
            } catch (_: RelayRejected) {
                R.string.write_rejected
            } catch (_: Exception) {
                R.string.write_error
            }
            main.post {
                busy = false
                error?.let { message = it }
                // For a session that ended, the error message is kept and the follow-up refresh is
                // skipped.
                if (generation != epoch) {
                    publish()
                    return@post
                }
                // connected is false until the follow-up read lands, which keeps canWrite false,
                // and any pending read is cancelled because it may predate the write.
                connected = false
                message = error
                pending?.cancel(false)
                pending = null
                publish()
                refresh()
                done(error == null)
            }
        }
    }

    /**
     * Missing setup or permission shows a status message; otherwise the check starts and the
     * method returns without publishing.
     */
    fun requestUpdateCheck() {
        if (!foreground || updateBusy) return
        when {
            !hasSetup -> updateStatus = R.string.family_needs_connection
            !permission -> updateStatus = R.string.permission_denied
            else -> {
                updateStatus = null
                Updates.controller.checkNow()
                return
            }
        }
        publish()
    }

    fun checkUpdate() = Updates.controller.configure()

    /**
     * Without install permission it asks for it first; otherwise it clears update state and
     * installs the ready update.
     */
    fun requestUpdate(installAllowed: Boolean) {
        if (!foreground || busy || updateBusy || update == null) return
        if (!installAllowed) return requestInstallerPermission()
        updateAction = UpdateAction.IDLE
        updateStatus = null
        Updates.controller.installNow()
    }

    /**
     * The install resumes only if this model was waiting for permission; a denial shows the
     * permission message.
     */
    fun finishInstallPermission(allowed: Boolean) {
        val installPending = updateAction == UpdateAction.PERMISSION
        updateAction = UpdateAction.IDLE
        if (allowed && installPending) requestUpdate(true)
        else if (!allowed) updateStatus = R.string.install_permission_needed
        publish()
    }

    fun requestInstallerPermission() {
        updateAction = UpdateAction.PERMISSION
        updateStatus = R.string.install_permission_needed
        publish()
    }
    fun takeInstaller(): File? = readyUpdate

    fun updateLaunchFailed() {
        updateAction = UpdateAction.IDLE
        updateStatus = R.string.update_error
        publish()
    }


    /**
     * Only resets the update state the way a failed launch does.
     */
    fun discardDownload() = updateLaunchFailed()

    /**
     * A cache hit is answered at once; otherwise the icon is fetched on an icons thread and cached
     * only for the same session in the foreground.
     */
    fun loadIcon(hash: String, done: (ByteArray?) -> Unit) {
        iconCache.get(hash)?.let { return done(it) }
        val relay = client ?: return
        val generation = epoch
        icons.execute {
            // Skip the fetch if the session ended while the task was queued.
            if (generation != epoch || !foreground) return@execute
            val icon = try {
                relay.icon(hash)
            } catch (_: Exception) {
                null
            }
            main.post {
                if (generation == epoch && foreground) {
                    icon?.let { iconCache.put(hash, it) }
                    done(icon)
                }
            }
        }
    }

    /**
     * Unobserves first so no publish follows, then stops the session and shuts down all executors.
     */
    override fun onCleared() {
        Updates.controller.unobserve(updateObserver)
        stop()
        ParentUpdates.interactionPending = false
        diagnosticRetry.close()
        io.shutdownNow()
        historyIO.shutdownNow()
        icons.shutdownNow()
    }

    enum class UpdateAction { IDLE, PERMISSION, WAITING_CONNECTION, DOWNLOADING, READY }

    /**
     * A snapshot of one screen (page, person, device details, history scope and scroll) kept for
     * back navigation.
     */
    data class EntityRoute(
        val page: Int,
        val person: String?,
        val device: String?,
        val start: LocalDate,
        val day: String?,
        val member: String,
        val historyDevice: String,
        val scrollY: Int
    )

    /**
     * Incrementing the serial tells observers to reset scroll to the top.
     */
    private fun requestFreshScroll() {
        scrollResetSerial += 1L
    }

    /**
     * Device details take priority, then the person, then the history scope, then the page id; for
     * example device "d1" gives "device:d1".
     */
    fun currentScreenKey() = deviceDetails?.let { "device:$it" }
        ?: person?.let { "person:$it" }
        ?: if (page == R.id.history) "history:${historyKey()}" else page.toString()

    private fun entityRoute() = EntityRoute(
        page,
        person,
        deviceDetails,
        historyStart,
        historyDay,
        historyMember,
        historyDevice,
        scroll[currentScreenKey()] ?: 0
    )

    /**
     * The oldest route is dropped once the stack exceeds 64.
     */
    private fun pushEntityRoute() {
        entityRoutes += entityRoute()
        if (entityRoutes.size > 64) entityRoutes.removeAt(0)
    }

    /**
     * True when the user exists in the snapshot and is not hidden, and either is a family member
     * or has a managed account that passes visibleAccount.
     */
    fun memberAvailable(id: String) = snapshot
        ?.optJSONObject("state")
        ?.optJSONObject("users")
        ?.optJSONObject(id)
        ?.takeIf { !it.optBoolean("hidden") }
        ?.let { user ->
            user.optBoolean("family_member") ||
                snapshot?.optJSONObject("state")?.optJSONObject("accounts")
                    ?.keys()?.asSequence()?.mapNotNull { key ->
                        snapshot?.optJSONObject("state")
                            ?.optJSONObject("accounts")?.optJSONObject(key)
                    }
                    ?.any {
                        it.optString("user_id") == id &&
                            it.optBoolean("managed") &&
                            FamilyPresentation.visibleAccount(
                                it.optBoolean("hidden"),
                                it.optBoolean("admin"),
                                it.optBoolean("disabled"),
                                it.optBoolean("system"),
                                it.optBoolean("managed"))
                    } == true
        } == true

    /**
     * True only for a non-empty id present in the snapshot's devices.
     */
    fun deviceAvailable(id: String) = id.isNotEmpty() && snapshot?.optJSONObject("state")
        ?.optJSONObject("devices")?.has(id) == true

    /**
     * Opens the member's history for one day: the given day, the current history day when already
     * on history, or today.
     */
    fun navigateMember(id: String, day: String? = null) {
        if (!memberAvailable(id)) return
        val selectedDay = day ?: if (page == R.id.history && deviceDetails == null) historyDay
            else LocalDate.now().toString()
        // If that exact view is already shown, only scroll is reset.
        if (page == R.id.history && deviceDetails == null && historyMember == id &&
                historyDevice.isEmpty() && historyDay == selectedDay) {
            requestFreshScroll()
            return publish()
        }
        pushEntityRoute()
        page = R.id.history
        person = null
        deviceDetails = null
        historyScope(day = selectedDay, member = id, device = "")
        publish()
        refresh()
    }

    fun navigateDevice(id: String) {
        if (!deviceAvailable(id)) return
        if (deviceDetails != id) {
            pushEntityRoute()
            deviceDetails = id
            person = null
        }
        requestFreshScroll()
        publish()
    }

    /**
     * Shows a device's usage with the period of the most recent history route without device
     * details, or today's day view when there is none.
     */
    fun navigateDeviceUsage(id: String) {
        if (!deviceAvailable(id)) return
        val existing = entityRoutes.lastOrNull {
            it.page == R.id.history && it.device == null
        }
        pushEntityRoute()
        page = R.id.history
        deviceDetails = null
        person = null
        historyScope(
            existing?.start ?: LocalDate.now().minusDays(6),
            if (existing != null) existing.day else LocalDate.now().toString(),
            "",
            id
        )
        publish()
        refresh()
    }

    /**
     * Restores the last route without the scroll reset, so the saved scroll position assigned
     * afterwards applies to the restored screen's key.
     */
    fun navigateEntityBack(): Boolean {
        if (entityRoutes.isEmpty()) return false
        val route = entityRoutes.removeAt(entityRoutes.lastIndex)
        page = route.page
        person = route.person
        deviceDetails = route.device
        historyScope(route.start, route.day, route.member, route.historyDevice, false)
        scroll[currentScreenKey()] = route.scrollY
        publish()
        refresh()
        return true
    }
}
