/*
 * Owns the transfer statistics database, a registry of TransferMeter instances keyed per relay,
 * and the single daemon thread that runs meter work. configure returns early after its first call,
 * also sets up endpoint identity storage, and creates both tables on first open. database returns
 * null until configure has run.
 */
package family.mcd.traffic

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

object TrafficMeters {
    private var helper: SQLiteOpenHelper? = null
    /**
     * With a single thread, jobs submitted here run one after another; as a daemon it never keeps
     * the process alive.
     */
    internal val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "mcd-transfer").apply { isDaemon = true } }
    private val meters = linkedMapOf<String, TransferMeter>()

    @Synchronized
    fun configure(context: Context) {
        if (helper != null) return
        EndpointIdentity.configure(context)
        helper = object : SQLiteOpenHelper(context.applicationContext, "transfer-statistics.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE minutes(relay TEXT NOT NULL,minute INTEGER NOT NULL,received INTEGER NOT NULL,sent INTEGER NOT NULL,PRIMARY KEY(relay,minute))")
                db.execSQL("CREATE TABLE coverage(relay TEXT PRIMARY KEY,started INTEGER NOT NULL)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        }
    }

    @Synchronized
    internal fun database(): SQLiteDatabase? = helper?.writableDatabase

    @Synchronized
    fun forRelay(ca: String, addresses: List<String>, familyId: String = ""): TransferMeter {
        val family = if (familyId.isEmpty()) "" else "$familyId\n"
        // Whitespace is stripped from the CA so that reformatting it does not change the key.
        // Without a CA, sorting makes address order irrelevant: [b, a] and [a, b] give the same
        // key.
        val identity = if (ca.isNotBlank()) ca.replace(Regex("\\s"), "") else addresses.sorted().joinToString("\n")
        val key = MessageDigest.getInstance("SHA-256").digest((family + identity).toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // The same inputs return the same meter instance for the life of the process.
        return meters.getOrPut(key) { TransferMeter(key) }
    }

    fun flush() {
        // Copies the meter list under the lock, then flushes on the worker outside it, so forRelay
        // is not blocked while meters write.
        worker.execute { synchronized(this) { meters.values.toList() }.forEach { it.flush() } }
    }
}
