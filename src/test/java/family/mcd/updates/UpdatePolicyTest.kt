/*
 * Pins the decision functions behind updates by feeding them chosen values directly. The tests
 * cover version ordering, whether a check is due across reboots, the retry backoff, and
 * UpdateSessionPolicy's rules for recovering an install session and accepting its callback. No
 * Android runtime or network is involved.
 */
package family.mcd.updates

import family.mcd.updates.UpdateSessionPolicy.Recovery
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdatePolicyTest {
    @Test
    fun newerComparesEachNumberInTurn() {
        // "1.2.10" beats "1.2.9", so each part is compared as a number, not as text.
        assertTrue(UpdatePolicy.newer("1.2.10", "1.2.9"))
        assertTrue(UpdatePolicy.newer("2.0.0", "1.9.9"))
        assertFalse(UpdatePolicy.newer("1.2.3", "1.2.3"))
        assertFalse(UpdatePolicy.newer("1.1.9", "1.2.0"))
        // A version with fewer than three parts, or with a part that is not a number, is refused
        // rather than ordered.
        assertThrows(IllegalArgumentException::class.java) { UpdatePolicy.newer("1.2", "1.2.0") }
        assertThrows(IllegalArgumentException::class.java) { UpdatePolicy.newer("1.2.x", "1.2.0") }
    }

    @Test
    fun dueTrustsElapsedTimeOnlyInTheSameBoot() {
        // Same boot: the elapsed deadline decides even when the wall clock disagrees.
        assertTrue(UpdatePolicy.due(0L, 500L, 3, 9_999L, 400L, 3))
        assertFalse(UpdatePolicy.due(9_999L, 300L, 3, 0L, 400L, 3))
        // Another boot: only the wall clock counts.
        assertTrue(UpdatePolicy.due(1_000L, 0L, 4, 900L, 400L, 3))
        assertFalse(UpdatePolicy.due(800L, 9_999L, 4, 900L, 400L, 3))
        // Nothing stored yet.
        assertTrue(UpdatePolicy.due(1L, 1L, 4, 0L, 0L, -2))
    }

    @Test
    fun retryDelayGrowsAndStaysWithinSixHours() {
        val delays = (1..7).map { UpdatePolicy.retryDelay(it) }
        // The first delay is five minutes. A list equal to its own sorted, distinct form rises
        // strictly over attempts 1 to 7, and 21,600,000 ms is six hours.
        assertEquals(5L * 60_000L, delays.first())
        assertEquals(delays.sorted().distinct(), delays)
        assertTrue(delays.last() <= 21_600_000L)
    }

    @Test
    fun recoverSeesFinishedInstallsAndStuckSessions() {
        // When both versions match, the install counts as finished; when they differ or the first
        // is null, this short form keeps the session.
        assertEquals(Recovery.INSTALLED, UpdateSessionPolicy.recover("1.3.0", "1.3.0", true, false))
        assertEquals(Recovery.KEEP, UpdateSessionPolicy.recover("1.3.0", "1.2.0", false, false))
        assertEquals(Recovery.KEEP, UpdateSessionPolicy.recover(null, "1.2.0", false, false))
        fun full(exists: Boolean, sealed: Boolean, active: Boolean, expired: Boolean, confirming: Boolean) =
            UpdateSessionPolicy.recover("1.3.0", "1.2.0", true, exists, sealed, active, expired, confirming)
        // With 1.3.0 over 1.2.0, a missing session is rebuilt, and so is one that is neither
        // sealed nor active or is sealed but expired.
        assertEquals(Recovery.REBUILD, full(false, false, false, false, false))
        assertEquals(Recovery.REBUILD, full(true, false, false, false, false))
        assertEquals(Recovery.REBUILD, full(true, true, false, true, false))
        // A session is kept when it is sealed and unexpired, when it is active, or when it is
        // expired but still confirming.
        assertEquals(Recovery.KEEP, full(true, true, false, false, false))
        assertEquals(Recovery.KEEP, full(true, false, true, false, false))
        assertEquals(Recovery.KEEP, full(true, true, false, true, true))
    }

    @Test
    fun callbackMatchesOnlyTheStoredSessionOfTheSameAccount() {
        // A match needs equal session ids, equal non-null values in the second pair, and the same
        // non-null account; the null pair fails even though the values are equal.
        assertTrue(UpdateSessionPolicy.callbackMatches(7, 7, "n", "n", "a", "a"))
        assertFalse(UpdateSessionPolicy.callbackMatches(7, 8, "n", "n", "a", "a"))
        assertFalse(UpdateSessionPolicy.callbackMatches(-1, -2, null, null, "a", "a"))
        assertFalse(UpdateSessionPolicy.callbackMatches(7, 7, null, null, "a", "a"))
        assertFalse(UpdateSessionPolicy.callbackMatches(7, 7, "n", "m", "a", "a"))
        assertFalse(UpdateSessionPolicy.callbackMatches(7, 7, "n", "n", "a", "b"))
        assertFalse(UpdateSessionPolicy.callbackMatches(7, 7, "n", "n", null, null))
    }
}
