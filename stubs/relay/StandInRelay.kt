// The stand-in for the family relay, used to run and test the app here.
package relay

import family.mcd.admin.Setup
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.LocalDate
import java.util.Arrays
import java.util.concurrent.CopyOnWriteArraySet
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject

/**
 * A stand-in for the family relay, for running and testing the admin app on this machine: HTTPS on
 * 127.0.0.1 with a certificate made at start, a bearer token, and the admin API that RelayClient
 * calls, answered from the family in family.json. Run it with `mvn -q exec:java@relay`.
 *
 * Settings (system properties): relay.port (8443; 0 takes a free port), relay.truststore
 * (target/relay-truststore.p12, PKCS12 holding the certificate, for the app's JVM as
 * javax.net.ssl.trustStore), relay.password ("relay"), relay.token (random when unset),
 * relay.family (stubs/relay/family.json), relay.version (the offered admin app version, "1.0.1").
 *
 * Paths may start with "//" (the setup's addresses end in "/"). Every request needs
 * `Authorization: Bearer <token>`, otherwise 401.
 *   GET  /v1/admin/overview[?base=<revision>]      {"state","usage","revision"}, or {"base","patch","revision"}
 *                                                  when base is one of the last 32 revisions (JSON merge patch)
 *   GET  /v1/admin/activity?range=today|week&device_id=&user_id=     {"as_of","range","days":[...]}
 *   GET  /v1/admin/activity/timeline?...[&kind=search][&cursor=]      {"as_of","rows","next_cursor"}
 *   GET  /v1/admin/usage-history?start=<date>&days=&user_id=&device_id=         the history report
 *   GET  /v1/admin/usage-history/timeline?start=&days=&user_id=&device_id=[&cursor=]
 *   GET  /v1/admin/events?topics=1                 WebSocket; `{"type":"changed"}` after every write
 *   GET  /v1/admin/app-icons/<sha256>?format=png   the PNG with that SHA-256
 *   POST /v1/admin/enrollment {"platform"}, POST /v1/admin/device-setup/<device> {}   {"code": a fresh code}
 *   HEAD|GET /Android-Admin.apk                    X-MCD-Admin-Version, X-MCD-SHA256, Content-Length
 *                                                  (and the artifact, a small zip made at start)
 *   POST /v1/admin/action {"operation","target","operation_id",fields...}: applies the write, then {}.
 *     A repeated operation_id is answered without applying it again; an unknown operation is 400 and
 *     an unknown target 404. Operations (target: fields -> effect in the state):
 *     pause       user id: {}                             -> users[id].paused = true (usage.paused)
 *     resume      user id: {}                             -> users[id].paused = false
 *     extra_time  user id: {seconds, rest_of_day}         -> users[id].extra = {day: today, seconds
 *                 (added up over the day), rest_of_day} (usage.remaining_seconds, usage.unlimited)
 *     rules       user id: policy fields (daily_seconds, windows, daily_schedule, weekday_overrides,
 *                 offline_seconds, warning_position)      -> each put into users[id].policy
 *     accept      request id: {seconds, rest_of_day}      -> requests[id].status = "accepted", and the
 *                 time granted to its user as extra_time does
 *     decline     request id: {}                          -> requests[id].status = "declined"
 *     assign      device id: {user_id}                    -> devices[id].user_id
 *     configure   device id: phone fields (apps, browser, guard, limits, monitoring, pin,
 *                 phone_reserved_seconds, wifi_only)      -> each put into devices[id].phone
 *     revoke      device id: {}                           -> devices[id].status = "revoked"
 */
