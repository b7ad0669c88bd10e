/*
 * Keeps the running app updated by fetching artifact metadata from a source the host opens,
 * downloading and verifying the package into no-backup storage, and installing it through a
 * PackageInstaller session, either when the user asks or from WorkManager work once idle,
 * unmetered Wi-Fi and enablement conditions hold. Every check, download, install and installer
 * callback runs on one single-thread executor, wrapped by operation(), which loads per-identity
 * state through setup() and turns exceptions into failure(). Progress is saved in
 * SharedPreferences so reconcile() can recover an outstanding session after a restart. Deadlines
 * are saved under both the wall clock and elapsed realtime, tagged with the boot count. Each
 * mark() reports the stage to the host and notifies listeners on the main thread.
 */
package family.mcd.updates

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Constructing an instance registers activity-lifecycle, screen-state and default-network
 * callbacks and then calls configure(), so observation starts immediately.
 */
class UpdateController(private val app: Application, private val host: UpdateHost) {
    /**
     * Holds all persisted state. synchronized(prefs) guards the read-modify-write of the identity,
     * enabled and idle fields.
     */
    private val prefs = app.getSharedPreferences("automatic_updates", Context.MODE_PRIVATE)
    /**
     * One worker thread, so two tasks never run at once. It owns available, source and the session
     * keys, while other threads only read the volatile fields.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write lets observe and unobserve run from any thread while publish iterates on the
     * main thread. Adding the same lambda twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    /**
     * While a manual install is queued or its confirmation was just resent, further installNow
     * calls return at once.
     */
    private val manualQueued = AtomicBoolean()
    /**
     * Coalesces repeated checkNow taps into one queued forced check.
     */
    private val checkQueued = AtomicBoolean()
    /**
     * Token of the worker inside runWorker, so cancelWorker only aborts the transfer that worker
     * started.
     */
    @Volatile private var workerToken: String? = null
    /**
     * True only inside operation(true). Foreground or network events abort automatic transfers
     * this way, but never manual ones.
     */
    @Volatile private var automaticOperation = false
    /**
     * The transfer currently open. Other threads close it through cancelTransfer to abort a
     * metadata or download call.
     */
    @Volatile private var source: UpdateSource? = null
    /**
     * Count of resumed activities. Zero is one of the conditions for being idle.
     */
    @Volatile private var resumed = 0
    /**
     * Launches the confirmation activity while the installer waits on the user. installNow resends
     * it instead of starting another attempt.
     */
    @Volatile private var confirmation: PendingIntent? = null
    @Volatile var available: UpdateArtifact? = null
        private set
    /**
     * Drives statusText and is persisted by mark(), so a restart shows the last stage.
     */
    @Volatile var stage = "unchecked"
        private set
    @Volatile var checkedAt = 0L
        private set
    @Volatile var working = false
        private set
    private val work get() = WorkManager.getInstance(app)
    /**
     * Re-created on each access if missing. check throws IllegalStateException when the directory
     * cannot be made.
     */
    private val directory get() = File(app.noBackupFilesDir, "updates").also {
        check(it.isDirectory || it.mkdirs())
    }
    /**
     * Non-null only when a known artifact has a file named by its hash. The file's presence alone
     * is checked here, not its contents.
     */
    val readyFile get() = available?.let { File(directory, "${it.sha256}.apk") }?.takeIf { it.isFile }
    /**
     * Falls back to "0.0.0" when the package has no versionName.
     */
    val installedVersion: String
        get() = @Suppress("DEPRECATION") app.packageManager
            .getPackageInfo(app.packageName, 0).versionName ?: "0.0.0"
    /**
     * An unrecognised stage reads as never checked. "available" and "ready" fall back to "Up to
     * date" once the artifact has been cleared.
     */
    val statusText: String
        get() = when (stage) {
        "checking" -> "Checking for updates…"
        "local_network" -> "Local network permission is required to check for updates."
        "downloading" -> "Downloading update…"
        "available", "ready" -> available?.let { "Version ${it.version} available" } ?: "Up to date"
        "failed" -> "Update failed; a retry is scheduled."
        "rejected" -> "Update failed verification. Waiting for a different release."
        "cancelled" -> "Update cancelled. Tap Update now to retry."
        "inactive" -> if (host.agent) {
            "Waiting until the phone is locked or its screen is off."
        } else {
            "Waiting until this app is inactive."
        }
        "checkpoint" -> if (host.agent) {
            "Waiting for usage data to be saved safely."
        } else {
            "Finish or close the current edit before updating."
        }
        "installing" -> "Installing update…"
        "constraints" -> "Update ready; waiting for a safe installation window."
        "confirmation" -> "Android needs confirmation. Tap Update now to continue."
        "permission" -> "Allow updates from this app to enable installation."
        "wifi" -> "Waiting for unmetered Wi-Fi."
        "updated" -> "Update installed"
        "checked" -> "Up to date"
        else -> "Updates have not been checked"
    }
    /**
     * Automatic installs default to on until setEnabled(false) is saved.
     */
    val enabled get() = prefs.getBoolean("enabled", true)
    fun observe(listener: () -> Unit) { listeners.add(listener) }
    fun unobserve(listener: () -> Unit) { listeners.remove(listener) }
    /**
     * Posting keeps every listener on the main thread, whichever thread called mark().
     */
    private fun publish() { main.post { listeners.forEach { it() } } }
    /**
     * -1 when the setting is unavailable. It is stored next to elapsedRealtime values because
     * elapsedRealtime restarts from zero at each boot.
     */
    private fun boot() = @Suppress("DEPRECATION")
        Settings.Global.getInt(app.contentResolver, Settings.Global.BOOT_COUNT, -1)
    /**
     * Interactive means the screen is on and the device is unlocked. In agent mode idleness
     * requires this to be false.
     */
    private fun interactive(): Boolean {
        val power = app.getSystemService(PowerManager::class.java)
        val keyguard = app.getSystemService(KeyguardManager::class.java)
        return power.isInteractive && !keyguard.isDeviceLocked
    }
    init {
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // A resume ends the idle period. idleChanged then writes -1 as the idle start.
                resumed++
                idleChanged()
                // The user coming back aborts a background download but leaves a manual one
                // running.
                if (automaticOperation) cancelTransfer()
            }
            override fun onActivityPaused(activity: Activity) {
                // coerceAtLeast(0) absorbs a pause with no counted resume, such as an activity
                // already resumed before this controller registered.
                resumed = (resumed - 1).coerceAtLeast(0)
                idleChanged()
            }
            override fun onActivityCreated(activity: Activity, state: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
        // Screen on, off and unlock change interactive(), so the idle record is refreshed on each
        // of them.
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) = idleChanged()
        }, IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
        app.getSystemService(ConnectivityManager::class.java)
            .registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                // A new default network prompts an immediate attempt. KEEP leaves any attempt
                // already queued in place.
                override fun onAvailable(network: Network) = scheduleAttempt(0)
                override fun onCapabilitiesChanged(
                    network: Network,
                    capabilities: NetworkCapabilities
                ) {
                    // Once the network is no longer unmetered Wi-Fi, an automatic transfer is cut
                    // off.
                    if (automaticOperation && !wifi()) cancelTransfer()
                }
                override fun onLost(network: Network) {
                    if (automaticOperation) cancelTransfer()
                }
            })
        // Only clears cacheDir/updates. Verified files live under noBackupFilesDir and are kept.
        File(app.cacheDir, "updates").listFiles()?.forEach { it.delete() }
        // Records the initial idle state before configure() schedules any work.
        idleChanged()
        configure()
    }
    // Records when the app became idle, keeping the earlier start if it is from the same boot.
    private fun idleChanged() {
        val elapsed = SystemClock.elapsedRealtime()
        // Idle means no resumed activity, and in agent mode the screen must also be off or the
        // device locked.
        val idle = resumed == 0 && (!host.agent || !interactive())
        synchronized(prefs) {
            val sameBoot = prefs.getInt("idle_boot", -2) == boot()
            val started = prefs.getLong("idle_since", -1L)
            // Example: idle began at elapsed 100000 in this boot and a screen event arrives at
            // 400000 while still idle. The stored 100000 is kept, so idle time keeps accumulating.
            // After a reboot, or if the stored start exceeds the current elapsed time, the start
            // resets to now.
            prefs.edit().putInt("idle_boot", boot()).putLong("idle_since", when {
                !idle -> -1L
                sameBoot && started in 0..elapsed -> started
                else -> elapsed
            }).commit()
        }
        // Asks for an attempt five minutes later. If an attempt is already enqueued, KEEP drops
        // this one.
        if (idle) scheduleAttempt(5L * 60_000L)
    }
    /**
     * An idle record from an earlier boot counts as not inactive. Otherwise UpdatePolicy decides
     * from now, the idle start, foreground state, agent mode and interactivity.
     */
    private fun inactive(): Boolean = prefs.getInt("idle_boot", -2) == boot() &&
        UpdatePolicy.inactive(SystemClock.elapsedRealtime(), prefs.getLong("idle_since", -1L),
            resumed > 0, host.agent, interactive())
    /**
     * Requires both a Wi-Fi transport and the not-metered capability. With no active network it
     * returns false.
     */
    private fun wifi(): Boolean {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
            ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }
    /**
     * Below SDK 37 no check is made. From 37 on, the named runtime permission must be granted
     * before any metadata or download request.
     */
    private fun networkPermission(): Boolean =
        Build.VERSION.SDK_INT < 37 || app.checkSelfPermission(
            "android.permission.ACCESS_LOCAL_NETWORK") == PackageManager.PERMISSION_GRANTED
    /**
     * Shared by periodic and one-time requests. WorkManager holds the work until the network is
     * unmetered and storage is not low.
     */
    private fun constraints(): Constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.UNMETERED)
        .setRequiresStorageNotLow(true).build()
    /**
     * A failed or retrying worker backs off exponentially from 15 minutes.
     */
    private fun request(delay: Long) = OneTimeWorkRequestBuilder<AutomaticUpdateWorker>()
        .setInitialDelay(delay, TimeUnit.MILLISECONDS)
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15L, TimeUnit.MINUTES)
        .setConstraints(constraints()).build()
    /**
     * Without a host identity nothing is scheduled. The unique name with KEEP makes repeated
     * triggers collapse into one pending attempt.
     */
    private fun scheduleAttempt(delay: Long) {
        host.identity() ?: return
        work.enqueueUniqueWork(ACTION_WORK, ExistingWorkPolicy.KEEP, request(delay))
    }
    /**
     * Cancels a transfer on the calling thread first when the stored identity differs, because the
     * executor may be busy with that very transfer. The rest runs once the executor is free.
     */
    fun configure() {
        if (prefs.getString("identity", "") != host.identity().orEmpty()) cancelTransfer()
        executor.execute {
            val signed = setup() ?: return@execute
            if (signed.isNotEmpty())
                // UPDATE replaces the parameters of an existing six-hour schedule instead of
                // enqueueing a second one.
                work.enqueueUniquePeriodicWork(PERIODIC_WORK,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    PeriodicWorkRequestBuilder<AutomaticUpdateWorker>(6, TimeUnit.HOURS)
                        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15L, TimeUnit.MINUTES)
                        .setConstraints(constraints()).build())
            reconcile()
            publish()
            scheduleAttempt(0)
        }
    }
    /**
     * The enabled flag is committed synchronously, and check throws if the write fails.
     */
    fun setEnabled(value: Boolean) {
        synchronized(prefs) {
            check(prefs.edit().putBoolean("enabled", value).commit())
        }
        if (!value && automaticOperation) cancelTransfer()
        executor.execute {
            // On disable, a session is abandoned only if it was started automatically and not yet
            // committed. Sessions the user started, or already handed to the installer, are left
            // alone.
            if (!value && !prefs.getBoolean("session_manual", false) &&
                !prefs.getBoolean("session_committed", false)) abandonSession()
            if (value) scheduleAttempt(0)
            publish()
        }
    }
    /**
     * Closing from any thread is how a transfer is stopped. The running task then unwinds through
     * operation(), which also closes and clears source.
     */
    fun cancelTransfer() { source?.close() }
    /**
     * Returns the current identity, or null when no work may proceed. On an identity change it
     * first abandons the old session and returns null if that fails. It then wipes every
     * preference except enabled, deletes downloaded files and resets in-memory state. An empty
     * identity cancels all three unique works.
     */
    private fun setup(): String? {
        val signed = host.identity().orEmpty()
        val sameAccount = prefs.getString("identity", "") == signed
        if (!sameAccount) {
            if (!abandonSession()) return null
            synchronized(prefs) {
                val enabled = enabled
                check(prefs.edit()
                    .clear()
                    .putBoolean("enabled", enabled)
                    .putString("identity", signed).commit())
            }
            directory.listFiles()?.forEach { it.delete() }
            app.getSystemService(NotificationManager::class.java).cancel(NOTICE)
            confirmation = null
            available = null
            checkedAt = 0
            stage = "unchecked"
            idleChanged()
        }
        if (signed.isEmpty()) {
            work.cancelUniqueWork(PERIODIC_WORK)
            work.cancelUniqueWork(ACTION_WORK)
            work.cancelUniqueWork(RETRY_WORK)
            return null
        }
        // A missing or unparsable stored artifact leaves available null instead of failing setup.
        available = runCatching {
            UpdateArtifact.decode(JSONObject(prefs.getString("artifact", "")!!))
        }.getOrNull()
        checkedAt = prefs.getLong("checked_at", 0L)
        stage = prefs.getString("stage", "unchecked")!!
        return signed
    }
    /**
     * Compared after each long step, so a mid-operation identity change stops the work before it
     * touches the next step.
     */
    private fun current(signed: String) = host.identity() == signed
    /**
     * Builds a report with the trigger, target version and hash, and an error code truncated to 64
     * characters. If started_at is missing the current time is used. Exceptions thrown by
     * host.report are swallowed, so reporting cannot fail an update.
     */
    private fun mark(value: String, error: String? = null) {
        stage = value
        prefs.edit().putString("stage", value).commit()
        val body = JSONObject()
            .put("started_at", prefs.getString("started_at", Instant.now().toString()))
            .put("trigger", if (automaticOperation) "automatic" else "manual")
            .put("outcome", value).put("stage", value)
        available?.let {
            body.put("target", JSONObject().put("version", it.version)
                .put("sha256", it.sha256))
        }
        if (error != null) body.put("error_code", error.take(64))
        runCatching { host.report(body) }
        publish()
    }
    /**
     * Null when no session id is stored or when the installer no longer has that session.
     */
    private fun activeSession(): PackageInstaller.SessionInfo? =
        prefs.getInt("session_id", -1).takeIf { it >= 0 }?.let {
            app.packageManager.packageInstaller.getSessionInfo(it)
        }
    /**
     * Returns false only when abandoning throws and the session still exists. In that case the
     * stored keys stay, so a later call can retry. With no stored session it just clears the keys
     * and returns true.
     */
    private fun abandonSession(): Boolean {
        val identifier = prefs.getInt("session_id", -1)
        if (identifier >= 0) {
            val result = runCatching {
                app.packageManager.packageInstaller.abandonSession(identifier)
            }
            if (result.isFailure && activeSession() != null) return false
        }
        prefs.edit().remove("session_id").remove("session_nonce")
            .remove("session_manual").remove("session_committed").commit()
        confirmation = null
        return true
    }
    /**
     * Runs in three passes. First, if UpdateSessionPolicy reports the target as installed, all
     * update state is cleared and the host is told. Otherwise a second consultation with full
     * session details may rebuild a stale session. Finally any other sessions of this app are
     * abandoned.
     */
    private fun reconcile() {
        val target = available?.version
        when (UpdateSessionPolicy.recover(
            target, installedVersion, prefs.getInt("session_id", -1) >= 0, activeSession() != null
        )) {
            UpdateSessionPolicy.Recovery.INSTALLED -> {
                abandonSession()
                available = null
                prefs.edit().remove("artifact").remove("blocked_hash").remove("retry_wall")
                    .remove("retry_elapsed").commit()
                directory.listFiles()?.forEach { it.delete() }
                app.getSystemService(NotificationManager::class.java).cancel(NOTICE)
                mark("updated")
                host.recovered()
                return
            }
            else -> Unit
        }
        val sessionId = prefs.getInt("session_id", -1)
        val session = activeSession()
        // Adds whether the session is sealed or active, whether the two-hour session_wait deadline
        // has passed, and whether the user is being asked to confirm.
        when (UpdateSessionPolicy.recover(
            target, installedVersion, sessionId >= 0, session != null, session?.isSealed ?: false,
            session?.isActive ?: false, due("session_wait"), stage == "confirmation"
        )) {
            UpdateSessionPolicy.Recovery.REBUILD -> if (abandonSession()) {
                // After a rebuild, a known target shows as ready to install again, and without one
                // the stage returns to unchecked.
                mark(if (target == null) "unchecked" else "ready")
            }
            else -> Unit
        }
        // Stray sessions from earlier runs are abandoned one by one. Errors are ignored so one bad
        // session cannot block the others.
        app.packageManager.packageInstaller.mySessions
            .filter { it.sessionId != prefs.getInt("session_id", -1) }
            .forEach { runCatching { app.packageManager.packageInstaller.abandonSession(it.sessionId) } }
    }
    /**
     * Missing keys read as 0 and boot -2, which UpdatePolicy.due receives unchanged.
     */
    private fun due(prefix: String): Boolean = UpdatePolicy.due(System.currentTimeMillis(),
        SystemClock.elapsedRealtime(), boot(), prefs.getLong("${prefix}_wall", 0L),
        prefs.getLong("${prefix}_elapsed", 0L), prefs.getInt("${prefix}_boot", -2))
    /**
     * Stores one deadline in both clocks plus the boot count. Example: a six-hour delay at wall W
     * and elapsed E stores W+21600000 and E+21600000 with the current boot.
     */
    private fun deadline(prefix: String, delay: Long) {
        prefs.edit()
            .putLong("${prefix}_wall", System.currentTimeMillis() + delay)
            .putLong("${prefix}_elapsed", SystemClock.elapsedRealtime() + delay)
            .putInt("${prefix}_boot", boot()).commit()
    }
    /**
     * Returns whether the worker should retry. After an identity change it returns false and
     * records nothing. UpdateRejected and IllegalArgumentException block the current hash without
     * retrying. Any other exception counts as a transient failure.
     */
    private fun failure(error: Exception, signed: String): Boolean {
        if (!current(signed)) return false
        if (error is UpdateRejected || error is IllegalArgumentException) {
            prefs.edit().putString("blocked_hash", available?.sha256)
                .putString("blocked_stage", "rejected").commit()
            mark("rejected", "artifact_rejected")
            return false
        }
        val failures = prefs.getInt("failures", 0) + 1
        // The stored count is capped at 6 but the next delay uses count+1. Example: stored 6 gives
        // retryDelay(7), and 6 is stored again.
        prefs.edit().putInt("failures", failures.coerceAtMost(6)).commit()
        deadline("retry", UpdatePolicy.retryDelay(failures))
        prefs.edit().putString("error_class", error.javaClass.name).commit()
        mark("failed", error.javaClass.simpleName.take(64))
        return true
    }
    /**
     * Returns false only when the local-network permission is missing or the identity changed
     * during the fetch. A skipped check returns true. An existing session or an undue, unforced
     * check skips the network entirely.
     */
    private fun check(signed: String, force: Boolean): Boolean {
        if (activeSession() != null) return true
        if (!force && !due("check")) return true
        if (!networkPermission()) {
            mark("local_network")
            return false
        }
        mark("checking")
        host.open().use { nextSource ->
            source = nextSource
            val artifact = nextSource.metadata()
            if (!current(signed)) return false
            // A different hash means a new release, so old files and the block, failure and retry
            // state are dropped. This does not happen if a session appeared in the meantime.
            if (available?.sha256 != artifact.sha256) {
                if (activeSession() != null) return true
                directory.listFiles()?.forEach { it.delete() }
                prefs.edit().remove("blocked_hash").remove("failures")
                    .remove("retry_wall").remove("retry_elapsed").commit()
            }
            // Keeps the artifact only if it is newer than the installed version. A null artifact
            // removes the stored key, and the stage becomes "checked".
            available = artifact.takeIf { UpdatePolicy.newer(it.version, installedVersion) }
            checkedAt = System.currentTimeMillis()
            check(prefs.edit().putLong("checked_at", checkedAt)
                .putString("artifact", available?.json()?.toString())
                .commit()) { "Cannot retain artifact metadata" }
            // The next unforced check becomes due in six hours (21600000 ms).
            deadline("check", 6L * 60L * 60L * 1000L)
            // A hash rejected before keeps its saved stage instead of being offered again as
            // available.
            if (available?.sha256 == prefs.getString("blocked_hash", "")) {
                mark(prefs.getString("blocked_stage", "rejected")!!)
            } else {
                mark(if (available == null) "checked" else "available")
            }
            source = null
            return true
        }
    }
    /**
     * Blocks the caller until the executor finishes, so it must not be called from the executor
     * thread. The result comes from the final stage: true unless it ended failed, rejected or
     * awaiting local-network permission.
     */
    fun checkBlocking(force: Boolean): Boolean =
        executor.submit<Boolean> {
            operation(false) { check(it, force); false }
            stage !in setOf("failed", "rejected", "local_network")
        }.get()
    fun checkNow() {
        if (!checkQueued.compareAndSet(false, true)) return
        executor.execute {
            try {
                // The lambda's false keeps operation's result meaningless here. Only the stage
                // changes matter.
                operation(false) { check(it, true); false }
            } finally {
                checkQueued.set(false)
            }
        }
    }
    /**
     * Re-evaluates after the user may have changed the install-unknown-apps setting.
     */
    fun permissionMessage() {
        executor.execute {
            mark(if (app.packageManager.canRequestPackageInstalls()) "available" else "permission")
        }
    }
    /**
     * Ignores hints unless the hash is 64 lowercase hex characters and the version parses as
     * newer. A parse exception counts as not newer.
     */
    fun hinted(version: String, hash: String) {
        if (!hash.matches(Regex("[a-f0-9]{64}"))) return
        if (runCatching { UpdatePolicy.newer(version, installedVersion) }.getOrNull() != true) return
        executor.execute {
            // A hash already acted on, or a retry deadline still pending, stops the hint.
            if (prefs.getString("hint_done", "") == hash || !due("retry")) return@execute
            operation(true) {
                // Fetches only on Wi-Fi. The hint is marked done only when the forced check
                // succeeded, so an unfinished hint can be tried again.
                if (wifi() && check(it, true)) prefs.edit().putString("hint_done", hash).commit()
                false
            }
            // Hands installation to the worker, which applies the idle and enablement gates.
            scheduleAttempt(0)
        }
    }
    fun installNow() {
        if (!manualQueued.compareAndSet(false, true)) return
        // With confirmation pending, it resends the intent and releases the guard a second later.
        // Taps within that second are ignored.
        confirmation?.let {
            main.post {
                runCatching { it.send() }
                main.postDelayed({ manualQueued.set(false) }, 1_000L)
            }
            return
        }
        executor.execute {
            try {
                operation(false) { signed ->
                    activeSession()?.let {
                        // An active session means the installer is still working, so only the
                        // listeners are refreshed.
                        if (it.isActive) {
                            publish()
                            return@operation false
                        }
                        if (!abandonSession()) return@operation false
                    }
                    // A manual request clears the block and retry wait, so the user can retry an
                    // artifact that was rejected or cancelled earlier.
                    prefs.edit().remove("blocked_hash").remove("retry_wall")
                        .remove("retry_elapsed").commit()
                    if (available == null && !check(signed, true)) return@operation false
                    install(signed, true)
                }
            } finally {
                manualQueued.set(false)
            }
        }
    }
    /**
     * Downloads and verifies the known artifact without installing it.
     */
    internal fun stageForTest() {
        executor.execute {
            operation(false) { signed ->
                available?.let { download(signed, it) }
                false
            }
        }
    }
    /**
     * Called from a worker thread and blocks until done. The returned true asks WorkManager to
     * retry. cancelled is consulted only before the task starts, and later cancellation arrives
     * through cancelWorker.
     */
    fun runWorker(token: String, cancelled: () -> Boolean): Boolean =
        executor.submit<Boolean> {
            if (cancelled()) return@submit false
            workerToken = token
            try {
                operation(true) { signed ->
                    reconcile()
                    if (activeSession() != null) return@operation false
                    // Without Wi-Fi nothing is fetched. The worker retries, and the stage says
                    // why.
                    if (!wifi()) {
                        mark("wifi")
                        return@operation true
                    }
                    // A pending retry deadline returns true so WorkManager retries later.
                    if (!due("retry")) return@operation true
                    if (!check(signed, false)) return@operation false
                    // Installs only while enabled, with a known artifact whose hash is not
                    // blocked.
                    if (enabled && available != null && prefs.getString("blocked_hash", "") != available?.sha256) {
                        return@operation install(signed, false)
                    }
                    false
                }
            } finally {
                workerToken = null
            }
        }.get()
    /**
     * Acts only if this token's worker is running an automatic operation.
     */
    fun cancelWorker(token: String) {
        if (workerToken == token && automaticOperation) cancelTransfer()
    }
    fun scheduleRetry() {
        // Falls back to the first retry delay when the stored deadline is past or more than six hours away.
        val delay = if (prefs.getInt("retry_boot", -2) == boot()) {
            prefs.getLong("retry_elapsed", 0L) - SystemClock.elapsedRealtime()
        } else {
            prefs.getLong("retry_wall", 0L) - System.currentTimeMillis()
        }.takeIf { it in 1L..21_600_000L }
            ?: UpdatePolicy.retryDelay(1)
        // REPLACE swaps out any pending retry for this newly computed delay.
        work.enqueueUniqueWork(RETRY_WORK, ExistingWorkPolicy.REPLACE, request(delay))
    }
    /**
     * Returns false without running the task when setup refuses. Otherwise the result comes from
     * the task, or from failure() when it throws.
     */
    private fun operation(automatic: Boolean, task: (String) -> Boolean): Boolean {
        val signed = setup() ?: return false
        automaticOperation = automatic
        working = true
        // Saved before the task so every report from mark() during this operation carries the same
        // started_at.
        prefs.edit().putString("started_at", Instant.now().toString()).commit()
        publish()
        return try {
            try {
                task(signed)
            } catch (error: Exception) {
                failure(error, signed)
            }
        } finally {
            // Closes any source a task left open, including one whose transfer threw.
            source?.close()
            source = null
            working = false
            automaticOperation = false
            publish()
        }
    }
    /**
     * The install permission is required even for manual installs. Automatic installs also need
     * enablement, Wi-Fi and inactivity. When disabled it returns false without changing the stage.
     */
    private fun gate(manual: Boolean): Boolean {
        if (!app.packageManager.canRequestPackageInstalls()) {
            mark("permission")
            return false
        }
        if (!manual && !enabled) return false
        if (!manual && !wifi()) {
            mark("wifi")
            return false
        }
        if (!manual && !inactive()) {
            mark("inactive")
            return false
        }
        return true
    }
    /**
     * Reuses an existing file only if it verifies. Otherwise it streams into a .part file,
     * verifies it, re-checks the identity, syncs and renames it. Cleanup in finally deletes the
     * .part on any failure. The missing-permission IllegalStateException is treated by failure()
     * as retryable.
     */
    private fun download(signed: String, artifact: UpdateArtifact): File {
        val destination = File(directory, "${artifact.sha256}.apk")
        if (destination.isFile && runCatching { artifact.verify(app, destination) }.isSuccess)
            return destination
        destination.delete()
        if (!networkPermission()) throw IllegalStateException("Local network permission required")
        val partial = File(directory, "${artifact.sha256}.part")
        mark("downloading")
        try {
            host.open().use { nextSource ->
                source = nextSource
                nextSource.download(artifact, partial)
            }
            source = null
            artifact.verify(app, partial)
            check(current(signed)) { "Setup changed" }
            // Flushes the data to disk before the rename, so a crash cannot leave a truncated file
            // under the final name.
            RandomAccessFile(partial, "rw").use { it.fd.sync() }
            check(partial.renameTo(destination)) { "Cannot retain verified update" }
            // Deletes every other file in the directory, including older releases.
            directory.listFiles()?.forEach { if (it != destination) it.delete() }
            return destination
        } finally {
            partial.delete()
        }
    }
    /**
     * Returns whether an automatic worker should retry. The gate is re-run after the download,
     * after beforeInstall and after writing the session, because each step takes time and
     * conditions may change. deferred() retries only when the automatic gate stopped on inactivity
     * or Wi-Fi.
     */
    private fun install(signed: String, manual: Boolean): Boolean {
        val artifact = available ?: return false
        fun deferred() = !manual && stage in setOf("inactive", "wifi")
        if (!gate(manual)) return deferred()
        val apk = download(signed, artifact)
        if (!current(signed)) return !manual
        if (!gate(manual)) return deferred()
        // Verified again immediately before copying, since the file may have been reused from an
        // earlier run.
        artifact.verify(app, apk)
        // The host may refuse, and a manual request then returns false without retrying.
        if (!host.beforeInstall()) {
            mark("checkpoint")
            return !manual
        }
        if (!current(signed)) return !manual
        if (!gate(manual)) return deferred()
        val installer = app.packageManager.packageInstaller
        // Installs only this package. From SDK 31, manual installs require user action and
        // automatic ones request none. The system may still ask, and that comes back as
        // STATUS_PENDING_USER_ACTION.
        val parameters = PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(app.packageName)
            if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(
                if (manual) PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                else PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            setSize(artifact.size)
            if (Build.VERSION.SDK_INT >= 33)
                setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE)
        }
        val identifier = installer.createSession(parameters)
        val nonce = UUID.randomUUID().toString()
        try {
            // The session id and random nonce are saved before any bytes are written, so a
            // callback or a restart can match or abandon the session.
            check(prefs.edit().putInt("session_id", identifier)
                .putString("session_nonce", nonce).putBoolean("session_manual", manual)
                .putBoolean("session_committed", false)
                .putLong("session_created", System.currentTimeMillis()).commit())
            // Gives reconcile() a two-hour limit after which a session left open is rebuilt.
            deadline("session_wait", TimeUnit.HOURS.toMillis(2L))
            installer.openSession(identifier).use { sessionSource ->
                sessionSource.openWrite("base.apk", 0L, artifact.size).use { output ->
                    FileInputStream(apk).use { it.copyTo(output) }
                    sessionSource.fsync(output)
                }
                check(current(signed)) { "Setup changed" }
                if (!gate(manual)) {
                    abandonSession()
                    return deferred()
                }
                val intent = Intent(app, UpdateInstallReceiver::class.java)
                    .setAction("${app.packageName}.UPDATE_STATUS")
                    .putExtra("session", identifier).putExtra("nonce", nonce)
                // Using the session id as the request code gives each session its own
                // PendingIntent. FLAG_MUTABLE on 31 and later lets the installer add status
                // extras.
                val send = PendingIntent.getBroadcast(app, identifier, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or
                        (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)).intentSender
                // Recorded before handing off, so setEnabled(false) leaves the committed session
                // alone.
                check(prefs.edit().putBoolean("session_committed", true).commit())
                val installingPackage = if (Build.VERSION.SDK_INT >= 30)
                    runCatching {
                        app.packageManager.getInstallSourceInfo(app.packageName).installingPackageName
                    }.getOrNull()
                else null
                // Automatic installs on SDK 34 and later may wait for the app to leave the top and
                // any call to end, plus device idle in agent mode, for up to one hour. A timeout
                // returns as STATUS_FAILURE_TIMEOUT.
                if (!manual && Build.VERSION.SDK_INT >= 34 &&
                    UpdatePolicy.systemConstraints(Build.VERSION.SDK_INT, installingPackage, app.packageName)) {
                    val constraints = PackageInstaller.InstallConstraints.Builder()
                        .setAppNotTopVisibleRequired().setNotInCallRequired()
                    if (host.agent) constraints.setDeviceIdleRequired()
                    mark("constraints")
                    installer.commitSessionAfterInstallConstraintsAreMet(identifier, send,
                        constraints.build(), TimeUnit.HOURS.toMillis(1L))
                } else {
                    mark("installing")
                    sessionSource.commit(send)
                }
                // Returns false here because the outcome arrives later through installationResult.
                return false
            }
        } catch (error: Exception) {
            abandonSession()
            throw error
        }
    }
    fun matchesCallback(intent: Intent): Boolean = UpdateSessionPolicy.callbackMatches(
        prefs.getInt("session_id", -1), intent.getIntExtra("session", -2),
        prefs.getString("session_nonce", null), intent.getStringExtra("nonce"),
        prefs.getString("identity", null), host.identity())
    /**
     * completed runs whatever the outcome, including for callbacks rejected by matchesCallback.
     */
    fun installationResult(intent: Intent, completed: () -> Unit) {
        executor.execute {
            try {
                if (!matchesCallback(intent)) return@execute
                when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE)) {
                    // reconcile() finds the installed version and clears the update state.
                    PackageInstaller.STATUS_SUCCESS -> reconcile().also { publish() }
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        // Wraps the installer's intent in this app's confirmation activity with
                        // the session and nonce, posts a notification, and opens it directly when
                        // the user started the install and an activity is showing.
                        intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let {
                            mark("confirmation")
                            confirmation = PendingIntent.getActivity(app, NOTICE,
                                Intent(app, UpdateConfirmationActivity::class.java)
                                    .putExtra("confirm", it)
                                    .putExtra("session", prefs.getInt("session_id", -1))
                                    .putExtra("nonce", prefs.getString("session_nonce", "")),
                                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                            notifyConfirmation()
                            if (prefs.getBoolean("session_manual", false) && resumed > 0)
                                main.post { confirmation?.let { runCatching { it.send() } } }
                        }
                    }
                    // These statuses block the hash as rejected until a new release appears or the
                    // user retries with installNow.
                    PackageInstaller.STATUS_FAILURE_INVALID,
                    PackageInstaller.STATUS_FAILURE_CONFLICT,
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> {
                        prefs.edit().putString("blocked_hash", available?.sha256)
                            .putString("blocked_stage", "rejected").commit()
                        abandonSession()
                        mark("rejected", "install_rejected")
                    }
                    // A blocked install is marked as needing permission for this hash.
                    PackageInstaller.STATUS_FAILURE_BLOCKED -> {
                        prefs.edit().putString("blocked_hash", available?.sha256)
                            .putString("blocked_stage", "permission").commit()
                        abandonSession()
                        mark("permission", "install_blocked")
                    }
                    // An aborted install blocks the hash as cancelled, so only a manual retry
                    // restarts it.
                    PackageInstaller.STATUS_FAILURE_ABORTED -> {
                        prefs.edit().putString("blocked_hash", available?.sha256)
                            .putString("blocked_stage", "cancelled").commit()
                        abandonSession()
                        mark("cancelled")
                    }
                    // Treated as not idle long enough, and retried in five minutes.
                    PackageInstaller.STATUS_FAILURE_TIMEOUT -> {
                        abandonSession()
                        mark("inactive")
                        scheduleAttempt(5L * 60_000L)
                    }
                    else -> {
                        abandonSession()
                        failure(IOException(), signed = host.identity().orEmpty())
                        scheduleAttempt(UpdatePolicy.retryDelay(1))
                    }
                }
            } finally {
                completed()
            }
        }
    }
    /**
     * Re-creating the channel each time is harmless because the id stays the same. Nothing is
     * posted when notifications are off or, on SDK 33 and later, when the notification permission
     * is missing.
     */
    private fun notifyConfirmation() {
        val manager = app.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(NotificationChannel("updates",
            "App updates", NotificationManager.IMPORTANCE_DEFAULT))
        if (!manager.areNotificationsEnabled() || (Build.VERSION.SDK_INT >= 33 &&
                app.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED)) return
        manager.notify(NOTICE, NotificationCompat.Builder(app, "updates")
            .setSmallIcon(app.applicationInfo.icon)
            .setContentTitle("MCD update needs confirmation")
            .setContentText("Tap to finish installing ${available?.version.orEmpty()}")
            .setContentIntent(confirmation).setAutoCancel(true).build())
    }
    companion object {
        /**
         * Unique work names, used by the schedule and cancel calls above.
         */
        const val PERIODIC_WORK = "mcd-automatic-update-check"
        const val ACTION_WORK = "mcd-automatic-update-attempt"
        const val RETRY_WORK = "mcd-automatic-update-retry"
        /**
         * Used both as the notification id and as the confirmation PendingIntent request code.
         */
        const val NOTICE = 1071
    }
}
