@file:JvmName("RelayClientKt")

package family.mcd.admin

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

internal fun bounded(stream: InputStream, limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    // Reads at most limit + 1 bytes, so callers can tell overflow from an exact fit: with limit
    // 262_144, a longer stream stops at 262_145 bytes.
    while (output.size() <= limit) {
        val count = stream.read(buffer, 0, minOf(buffer.size, limit + 1 - output.size()))
        if (count < 0) break
        output.write(buffer, 0, count)
    }
    return output.toByteArray()
}
