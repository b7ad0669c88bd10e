/*
 * Wraps the relay's admin HTTP API in one OkHttp client pinned to the setup's trust manager and
 * metered by the relay traffic meters. Reads try the last address that answered, then each
 * configured address. They keep an ETag cache per address and path, or, for the overview, a
 * revision-based delta state. Actions, icons and the event socket go only to the current address.
 * Response bodies are capped through `bounded`. `close` blocks new calls and hands cancellation to
 * a shared single-thread executor.
 */
package family.mcd.admin

import family.mcd.traffic.EndpointIdentity
import family.mcd.traffic.TrafficMeters
import family.mcd.updates.ArtifactTransport
import family.mcd.updates.UpdateArtifact

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

import okhttp3.ConnectionPool
import okhttp3.EventListener
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * Client for the relay's admin API, using the trust manager from the setup.
 *
 * Requests go to the last address that answered first, then to the configured addresses in order.
 */
class RelayClient(private val setup: Setup, cacheDirectory: File? = null) {
    /**
     * Null when no cache directory is given; otherwise icons are kept in a subdirectory of it per
     * family when the family id is non-empty.
     */
    private val diskIcons = cacheDirectory?.let {
        IconDiskCache(File(it, "app-icons-v1" + if (setup.familyId.isEmpty()) "" else "/" + setup.familyId))
    }
    /** Overview state: a full baseline, then deltas against its revision. */
    private var overview = OverviewCache()
    /**
     * Checked by the interceptor on every call. `historyHttp` and `downloadClient` are built from
     * `http` and keep that interceptor, so once this is set they fail too.
     */
    private val closed = AtomicBoolean(false)
    private val trust = setup.trustManager()
    /**
     * Only the setup's trust manager is installed, so server certificates are judged by it alone.
     */
    private val tls = SSLContext.getInstance("TLS").apply {
        init(null, arrayOf<TrustManager>(trust), null)
    }
    private val transfer = TrafficMeters.forRelay(setup.ca, setup.addresses, setup.familyId)

    val http = OkHttpClient.Builder()
        .addInterceptor(EndpointIdentity.interceptor("admin"))
        .eventListenerFactory(transfer.events())
        .addNetworkInterceptor(transfer.interceptor())
        .addInterceptor { chain ->
            if (closed.get()) throw IOException("Connection closed")
            var request = chain.request()
            // The port is left out only when it is 443, so this string matches a configured
            // address only if that address is written the same way, ignoring a trailing slash.
            val trustedBase = request.url.scheme + "://" + request.url.host +
                if (request.url.port == 443) "" else ":" + request.url.port
            // The family header is added only for hosts that are configured relay addresses, so a
            // request sent elsewhere never carries it.
            if (setup.familyId.isNotEmpty() && setup.addresses.any { it.trimEnd('/') == trustedBase }) {
                request = request.newBuilder()
                    .header("X-MCD-Family", setup.familyId)
                    .build()
            }
            chain.proceed(request)
        }
        .sslSocketFactory(tls.socketFactory, trust)
        .followRedirects(false)
        .followSslRedirects(false)
        // Do not replay in-flight work after a connection fails.
        .retryOnConnectionFailure(false)
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .pingInterval(0, TimeUnit.SECONDS)
        .build()

