/*
 * Tests DiagnosticRetry's states. A probe's outcome is stored before the callback runs, and a
 * finished result survives cancel. A cancelled or blocked probe never calls back. start wraps each
 * probe in a Runnable factory and queues the state seen inside the callback together with the
 * failure. next waits up to five seconds for that pair.
 */
package family.mcd.admin.support

import family.mcd.admin.DiagnosticRetry
import family.mcd.admin.DiagnosticRetry.State
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DiagnosticRetryTest {
    private val retry = DiagnosticRetry()
    private val results = LinkedBlockingQueue<Pair<State, Throwable?>>()

    /**
     * The callback reads retry.state itself, so each queued pair shows the state at the moment the
     * callback ran.
     */
    private fun start(probe: () -> Unit) = retry.start({ Runnable(probe) }) { failure ->
        results.put(retry.state to failure)
    }

    private fun next() = results.poll(5, TimeUnit.SECONDS)!!

    @Test
    fun probeOutcomeIsSetBeforeTheCallback() {
        start { throw IOException("refused") }
        val (failedState, failure) = next()
        assertEquals(State.FAILED, failedState)
        assertTrue(failure is IOException)
        assertTrue(retry.report().startsWith("Diagnostic retry: failed ("))

        start {}
        assertEquals(State.SUCCEEDED to null, next())
        // A finished result survives cancel; reset returns to idle.
        retry.cancel()
        assertEquals(State.SUCCEEDED, retry.state)
        retry.reset()
        assertEquals("Diagnostic retry: idle", retry.report())
        retry.close()
    }

    @Test
    fun cancelledOrBlockedProbesNeverReport() {
        val release = CountDownLatch(1)
        start { release.await() }
        // The probe is held on the latch, so the retry is still connecting when cancel is called.
        assertEquals(State.CONNECTING, retry.state)
        retry.cancel()
        assertEquals(State.CANCELLED, retry.state)

        start { release.await() }
        retry.block(State.PERMISSION_REQUIRED)
        release.countDown()
        // After the latch is released the probe finishes, yet no callback arrives within 300 ms,
        // because the block took over first.
        assertNull(results.poll(300, TimeUnit.MILLISECONDS))
        assertEquals(State.PERMISSION_REQUIRED, retry.state)
        assertTrue(retry.report().startsWith("Diagnostic retry: permission required ("))
        retry.close()
    }
}
