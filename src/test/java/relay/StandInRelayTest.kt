package relay

import family.mcd.admin.OverviewCache
import family.mcd.admin.Setup
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test

class StandInRelayTest {
    private val relay = StandInRelay(requestedPort = 0, trustStore = File.createTempFile("relay", ".p12").apply { deleteOnExit() })
    private val saved = listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword").associateWith { System.getProperty(it) }
    private lateinit var http: OkHttpClient
    private lateinit var base: String

    @Before
    fun start() {
        relay.start()
        System.setProperty("javax.net.ssl.trustStore", relay.trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", relay.trustStorePassword)
        // The default trust manager, as the app's setup with an empty CA uses.
        http = OkHttpClient()
        base = Setup.decode(relay.setupCode).addresses.single()
    }

    @After
    fun stop() {
        relay.close()
        saved.forEach { (key, value) -> if (value == null) System.clearProperty(key) else System.setProperty(key, value) }
    }

    private fun call(path: String, token: String = relay.token, body: JSONObject? = null): Response =
        http.newCall(Request.Builder().url("$base$path").header("Authorization", "Bearer $token")
            .apply { body?.let { post(it.toString().toRequestBody("application/json".toMediaType())) } }.build()).execute()

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun writesReachTheNextOverviewAsAPatchAndTheSocket() {
        assertEquals(401, call("/v1/admin/overview", "wrong").use { it.code })
        val cache = OverviewCache()
        cache.accept(call("/v1/admin/overview").use { it.body.string() })
        val first = cache.revision
        val events = LinkedBlockingQueue<String>()
        val socket = http.newWebSocket(Request.Builder().url("$base/v1/admin/events?topics=1").header("Authorization", "Bearer ${relay.token}").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) { events += "open" }
                override fun onMessage(webSocket: WebSocket, text: String) { events += text }
            })
        assertEquals("open", events.poll(5, TimeUnit.SECONDS))
        val pause = JSONObject().put("operation", "pause").put("target", "sam").put("operation_id", "1")
        assertEquals(200, call("/v1/admin/action", body = pause).use { it.code })
        assertEquals("""{"type":"changed"}""", events.poll(5, TimeUnit.SECONDS))
        assertEquals(400, call("/v1/admin/action", body = JSONObject(pause.toString()).put("operation", "x").put("operation_id", "2")).use { it.code })
        val patch = call("/v1/admin/overview?base=$first").use { it.body.string() }
        assertEquals(first, JSONObject(patch).getString("base"))
        assertEquals(true, cache.accept(patch).getJSONObject("usage").getJSONObject("sam").getBoolean("paused"))
        assertNotEquals(first, cache.revision)
        socket.close(1000, null)
    }

    @Test
    fun iconsAndTheUpdateMatchTheirHashes() {
        relay.family.icons.keys.forEach { hash ->
            assertEquals(hash, sha256(call("/v1/admin/app-icons/$hash?format=png").use { it.body.bytes() }))
        }
        val head = http.newCall(Request.Builder().url("$base/Android-Admin.apk").head().header("Authorization", "Bearer ${relay.token}").build()).execute().use { it.headers }
        val apk = call("/Android-Admin.apk").use { it.body.bytes() }
        assertEquals(head["X-MCD-SHA256"], sha256(apk))
        assertEquals(head["Content-Length"], apk.size.toString())
    }
}