    /**
     * `newBuilder` keeps the dispatcher and connection pool of `http`. Only the timeouts are
     * longer, for slow usage-history reads.
     */
    private val historyHttp = http.newBuilder()
        .readTimeout(45, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Moved to whichever address last answered a read; actions, icons and the event socket use it
     * without fallback.
     */
    @Volatile
    var address = setup.addresses.first()
        private set

    private fun request(base: String, path: String): Request.Builder =
        Request.Builder().url("$base$path").header("Authorization", "Bearer ${setup.token}")

    /** Last ETag and body per address and path, for conditional reads. */
    private val cache = ConcurrentHashMap<String, Pair<String?, JSONObject>>()

    fun read(path: String): JSONObject {
        if (path == "/v1/admin/overview") return readOverview()
        var failure: IOException? = null
        // `distinct` drops the second copy of the current address, so no address is tried twice in
        // one read.
        for (base in (listOf(address) + setup.addresses).distinct()) {
            val cached = cache["$base$path"]
            // The stored ETag is sent as `If-None-Match` only when this address and path were read
            // before.
            val request = request(base, path).also { r -> cached?.first?.let { r.header("If-None-Match", it) } }.build()
            try {
                (if (path.startsWith("/v1/admin/usage-history")) historyHttp else http).newCall(request).execute().use { response ->
                    if (response.code == 304 && cached != null) {
                        address = base
                        // A copy is returned so callers cannot change the cached body.
                        return JSONObject(cached.second.toString())
                    }
                    if (!response.isSuccessful) throw RelayRejected(response.code)
                    val bytes = (response.body ?: throw IOException("Missing response"))
                        .byteStream().use { bounded(it, 8_388_608) }
                    if (bytes.size > 8_388_608) throw IOException("Response too large")
                    val json = JSONObject(bytes.toString(Charsets.UTF_8))
                    // The cache is emptied all at once when it reaches 64 entries rather than
                    // evicting single entries.
                    if (cache.size >= 64) cache.clear()
                    cache["$base$path"] = response.header("ETag") to JSONObject(json.toString())
                    address = base
                    return json
                }
            } catch (rejected: RelayRejected) {
                throw rejected
            } catch (failed: IOException) {
                failure = failed
            }
        }
        // The last network failure is rethrown, or "Unavailable" if the list was empty.
        throw failure ?: IOException("Unavailable")
    }

    /** Cancels running and queued usage-history reads. */
    fun cancelHistoryReads() {
        (historyHttp.dispatcher.runningCalls() + historyHttp.dispatcher.queuedCalls())
            .filter { it.request().url.encodedPath.startsWith("/v1/admin/usage-history") }
            .forEach { it.cancel() }
    }

    /**
     * Deltas apply only to the revision they were based on, so overview reads are serialized;
     * a delta that cannot be applied falls back to a full read.
     */
    @Synchronized
    private fun readOverview(): JSONObject {
        var failure: IOException? = null
        // This follows the same address order and rejection rule as `read`, but with no ETag
        // cache.
        for (base in (listOf(address) + setup.addresses).distinct()) {
            try {
                val path = "/v1/admin/overview" +
                    if (overview.revision.isEmpty()) "" else "?base=${overview.revision}"
                val text = fetchOverview(base, path)
                val json = try {
                    overview.accept(text)
                } catch (_: IOException) {
                    // If the delta cannot be applied, the state is reset and a full overview is
                    // fetched from the same address. If that fetch fails at the network level, the
                    // next address starts from an empty revision.
                    overview = OverviewCache()
                    overview.accept(fetchOverview(base, "/v1/admin/overview"))
                }
                address = base
                return json
            } catch (rejected: RelayRejected) {
                throw rejected
            } catch (failed: IOException) {
                failure = failed
            }
        }
        throw failure ?: IOException("Unavailable")
    }

    /**
     * The body is returned as raw text and limited to 8 MiB, so `OverviewCache` can parse it.
     */
    private fun fetchOverview(base: String, path: String): String =
        http.newCall(request(base, path).build()).execute().use { response ->
            if (!response.isSuccessful) throw RelayRejected(response.code)
            val bytes = response.body?.byteStream()?.use { bounded(it, 8_388_608) }
                ?: throw IOException("Missing overview")
            if (bytes.size > 8_388_608) throw IOException("Overview too large")
            bytes.toString(Charsets.UTF_8)
        }

    // MARK: - Actions

    fun deviceCode(platform: String, device: String = ""): String {
        // An empty device means enrollment, which sends the platform. A device id instead posts an
        // empty object to that device's setup path, and the platform is not sent.
        val path = if (device.isEmpty()) "/v1/admin/enrollment"
        else "/v1/admin/device-setup/$device"
        val body = if (device.isEmpty()) {
            JSONObject().put("platform", platform).toString()
        } else {
            JSONObject().toString()
        }
        http.newCall(
            request(address, path)
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
        ).execute().use { response ->
            if (!response.isSuccessful) throw RelayRejected(response.code)
            val text = response.body?.string() ?: throw IOException("Empty response")
            // `getString` throws a `JSONException` when the response has no `code`.
            return JSONObject(text).getString("code")
        }
    }

    /**
     * Sent once to the current address; with connection retry disabled, a failure is not replayed.
     */
    fun write(action: JSONObject) {
        http.newCall(
            request(address, "/v1/admin/action")
                .post(action.toString().toRequestBody("application/json".toMediaType()))
                .build()
        ).execute().use { response ->
            if (!response.isSuccessful) throw RelayRejected(response.code)
        }
    }

    /**
     * The listener is wrapped by the traffic meters. Pings are off because the interval is 0.
     */
    fun watch(listener: WebSocketListener): WebSocket =
        http.newWebSocket(request(address, "/v1/admin/events?topics=1").build(), transfer.watch(listener))

    /** PNG icon bytes whose SHA-256 matches [hash], or null when unavailable or mismatched. */
    fun icon(hash: String): ByteArray? {
        // Only 64 lowercase hex characters are accepted, which also keeps the hash safe to use in
        // the path and the file name.
        if (!hash.matches(Regex("[a-f0-9]{64}"))) return null
        diskIcons?.read(hash)?.let { return it }
        http.newCall(request(address, "/v1/admin/app-icons/$hash?format=png").build())
            .execute().use { response ->
                if (!response.isSuccessful) return null
                // Bodies over 256 KiB are dropped. The hash is then checked by the disk cache when
                // there is one, and otherwise computed here as lowercase hex SHA-256.
                val bytes = response.body?.byteStream()?.use { bounded(it, 262_144) }
                    ?.takeIf { it.size <= 262_144 }
                    ?.takeIf { diskIcons?.accepts(hash, it) ?: (MessageDigest.getInstance("SHA-256")
                        .digest(it).joinToString("") { byte -> "%02x".format(byte) } == hash) }
                // Only verified bytes reach the disk cache.
                if (bytes != null) diskIcons?.write(hash, bytes)
                return bytes
            }
    }

    /** Update metadata for the admin app. */
    fun updateInfo(): AppUpdate {
        val metadata = ArtifactTransport.metadata(http, listOf(address) + setup.addresses,
            "/Android-Admin.apk", "X-MCD-Admin-Version") {
                Request.Builder().url(it).header("Authorization", "Bearer ${setup.token}")
            }
        return AppUpdate(metadata.version, metadata.sha256, metadata.size, metadata.downloadUrl)
    }

    /** Downloads the admin app update described by [info] into [file]. */
    fun downloadUpdate(info: AppUpdate, file: File) {
        // This uses the unmetered client with a three-minute call limit, since a full app download
        // can take longer than the 20 seconds of `http`.
        val client = downloadClient().newBuilder()
            .callTimeout(3, TimeUnit.MINUTES)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
        ArtifactTransport.download(client, listOf(address) + setup.addresses,
            "/Android-Admin.apk", "X-MCD-Admin-Version",
            UpdateArtifact(info.version, info.sha256, info.size, info.downloadUrl), file) {
                Request.Builder().url(it).header("Authorization", "Bearer ${setup.token}")
            }
    }

    /** Copy of the relay client with its own connection pool and without traffic metering. */
    fun downloadClient(): OkHttpClient = http.newBuilder()
        .connectionPool(ConnectionPool())
        .eventListener(EventListener.NONE)
        .apply { networkInterceptors().clear() }
        .build()

    /**
     * The flag is set first so calls started after this fail in the interceptor. The overview
     * state is kept.
     */
    fun close() {
        closed.set(true)
        cache.clear()
        // Cancelling calls and evicting connections run on the cleanup thread, not the caller's.
        cleanup.execute {
            http.dispatcher.cancelAll()
            http.connectionPool.evictAll()
        }
    }

    companion object {
        /**
         * One thread is shared by every client, so cleanup tasks run one at a time in the order
         * they were submitted.
         */
        private val cleanup = Executors.newSingleThreadExecutor()

        /**
         * Socket cancellation runs on the same cleanup thread; null is ignored.
         */
        fun cancelSocket(socket: WebSocket?) {
            if (socket != null) cleanup.execute { socket.cancel() }
        }
    }
}

/**
 * Reads until end of stream or until more than `limit` bytes are held, so callers detect an
 * oversize body by size alone.
 */
internal fun bounded(stream: InputStream, limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (output.size() <= limit) {
        // Each read asks for at most limit + 1 minus the bytes held. With limit 262144 and 262144
        // bytes held it asks for 1 byte, so the result never goes past limit + 1. The length asked
        // for is always at least 1, so `read` blocks rather than returning 0.
        val count = stream.read(buffer, 0, minOf(buffer.size, limit + 1 - output.size()))
        if (count < 0) break
        output.write(buffer, 0, count)
    }
    return output.toByteArray()
}
