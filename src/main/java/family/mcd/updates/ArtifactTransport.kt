package family.mcd.updates

import java.io.File
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Reads an update's metadata from the relay and downloads it. The wire form, for each address in
 * turn (the URL is the address followed by the path, e.g. "https://relay:8443/" + "/Android-Admin.apk"):
 *
 *     HEAD <address><path>        Authorization: Bearer <token>
 *     200, no body, headers:      <version header>: 1.4.2     (X-MCD-Admin-Version for the admin app)
 *                                 X-MCD-SHA256: <SHA-256 of the APK, 64 lowercase hex digits>
 *                                 Content-Length: <APK size in bytes>
 *
 *     GET <address><path>         Authorization: Bearer <token>
 *     200, the same three headers and the APK as the body.
 *
 * Another status, a failed connection or a missing header moves on to the next address. A download
 * whose version or hash headers differ from the artifact's fails with an IOException, so a release
 * replaced in between is retried rather than rejected.
 */
object ArtifactTransport {
    private const val HASH_HEADER = "X-MCD-SHA256"

    /** The artifact's downloadUrl is the URL that answered. */
    fun metadata(
        client: OkHttpClient,
        addresses: List<String>,
        path: String,
        versionHeader: String,
        request: (String) -> Request.Builder,
    ): UpdateArtifact = attempt(addresses.map { "$it$path" }) { url ->
        client.newCall(request(url).head().build()).execute().use { response ->
            val (version, sha256) = headers(response, versionHeader)
            val size = response.header("Content-Length")?.toLongOrNull()
                ?: throw IOException("Missing update size")
            UpdateArtifact(version, sha256, size, url)
        }
    }

    /** Writes at most the artifact's size into [file], trying its downloadUrl first. */
    fun download(
        client: OkHttpClient,
        addresses: List<String>,
        path: String,
        versionHeader: String,
        artifact: UpdateArtifact,
        file: File,
        request: (String) -> Request.Builder,
    ) = attempt((listOf(artifact.downloadUrl) + addresses.map { "$it$path" }).filter { it.isNotEmpty() }) { url ->
        client.newCall(request(url).build()).execute().use { response ->
            if (headers(response, versionHeader) != artifact.version to artifact.sha256)
                throw IOException("Update changed on the relay")
            response.body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    var remaining = artifact.size
                    while (remaining > 0) {
                        val count = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        remaining -= count
                    }
                }
            }
        }
    }

    private fun headers(response: Response, versionHeader: String): Pair<String, String> {
        if (!response.isSuccessful) throw IOException("Update request failed (${response.code})")
        val version = response.header(versionHeader) ?: throw IOException("Missing update version")
        val sha256 = response.header(HASH_HEADER) ?: throw IOException("Missing update hash")
        return version to sha256
    }

    /** Returns the first address's answer; when all fail, throws the last failure. */
    private fun <T> attempt(urls: List<String>, call: (String) -> T): T {
        var failure: IOException? = null
        for (url in urls.distinct()) {
            try {
                return call(url)
            } catch (error: IOException) {
                failure = error
            }
        }
        throw failure ?: IOException("No relay address")
    }
}
