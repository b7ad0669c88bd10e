/*
 * Builds what is shared from a Setup: a download link for the agent or admin APK, the admin setup
 * code drawn as a QR matrix, and a reduced child setup code. downloadUrl picks the first
 * acceptable relay address and tries the active one first. matrix hands Setup.encode output to a
 * QR writer.
 */
package family.mcd.admin

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.net.URI
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object SetupQr {
    /**
     * The candidates are the active address first, then the setup's addresses, with duplicates
     * dropped. The first base that parses as a non-local HTTPS origin wins, and null is returned
     * if none qualifies.
     */
    fun downloadUrl(setup: Setup, active: String?, agent: Boolean): String? =
        (listOfNotNull(active) + setup.addresses)
            .distinct()
            .firstNotNullOfOrNull { base ->
                val uri = runCatching { URI(base) }.getOrNull() ?: return@firstNotNullOfOrNull null
                // URI.getHost keeps the brackets around IPv6 literals, so they are removed before
                // the host is compared with :: and ::1.
                val host = uri.host?.lowercase()?.removeSurrounding("[", "]") ?: return@firstNotNullOfOrNull null
                val unspecifiedAddress = host == "::" || host == "0.0.0.0"
                val loopback =
                    host == "localhost" ||
                        host.endsWith(".localhost") ||
                        host == "::1" ||
                        host == "" ||
                        host.startsWith("127.")
                // Bases with credentials, a query, a fragment or a path other than empty or a
                // single slash are skipped, as are loopback and unspecified hosts. The search then
                // moves to the next candidate.
                if (uri.scheme != "https" || uri.rawUserInfo != null || uri.rawQuery != null ||
                    uri.rawFragment != null || uri.rawPath != "" && uri.rawPath != "/" ||
                    loopback ||
                    unspecifiedAddress
                ) {
                    null
                } else {
                    "${base.trimEnd(*charArrayOf())}${if (agent) "/Android-Agent.apk" else "/Android-Admin.apk"}"
                }
            }

    fun matrix(setup: Setup): BitMatrix = matrix(setup.encode())

    /**
     * The child code reuses the addresses and CA but carries no administrator token or family id,
     * and its version is always 1.
     */
    fun childCode(setup: Setup): String =
        "MCD-CHILD-SETUP:1:" +
            Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(
                    JSONObject()
                        .put("version", 1)
                        .put("addresses", JSONArray(setup.addresses))
                        .put("", setup.ca)
                        .toString()
                        .toByteArray(Charsets.UTF_8),
                )

    /**
     * A requested size of 1 by 1 makes the writer return the QR code at its natural module size
     * with four modules of margin. Error correction level L leaves the most room for data in long
     * setup codes.
     */
    fun matrix(code: String): BitMatrix =
        QRCodeWriter().encode(
            code,
            BarcodeFormat.QR_CODE,
            1,
            1,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.L,
                EncodeHintType.MARGIN to 4,
            ),
        )
}
