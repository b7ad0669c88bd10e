/*
 * Stores PNG icons on disk under names that are the lowercase hex SHA-256 of their bytes. Both
 * read and write check that name and run valid before returning or storing bytes. read deletes
 * files that fail and refreshes the modification time of files that pass. write stages bytes in a
 * temporary file, renames it to the hash, then evicts the oldest hash-named files by modification
 * time.
 */
package family.mcd.admin

import java.io.File
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.zip.CRC32

/** Small content-addressed PNG cache. */
class IconDiskCache(
    private val directory: File,
    private val limit: Long = 32L shl 20
) {
    private fun valid(hash: String, bytes: ByteArray): Boolean {
        // 33 bytes is the smallest possible input: an 8-byte signature plus a 25-byte IHDR chunk,
        // which is 12 bytes of framing and 13 bytes of data.
        val png = bytes.size in 33..65_536 && bytes.copyOfRange(0, 8)
            .contentEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) &&
            bytes.copyOfRange(12, 16).contentEquals("IHDR".toByteArray(Charsets.US_ASCII))
        if (!png) return false
        // ByteBuffer is big-endian by default, so width and height are read from offsets 16 and
        // 20.
        val size = ByteBuffer.wrap(bytes, 16, 8)
        val width = size.int
        val height = size.int
        // Icons are limited to 64x64 pixels.
        if (width !in 1..64 || height !in 1..64) return false
        if (ByteBuffer.wrap(bytes, 8, 4).int != 13) return false
        val depth = bytes[24].toInt() and 0xff
        val color = bytes[25].toInt() and 0xff
        // An unknown colour type yields an empty list, so any depth fails the check below.
        val depths = when (color) {
            0 -> listOf(1, 2, 4, 8, 16)
            2, 6 -> listOf(8, 16)
            3 -> listOf(1, 2, 4, 8)
            4 -> listOf(8, 16)
            else -> emptyList()
        }
        // Compression and filter method must be 0, and interlace must be 0 or 1.
        if (depth !in depths || bytes[26] != 0.toByte() ||
            bytes[27] != 0.toByte() || bytes[28] !in 0..1
        ) return false
        var offset = 8
        var sawData = false
        var trailerStart = -1
        // Each chunk takes 12 + length bytes, for example IHDR at offset 8 moves offset to 33.
        while (offset + 12 <= bytes.size) {
            val length = ByteBuffer.wrap(bytes, offset, 4).int
            // A length of 2^31 or more reads as negative; the upper bound keeps the CRC read
            // inside the array.
            if (length < 0 || length > bytes.size - offset - 12) return false
            val type = String(bytes, offset + 4, 4, Charsets.US_ASCII)
            val crc = CRC32()
            crc.update(bytes, offset + 4, length + 4)
            // The mask makes the stored CRC unsigned so it compares with CRC32.value.
            val expected = ByteBuffer.wrap(bytes, offset + 8 + length, 4).int.toLong() and 0xffff_ffffL
            if (crc.value != expected) return false
            if (type == "IHDR" && offset != 8) return false
            if (type == "IDAT" && length > 0) sawData = true
            offset += 12 + length
            if (type == "IEND") {
                // An empty IEND chunk must end the file.
                if (length == 0 && offset == bytes.size) trailerStart = offset
                break
            }
        }
        // At least one non-empty IDAT is required, and the SHA-256 of the
        // content must match its filename.
        return trailerStart > 0 && sawData &&
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(it) } == hash
    }

    @Synchronized
    fun read(hash: String): ByteArray? {
        // Only this pattern reaches File, so hash can't hold a path separator.
        if (!hash.matches(Regex("[a-f0-9]{64}"))) return null
        val file = File(directory, hash)
        return try {
            // Refuse to load an unexpectedly large file before buffering it
            // into memory.
            if (file.length() > 256L shl 10) { file.delete(); return null }
            val bytes = file.readBytes()
            if (!valid(hash, bytes)) { file.delete(); return null }
            // The fresh timestamp keeps this file late in write's eviction order.
            file.setLastModified(System.currentTimeMillis())
            bytes
        } catch (_: Exception) { null }
    }

    @Synchronized
    fun write(hash: String, bytes: ByteArray): Boolean {
        if (!hash.matches(Regex("[a-f0-9]{64}")) || !valid(hash, bytes)) return false
        var temporary: File? = null
        return try {
            if (!directory.isDirectory && !directory.mkdirs()) return false
            // The temporary name fails the hash pattern, so eviction never counts it.
            temporary = File.createTempFile("icon-", ".tmp", directory)
            temporary.outputStream().use { it.write(bytes) }
            val target = File(directory, hash)
            if (!temporary.renameTo(target)) { temporary.delete(); return false }
            target.setLastModified(System.currentTimeMillis())
            val files = directory.listFiles()
                ?.filter { it.name.matches(Regex("[a-f0-9]{64}")) }
                ?.sortedBy { it.lastModified() }
                .orEmpty()
            // Evict the least recently used files until the cache fits its limit.
            var used = files.sumOf { it.length() }
            for (file in files) {
                // With limit 100 and oldest-first sizes 60, 50, 30, used 140 drops to 80 after one
                // deletion.
                if (used <= limit) break
                val length = file.length()
                if (file.delete()) used -= length
            }
            true
        } catch (_: Exception) {
            false
        } finally {
            // After a successful rename the temporary path no longer exists, so this only removes
            // leftovers from failures.
            temporary?.delete()
        }
    }

    fun accepts(hash: String, bytes: ByteArray): Boolean = valid(hash, bytes)
}
