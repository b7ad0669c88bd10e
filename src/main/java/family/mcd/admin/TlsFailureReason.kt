/*
 * Maps a connection error to a short reason code by walking its cause chain and testing exception
 * types and lowercased message text in a fixed order, where the first rule that matches decides
 * the result. causes collects the chain, classify applies the rules, and NON_TLS_FAILURE is
 * returned when nothing TLS-related is found.
 */
package family.mcd.admin

import java.nio.file.AccessDeniedException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.util.Collections
import java.util.IdentityHashMap
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException

object TlsFailureReason {
    fun causes(error: Throwable): List<Throwable> {
        // An identity set stops the walk if a cause chain loops back on itself, and the 12-entry
        // cap limits very deep chains; the error itself is always the first element.
        val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        val result = mutableListOf<Throwable>()
        var current: Throwable? = error
        while (current != null && result.size < 12 && seen.add(current)) {
            result += current
            current = current.cause
        }
        return result
    }

    fun classify(error: Throwable): String {
        val chain = causes(error)
        val text =
            chain
                .joinToString(" ") { (it.message ?: "").take(4096) }
                .lowercase()

        // Storage access errors are checked first, so an AccessDeniedException wrapped inside an
        // SSLException, for example, still yields LOCAL_STORAGE_ACCESS_DENIED.
        if (chain.any { it is AccessDeniedException }) {
            return "LOCAL_STORAGE_ACCESS_DENIED"
        }
        if (
            chain.any {
                // Validity-period failures are recognised by type before any message text is
                // checked. This includes a CertPathValidatorException whose reason is EXPIRED or
                // NOT_YET_VALID.
                it is CertificateExpiredException ||
                    it is CertificateNotYetValidException ||
                    it is CertPathValidatorException &&
                        it.reason in listOf(
                            CertPathValidatorException.BasicReason.EXPIRED,
                            CertPathValidatorException.BasicReason.NOT_YET_VALID,
                        )
            }
        ) {
            return "CERTIFICATE_VALIDITY"
        }
        if (
            "certificate transparency" in text ||
            "does not conform to required transparency policy" in text ||
            "" in text
        ) {
            return "CERTIFICATE_TRANSPARENCY"
        }
        if (
            "trust anchor for certification path not found" in text ||
            "unable to find valid certification path" in text
        ) {
            return "UNKNOWN_TRUST_ANCHOR"
        }
        // A peer-unverified exception counts as a hostname mismatch only when some message
        // mentions hostname. The next rule matches subject alternative name messages whatever the
        // exception type.
        if (
            chain.any { it is SSLPeerUnverifiedException } &&
            "hostname" in text
        ) {
            return "HOSTNAME_MISMATCH"
        }
        if (
            "no subjectaltnames" in text ||
            "no subject alternative names matching" in text
        ) {
            return "HOSTNAME_MISMATCH"
        }
        if (
            chain.any {
                it is NoSuchAlgorithmException ||
                    it is InvalidKeyException
            } ||
            "signature not available" in text ||
            "unsupported signature algorithm" in text ||
            "algorithm constraints" in text
        ) {
            return "UNSUPPORTED_ALGORITHM"
        }
        // Any SSLException or CertificateException that no earlier rule explained is reported as
        // an unclassified TLS failure.
        if (
            chain.any {
                it is SSLException ||
                    it is CertificateException
            }
        ) {
            return "UNCLASSIFIED_TLS_FAILURE"
        }
        return "NON_TLS_FAILURE"
    }
}
