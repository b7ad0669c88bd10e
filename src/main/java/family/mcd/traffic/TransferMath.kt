/*
 * Helpers for deciding which requests count, estimating framing overhead and formatting byte
 * counts.
 */
package family.mcd.traffic

import java.util.Locale

object TransferMath {
    fun included(method: String, path: String): Boolean =
        method == "HEAD" || path !in setOf("/Android-Agent.apk", "/Android-Admin.apk", "/Linux-Admin.run", "/Windows-Agent.exe", "/v1/update/package") && !path.startsWith("/v1/update/patch/")

    /**
     * Counts 16,384-byte chunks, rounded up: 20,000 bytes is 2 chunks, giving 58 without http2 and
     * 76 with it.
     */
    fun overhead(bytes: Long, http2: Boolean = false): Long = if (bytes <= 0) 0 else ((bytes + 16_383) / 16_384) * (if (http2) 38 else 29)

    fun bytes(value: Long): String {
        var size = value.coerceAtLeast(0).toDouble()
        val units = arrayOf("B", "KiB", "MiB", "GiB", "TiB")
        var unit = 0
        while (size >= 1024.0 && unit < units.lastIndex) {
            size /= 1024.0
            unit++
        }
        // For example, 1536 becomes 1.5 KiB, while values under 1024 show whole bytes.
        return if (unit == 0) "${size.toLong()} B" else String.format(Locale.getDefault(), "%.1f %s", size, units[unit])
    }
}
