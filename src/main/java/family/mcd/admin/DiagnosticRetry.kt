package family.mcd.admin

import java.time.Instant
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * The connection retry offered with the diagnostics. Each start, block, cancel and reset begins a
 * new attempt, so a probe that finishes after one of them changes nothing and is not reported.
 */
class DiagnosticRetry {
    enum class State { IDLE, PERMISSION_REQUIRED, CANCELLED, SETUP_REQUIRED, CONNECTING, SUCCEEDED, FAILED }

    @Volatile
    var state = State.IDLE
        private set
    private var changedAt: String? = null
    private var attempt = 0L
    private var running: Future<*>? = null
    /** Cached threads, so a probe stuck on a slow relay never holds up the next one. */
    private val probes: ExecutorService = Executors.newCachedThreadPool()

    @Synchronized
    fun block(state: State) {
        stopProbe()
        change(state)
    }

    /**
     * Runs the probe off the main thread. The state is set before [callback] receives the failure,
     * or null on success.
     */
    @Synchronized
    fun start(probeFactory: () -> Runnable, callback: (Throwable?) -> Unit) {
        stopProbe()
        change(State.CONNECTING)
        val current = attempt
        running = probes.submit {
            val failure = try {
                probeFactory().run()
                null
            } catch (error: Exception) {
                error
            }
            synchronized(this) {
                if (current != attempt) return@submit
                running = null
                change(if (failure == null) State.SUCCEEDED else State.FAILED)
            }
            callback(failure)
        }
    }

    /** Only a running probe is cancelled; a finished result stays in the report. */
    @Synchronized
    fun cancel() {
        if (state != State.CONNECTING) return
        stopProbe()
        change(State.CANCELLED)
    }

    @Synchronized
    fun reset() {
        stopProbe()
        state = State.IDLE
        changedAt = null
    }

    @Synchronized
    fun close() {
        stopProbe()
        probes.shutdownNow()
    }

    /**
     * For example "Diagnostic retry: permission required (2025-01-02T03:04:05Z)". The failure
     * itself is reported with the latest connection failure.
     */
    @Synchronized
    fun report(): String =
        "Diagnostic retry: " + state.name.lowercase().replace('_', ' ') + (changedAt?.let { " ($it)" } ?: "")

    private fun stopProbe() {
        attempt += 1
        running?.cancel(true)
        running = null
    }

    private fun change(next: State) {
        state = next
        changedAt = Instant.now().toString()
    }
}
