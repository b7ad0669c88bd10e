/*
 * Records why a connection failed and renders the record as a plain-text diagnostic report.
 * capture builds the record from a throwable and an optional setup, filtering and truncating each
 * value first. report writes the fields in a fixed order and adds the environment and current time
 * that the caller passes in. Without recoveredAt the report says the connection failed; with it,
 * the report shows a past failure that recovered.
 */
package family.mcd.admin

import java.io.ByteArrayInputStream
import java.net.URI
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Instant
import javax.net.ssl.SSLContext

data class ConnectionDiagnostic(
  val at: String,
  val source: String,
  val endpoints: List<String>,
  val roots: List<String>,
  val classes: List<String>,
  val reason: String,
  val tlsProvider: String,
  val recoveredAt: String? = null,
) {
  /**
   * Roots print one per line after their heading. The peer chain line is fixed text, whatever the
   * fields hold.
   */
  fun report(environment: String, now: String): String =
    buildString {
      append("MCD connection diagnostics\n")
      append(environment).append('\n')
      append("Phone UTC now: ").append(now).append('\n')
      append("Failure UTC: ").append(at).append('\n')
      append("Connection: ").append(source).append('\n')
      append("Reason: ").append(reason).append('\n')
      append("TLS provider: ").append(tlsProvider).append('\n')
      // An empty endpoint list joins to an empty string, so it prints as unavailable.
      append("Relay endpoints: ").append(endpoints.joinToString(", ").ifEmpty { "unavailable" }).append('\n')
      append("Imported CA certificates:\n")
      roots.forEach { append(it).append('\n') }
      append("Exception classes: ").append(classes.joinToString(" → ")).append('\n')
      append("Peer chain: unavailable after failed handshake\n")
      append(
        if (recoveredAt == null) {
          "Result: failed; no verified recovery recorded"
        } else {
          "Previous failure; recovered UTC: $recoveredAt"
        },
      ).append('\n')
    }

  companion object {
    /**
     * A null setup gives no endpoints and a placeholder roots line. The TLS provider name keeps
     * only letters, digits, spaces, dots, underscores and hyphens, up to 80 characters.
     */
    fun capture(error: Throwable, setup: Setup?, source: String, at: String = Instant.now().toString()) =
      ConnectionDiagnostic(
        at = at,
        // Only the known label is kept; anything else is reported generically.
        source = source.takeIf { it == "candidate setup" } ?: "saved connection",
        endpoints = setup?.addresses.orEmpty().mapNotNull(::endpoint).take(16),
        roots = setup?.let(::roots) ?: listOf("Unavailable: setup could not be decoded"),
        classes = TlsFailureReason.causes(error).map(::known),
        reason = TlsFailureReason.classify(error),
        tlsProvider = runCatching { SSLContext.getInstance("TLS").provider.name }
          .getOrDefault("unavailable").filter { it.isLetterOrDigit() || it in " ._-" }.take(80),
      )

    // Class name of a cause, or a placeholder when it looks unexpected.
    private fun known(error: Throwable) =
      error::class.java.name.take(160).takeIf { it.matches(Regex("[A-Za-z0-9_.$]+")) } ?: "Exception"

    // Host and port of a relay address, or null when it cannot be shown safely.
    private fun endpoint(value: String): String? = runCatching {
      val uri = URI(value)
      // Brackets are stripped before the character check, so an IPv6 host passes. Because
      // runCatching is inline, return null exits endpoint itself.
      val host = uri.host?.removeSurrounding("[", "]")
        ?.takeIf { it.matches(Regex("[A-Za-z0-9.:%_-]{1,253}")) } ?: return null
      val display = if (host.contains(':')) "[$host]" else host
      "$display:${uri.port.takeIf { it > 0 } ?: 443}"
    }.getOrNull()

    // Fingerprints and validity of the imported CA certificates.
    private fun roots(setup: Setup): List<String> {
      if (setup.ca.isBlank()) return listOf("System trust store; no imported CA")
      return runCatching {
        // The CA text may hold several certificates and at most 16 are listed. Any parse or cast
        // failure replaces the whole list with one placeholder line.
        CertificateFactory.getInstance("X.509").generateCertificates(
          setup.ca.toByteArray(Charsets.UTF_8).inputStream(),
        ).take(16).mapIndexed { index, certificate ->
          val cert = certificate as X509Certificate
          // Hashes the DER encoding, giving 64 lowercase hex characters.
          val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest(cert.encoded).joinToString("") { "%02x".format(it) }
          "CA ${index + 1}: SHA-256 $fingerprint; " +
            "valid ${cert.notBefore.toInstant()} to ${cert.notAfter.toInstant()}"
        }
      }.getOrDefault(listOf("Unavailable: imported certificate parsing failed"))
    }
  }
}
