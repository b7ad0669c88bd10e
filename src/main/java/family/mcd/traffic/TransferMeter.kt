package family.mcd.traffic

import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * Estimated network transfer to and from one relay, counted per minute in memory and flushed into
 * TrafficMeters' database. Only calls that TransferMath.included accepts count, each amount with
 * its TransferMath.overhead.
 */
class TransferMeter(private val key: String) {
    class Stats(val received: Long, val sent: Long, val hours: Int, val partial: Boolean)

    /** Minute (epoch millis / 60 000) to received and sent bytes not yet flushed. */
    private val pending = HashMap<Long, LongArray>()
    /** When this meter first counted, until the database's coverage row exists. */
    private var started = 0L
    private var flushQueued = false

    /** Counts body bytes, which are only known once each body has been streamed. */
    fun events() = EventListener.Factory { _ ->
        object : EventListener() {
            private var http2 = false

            override fun connectionAcquired(call: Call, connection: Connection) {
                http2 = connection.protocol() == Protocol.HTTP_2
            }

            override fun requestBodyEnd(call: Call, byteCount: Long) {
                if (included(call)) count(0, byteCount, http2)
            }

            override fun responseBodyEnd(call: Call, byteCount: Long) {
                if (included(call)) count(byteCount, 0, http2)
            }
        }
    }

    /** Counts the headers of each request and response as they cross the network. */
    fun interceptor() = Interceptor { chain ->
        val request = chain.request()
        val response = chain.proceed(request)
        if (TransferMath.included(request.method, request.url.encodedPath)) {
            count(response.headers.byteCount(), request.headers.byteCount(), chain.connection()?.protocol() == Protocol.HTTP_2)
        }
        response
    }

    /**
     * Counts the socket's upgrade headers, which network interceptors never see, and the messages
     * it receives (the app sends none), and hands every call on to [listener].
     */
    fun watch(listener: WebSocketListener) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            count(response.headers.byteCount(), response.request.headers.byteCount())
            listener.onOpen(webSocket, response)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            count(text.toByteArray().size.toLong(), 0)
            listener.onMessage(webSocket, text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            count(bytes.size.toLong(), 0)
            listener.onMessage(webSocket, bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) =
            listener.onClosing(webSocket, code, reason)

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
            listener.onClosed(webSocket, code, reason)

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            listener.onFailure(webSocket, t, response)
    }

    /**
     * The collection start (millis) and the last 24 hours, 7 days and 30 days. A period that began
     * before the collection start is partial. Runs on TrafficMeters' worker thread.
     */
    fun snapshot(): Pair<Long, List<Stats>> {
        flush()
        val database = checkNotNull(TrafficMeters.database()) { "Transfer statistics unavailable" }
        val now = System.currentTimeMillis()
        val start = database.rawQuery("SELECT started FROM coverage WHERE relay=?", arrayOf(key)).use {
            if (it.moveToFirst()) it.getLong(0) else now
        }
        return start to listOf(24, 7 * 24, 30 * 24).map { hours ->
            val from = now - TimeUnit.HOURS.toMillis(hours.toLong())
            database.rawQuery(
                "SELECT COALESCE(SUM(received),0),COALESCE(SUM(sent),0) FROM minutes WHERE relay=? AND minute>=?",
                arrayOf(key, (from / 60_000).toString()),
            ).use {
                it.moveToFirst()
                Stats(it.getLong(0), it.getLong(1), hours, start > from)
            }
        }
    }

    /**
     * Adds the pending minutes to the database and drops minutes older than 30 days. Runs on
     * TrafficMeters' worker thread; without a database the counts stay pending.
     */
    fun flush() {
        val database = TrafficMeters.database() ?: return
        val (minutes, first) = synchronized(this) {
            flushQueued = false
            val taken = HashMap(pending)
            pending.clear()
            taken to started
        }
        database.beginTransaction()
        try {
            if (first > 0) {
                database.execSQL("INSERT OR IGNORE INTO coverage(relay,started) VALUES(?,?)", arrayOf<Any>(key, first))
            }
            minutes.forEach { (minute, amount) ->
                database.execSQL("INSERT OR IGNORE INTO minutes(relay,minute,received,sent) VALUES(?,?,0,0)", arrayOf<Any>(key, minute))
                database.execSQL(
                    "UPDATE minutes SET received=received+?,sent=sent+? WHERE relay=? AND minute=?",
                    arrayOf<Any>(amount[0], amount[1], key, minute),
                )
            }
            val oldest = (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30)) / 60_000
            database.execSQL("DELETE FROM minutes WHERE relay=? AND minute<?", arrayOf<Any>(key, oldest))
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    private fun included(call: Call) =
        TransferMath.included(call.request().method, call.request().url.encodedPath)

    private fun count(received: Long, sent: Long, http2: Boolean = false) =
        add(received + TransferMath.overhead(received, http2), sent + TransferMath.overhead(sent, http2))

    /** Counts into the current minute; the first count queues a flush a minute later. */
    @Synchronized
    internal fun add(received: Long, sent: Long) {
        val now = System.currentTimeMillis()
        if (started == 0L) started = now
        val amount = pending.getOrPut(now / 60_000) { LongArray(2) }
        amount[0] += received
        amount[1] += sent
        if (!flushQueued) {
            flushQueued = true
            TrafficMeters.worker.schedule({ flush() }, 1, TimeUnit.MINUTES)
        }
    }
}