class StandInRelay(
    familyFile: File = File(System.getProperty("relay.family", "stubs/relay/family.json")),
    private val requestedPort: Int = System.getProperty("relay.port", "8443").toInt(),
    val trustStore: File = File(System.getProperty("relay.truststore", "target/relay-truststore.p12")),
    val trustStorePassword: String = System.getProperty("relay.password", "relay"),
    val token: String = System.getProperty("relay.token") ?: randomHex(24),
    private val version: String = System.getProperty("relay.version", "1.0.1"),
) : Closeable {
    /** The family's state; writes change it. */
    val family = Family(familyFile)
    private val server = MockWebServer()
    private val sockets = CopyOnWriteArraySet<WebSocket>()
    /** Recent overviews by revision, oldest first, for patches. */
    private val revisions = LinkedHashMap<String, Any?>()
    private val operations = mutableSetOf<String>()
    private val apk = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { it.putNextEntry(ZipEntry("README.txt")); it.write("Stand-in admin app $version\n".toByteArray()) }
    }.toByteArray()

    val port get() = server.port
    /** The setup code the app accepts: this relay's address, an empty CA, the token. */
    val setupCode get() = Setup(listOf("https://127.0.0.1:$port/"), "", token).encode()

    /** Writes the trust store and starts serving. */
    fun start(): StandInRelay {
        val certificate = HeldCertificate.Builder()
            .commonName("127.0.0.1")
            .addSubjectAlternativeName("127.0.0.1")
            .addSubjectAlternativeName("localhost")
            .build()
        trustStore.absoluteFile.parentFile.mkdirs()
        trustStore.outputStream().use { output ->
            KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("relay", certificate.certificate) }
                .store(output, trustStorePassword.toCharArray())
        }
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@StandInRelay) {
                try {
                    answer(request)
                } catch (_: Exception) {
                    status(400)
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), requestedPort)
        return this
    }

    override fun close() {
        sockets.forEach { it.close(1001, null) }
        server.close()
    }

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.headers["Authorization"] != "Bearer $token") return status(401)
        val url = request.url
        val path = "/" + url.encodedPath.trimStart('/')
        val query = { name: String -> url.queryParameter(name).orEmpty() }
        val post = request.method == "POST"
        return when {
            path == "/v1/admin/overview" -> overview(query("base"))
            path == "/v1/admin/activity" -> json(family.activity(range(query("range")), query("user_id"), query("device_id")) + ("range" to query("range")))
            path == "/v1/admin/activity/timeline" -> range(query("range")).let { days ->
                page(family.events.filter {
                    it.user == query("user_id") && (query("device_id").isEmpty() || it.device == query("device_id")) &&
                        family.day(it) in days && !it.idle && (query("kind") != "search" || it.kind == "search")
                }, query("cursor"))
            }
            path == "/v1/admin/usage-history" ->
                json(family.history(LocalDate.parse(query("start")), query("days").toInt(), query("user_id"), query("device_id")))
            path == "/v1/admin/usage-history/timeline" -> LocalDate.parse(query("start")).let { start ->
                val days = (0 until query("days").toLong()).map { start.plusDays(it) }
                val members = family.members(query("user_id"))
                page(family.events.filter {
                    it.user in members && (query("device_id").isEmpty() || it.device == query("device_id")) &&
                        family.day(it) in days && !it.idle && it.kind != "search"
                }, query("cursor"))
            }
            path == "/v1/admin/events" -> MockResponse.Builder().webSocketUpgrade(events).build()
            path.startsWith("/v1/admin/app-icons/") -> family.icons[path.substringAfterLast('/')]
                ?.let { MockResponse.Builder().setHeader("Content-Type", "image/png").body(Buffer().write(it)).build() } ?: status(404)
            path == "/v1/admin/action" && post -> action(JSONObject(request.body!!.utf8()))
            path == "/v1/admin/enrollment" && post -> code()
            path.startsWith("/v1/admin/device-setup/") && post ->
                if (family.state.getJSONObject("devices").has(path.substringAfterLast('/'))) code() else status(404)
            path == "/Android-Admin.apk" -> MockResponse.Builder()
                .setHeader("X-MCD-Admin-Version", version)
                .setHeader("X-MCD-SHA256", Family.sha256(apk))
                .apply { if (request.method == "HEAD") setHeader("Content-Length", apk.size) else body(Buffer().write(apk)) }
                .build()
            else -> status(404)
        }
    }

    private fun range(range: String): List<LocalDate> = when (range) {
        "today" -> listOf(family.today())
        "week" -> (6L downTo 0L).map { family.today().minusDays(it) }
        else -> throw IllegalArgumentException(range)
    }

    private fun overview(base: String): MockResponse {
        val value = family.overview()
        val revision = Family.sha256(canonical(value).toByteArray())
        val previous = revisions[base]
        revisions.remove(revision)
        revisions[revision] = value
        if (revisions.size > 32) revisions.remove(revisions.keys.first())
        return json(if (previous != null) mapOf("base" to base, "patch" to diff(previous, value), "revision" to revision)
            else value + ("revision" to revision))
    }

    /** Ten rows from the offset in [cursor]; the next offset while rows remain. */
    private fun page(events: List<Event>, cursor: String): MockResponse {
        val from = cursor.ifEmpty { "0" }.toInt()
        return json(mapOf("as_of" to family.asOf(), "rows" to family.rows(events.drop(from).take(10)),
            "next_cursor" to if (from + 10 < events.size) "${from + 10}" else ""))
    }

    private fun action(body: JSONObject): MockResponse {
        val id = body.optString("operation_id")
        if (id in operations) return json(emptyMap<String, Any>())
        val target = body.optString("target")
        val fields = JSONObject(body.toString()).apply { remove("operation"); remove("target"); remove("operation_id") }
        val state = family.state
        fun item(kind: String) = state.getJSONObject(kind).optJSONObject(target) ?: throw NoSuchElementException(target)
        try {
            when (body.optString("operation")) {
                "pause", "resume" -> item("users").put("paused", body.optString("operation") == "pause")
                "extra_time" -> grant(item("users"), fields)
                "rules" -> item("users").let { user ->
                    val policy = user.optJSONObject("policy") ?: JSONObject().also { user.put("policy", it) }
                    fields.keys().forEach { policy.put(it, fields.get(it)) }
                }
                "accept" -> item("requests").put("status", "accepted").let { grant(state.getJSONObject("users").getJSONObject(it.getString("user_id")), fields) }
                "decline" -> item("requests").put("status", "declined")
                "assign" -> item("devices").put("user_id", fields.getString("user_id"))
                "configure" -> item("devices").let { device ->
                    val phone = device.optJSONObject("phone") ?: JSONObject().also { device.put("phone", it) }
                    fields.keys().forEach { phone.put(it, fields.get(it)) }
                }
                "revoke" -> item("devices").put("status", "revoked")
                else -> return status(400)
            }
        } catch (_: NoSuchElementException) {
            return status(404)
        }
        operations += id
        sockets.forEach { it.send("""{"type":"changed"}""") }
        return json(emptyMap<String, Any>())
    }

    /** Adds today's extra time; rest_of_day lifts the limit until midnight. */
    private fun grant(user: JSONObject, fields: JSONObject) {
        val today = family.today().toString()
        val extra = user.optJSONObject("extra")?.takeIf { it.optString("day") == today } ?: JSONObject().put("day", today)
        extra.put("seconds", extra.optLong("seconds") + fields.optLong("seconds"))
        if (fields.optBoolean("rest_of_day")) extra.put("rest_of_day", true)
        user.put("extra", extra)
    }

    private fun code() = json(mapOf("code" to List(3) { "%04d".format(random.nextInt(10_000)) }.joinToString("-")))

    private val events = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets += webSocket
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            sockets -= webSocket
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets -= webSocket
        }
    }

    companion object {
        private val random = SecureRandom()

        fun randomHex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

        private fun status(code: Int) = MockResponse.Builder().code(code).build()

        private fun json(value: Any?) =
            MockResponse.Builder().setHeader("Content-Type", "application/json").body(canonical(value)).build()

        /**
         * The overview's canonical text, as the app computes it: keys in UTF-8 byte order, numbers
         * as written, and the app's escapes; its SHA-256 is the revision.
         */
        fun canonical(value: Any?): String = when (value) {
            null -> "null"
            is Boolean, is Number -> value.toString()
            is String -> quote(value)
            is Map<*, *> -> value.keys.map { it as String }.sortedWith { a, b -> Arrays.compareUnsigned(a.toByteArray(), b.toByteArray()) }
                .joinToString(",", "{", "}") { quote(it) + ":" + canonical(value[it]) }
            is Collection<*> -> value.joinToString(",", "[", "]") { canonical(it) }
            else -> canonical(Family.plain(value))
        }

        private fun quote(value: String) = buildString {
            append('"')
            value.forEach { char ->
                when (char) {
                    '"' -> append("\\\"")
                    '\\' -> append("\\\\")
                    '\b' -> append("\\b")
                    '\u000c' -> append("\\f")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    '&', '<', '>', '\u2028', '\u2029' -> append("\\u%04x".format(char.code))
                    else -> if (char.code < 32) append("\\u%04x".format(char.code)) else append(char)
                }
            }
            append('"')
        }

        /** A JSON merge patch from [old] to [new]: removed keys as null, changed objects patched in turn. */
        private fun diff(old: Any?, new: Any?): Any? {
            if (old !is Map<*, *> || new !is Map<*, *>) return new
            return (old.keys - new.keys).associateWith { null } +
                new.filter { (key, value) -> !old.containsKey(key) || canonical(old[key]) != canonical(value) }
                    .mapValues { (key, value) -> diff(old[key], value) }
        }
    }
}

fun main() {
    val relay = StandInRelay().start()
    Runtime.getRuntime().addShutdownHook(Thread(relay::close))
    println(
        """
        |Stand-in relay at https://127.0.0.1:${relay.port}/
        |Trust it in the app's JVM: -Djavax.net.ssl.trustStore=${relay.trustStore.absolutePath} -Djavax.net.ssl.trustStorePassword=${relay.trustStorePassword}
        |Token: ${relay.token}
        |Setup code: ${relay.setupCode}
        """.trimMargin()
    )
    Thread.currentThread().join()
}
