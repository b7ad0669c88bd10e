/*
 * Holds what an administrator device needs to connect: relay addresses, an optional PEM CA bundle,
 * an administrator token and an optional family id. It converts these to and from a JSON payload.
 * encode wraps the JSON in a versioned, unpadded URL-safe Base64 string. decode accepts that
 * string or bare JSON and checks every field before it builds a Setup. trustManager turns the
 * stored CA text into an X509TrustManager, and falls back to the platform's default trust when no
 * CA is given.
 */
package family.mcd.admin

import java.io.ByteArrayInputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject

class Setup(
    val addresses: List<String>,
    val ca: String,
    val token: String,
    val familyId: String = "",
) {
    /**
     * The version comes from familyId: an empty id writes version 1 and any other id writes
     * version 2, which matches the version range and family-id rule that decode enforces.
     */
    fun json(): String =
        JSONObject()
            .put("version", if (familyId.isEmpty()) 1 else 2)
            .put("family_id", familyId)
            .put("addresses", JSONArray(addresses))
            .put("", ca)
            .put("administrator_token", token)
            .toString()

    /**
     * The prefix repeats the JSON version so decode can pick the matching prefix before it
     * decodes; for example, an empty familyId gives text that starts with MCD-ADMIN-SETUP:1:
     * followed by the Base64 of json().
     */
    fun encode(): String {
        val prefix = "MCD-ADMIN-SETUP:${if (familyId.isEmpty()) 1 else 2}:"
        val bytes = json().toByteArray(Charsets.UTF_8)
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    fun trustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the platform's default trusted roots, so a blank
        // CA means ordinary public certificate validation.
        if (ca.isBlank()) factory.init(null as KeyStore?)
        else {
            val certificates = certificates(ca)
            // load(null) creates an empty in-memory store, so only the supplied certificates
            // become trust anchors. Each one gets its own alias (relay-0, relay-1 and so on), so
            // no entry overwrites another.
            val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null) }
            certificates.forEachIndexed { index, certificate ->
                keyStore.setCertificateEntry("relay-$index", certificate)
            }
            factory.init(keyStore)
        }
        // single() throws unless the factory returns exactly one X509TrustManager.
        return factory.trustManagers.filterIsInstance<X509TrustManager>().single()
    }

    companion object {
        private val prefix = "MCD-ADMIN-SETUP:1:"

        fun decode(input: String): Setup {
            // The size check runs on the raw input before any stripping or decoding, which caps
            // the work done on pasted or scanned text.
            require(input.length <= 1_048_576) { "Setup is too large" }
            val compact = compact(input)
            val json =
                if (compact.startsWith("MCD-ADMIN-SETUP:")) {
                    val currentPrefix =
                        if (compact.startsWith("MCD-ADMIN-SETUP:2:")) "MCD-ADMIN-SETUP:2:" else prefix
                    require(compact.startsWith(currentPrefix)) { "Unsupported setup version" }
                    String(
                        Base64.getUrlDecoder().decode(compact.removePrefix(currentPrefix)),
                        Charsets.UTF_8,
                    )
                }
                else {
                    input.trim()
                }
            val value = JSONObject(json)
            val version = value.getInt("version")
            // The version inside the JSON is checked separately from the prefix; with version 1
            // the family id must be absent or empty.
            require(version in 1..2)
            val familyId = value.optString("family_id")
            require(if (version == 2) familyId.matches(Regex("")) else familyId.isEmpty())
            val token = value.getString("administrator_token")
            require(token.length >= 32 && token.none { it == '\r' || it == '\n' })
            val rawAddresses = value.getJSONArray("addresses")
            // Between one and sixteen addresses are accepted. Each must parse as an HTTPS URL with
            // no credentials, no query, no fragment and a path of exactly /. Duplicates are
            // removed afterwards, so the list can end up shorter than the input.
            require(rawAddresses.length() in 1..16)
            val addresses =
                (0 until rawAddresses.length()).map { index ->
                    val url = rawAddresses.getString(index).toHttpUrl()
                    require(
                        url.isHttps &&
                            url.username.isEmpty() &&
                            url.password.isEmpty() &&
                            url.encodedPath == "/" &&
                            url.query == null &&
                            url.fragment == null,
                    )
                    url.toString().trimEnd(*charArrayOf())
                }.distinct()
            val ca =
                value.optString("")
                    .replace("", "\n")
                    .replace("", "\n")
            // The certificates are parsed only to validate them: certificates throws on malformed,
            // expired or non-CA entries, which rejects the whole setup, while the CA text itself
            // is what gets stored.
            if (ca.isNotBlank()) certificates(ca)
            return Setup(addresses, ca, token, familyId)
        }

        private fun certificates(pem: String): List<X509Certificate> {
            val regex = Regex("")
            require(regex.replace(pem, "").isBlank()) { "Invalid CA certificate" }
            return regex
                .findAll(pem)
                .map {
                    // Each match's captured body is compacted before Base64 decoding, so the line
                    // breaks inside a PEM block do not make decoding fail.
                    CertificateFactory.getInstance("").generateCertificate(
                        ByteArrayInputStream(Base64.getDecoder().decode(compact(it.groupValues[1]))),
                    ) as X509Certificate
                }
                .onEach {
                    // checkValidity throws if the certificate is expired or not yet valid at the
                    // current time. basicConstraints is -1 for a non-CA certificate, so only
                    // certificates marked as CA pass.
                    it.checkValidity()
                    require(it.basicConstraints >= 0) { "Expected CA certificate" }
                }
                .toList()
                .also { require(it.isNotEmpty()) { "Invalid CA certificate" } }
        }

        // Drops whitespace, space separators and format characters.
        private fun compact(value: String): String = value.filterNot { it.isWhitespace() || Character.isSpaceChar(it) || Character.getType(it) == Character.FORMAT.toInt() }
    }
}
