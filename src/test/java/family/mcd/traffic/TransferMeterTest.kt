/*
 * Checks that TransferMeter.snapshot adds counts still pending in the meter to the stored
 * per-minute rows and sums them over 24-hour, 7-day and 30-day windows. It also checks that a
 * window reaching back before the relay's coverage start is flagged partial.
 */
package family.mcd.traffic

import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TransferMeterTest {
    @Test
    fun snapshotSumsEachPeriodAndMarksThoseBeforeCollectionPartial() {
        TrafficMeters.configure(RuntimeEnvironment.getApplication())
        val database = TrafficMeters.database()!!
        // The nanoTime suffix gives each run its own relay key, so rows left by other runs in the
        // same database are not counted.
        val key = "meter-test-${System.nanoTime()}"
        val now = System.currentTimeMillis()
        val started = now - TimeUnit.DAYS.toMillis(10)
        database.execSQL("INSERT INTO coverage(relay,started) VALUES(?,?)", arrayOf<Any>(key, started))
        // Received and sent bytes 2 hours, 3 days, 20 days and 40 days ago.
        listOf(2L to 1L, 72L to 10L, 480L to 100L, 960L to 1000L).forEach { (hours, amount) ->
            val minute = (now - TimeUnit.HOURS.toMillis(hours)) / 60_000
            database.execSQL("INSERT INTO minutes VALUES(?,?,?,?)", arrayOf<Any>(key, minute, amount, amount * 2))
        }
        val meter = TransferMeter(key)
        // Pending counts are flushed into the current minute.
        meter.add(5, 7)
        meter.add(130, 0)

        val (start, stats) = meter.snapshot()
        assertEquals(started, start)
        assertEquals(listOf(24, 168, 720), stats.map { it.hours })
        // Over 24 h, the 1 stored plus 5+130 pending gives 136. Seven days adds the 3-day row
        // (146) and 30 days adds the 20-day row (246). Sent follows the same path: 2+7, then +20,
        // then +200.
        assertEquals(listOf(136L, 146L, 246L), stats.map { it.received })
        assertEquals(listOf(9L, 29L, 229L), stats.map { it.sent })
        // Coverage began 10 days ago, so the 7-day window is complete and the 30-day one is not.
        assertEquals(listOf(false, false, true), stats.map { it.partial })
        // The 40-day-old minute was dropped by the flush.
        database.rawQuery("SELECT COUNT(*) FROM minutes WHERE relay=?", arrayOf(key)).use {
            it.moveToFirst()
            // Three stored rows remain, and the flush adds a fourth for the current minute.
            assertEquals(4, it.getInt(0))
        }
    }
}
