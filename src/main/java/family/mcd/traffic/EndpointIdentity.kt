/*
 * Keeps one persistent UUIDv7 per install in a configured directory and attaches it to OkHttp
 * requests. configure must run before load or interceptor, or load fails its null check. load
 * creates the id file once under an exclusive file lock, writing through a temp file and an atomic
 * rename. Every call then reads the file back and validates it. interceptor reads the id once and
 * adds it to each request.
 */
package family.mcd.traffic

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import java.util.UUID
import okhttp3.Interceptor

object EndpointIdentity {
    private var directory: File? = null

    @Synchronized
    fun configure(context: Context) = configure(context.noBackupFilesDir)

    @Synchronized
    fun configure(path: File) {
        directory = path
    }

    // UUIDv7: 48-bit millisecond timestamp followed by random bits
    fun newId(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        val time = System.currentTimeMillis()
        // Writes the timestamp big-endian into bytes 0–5: i=0 shifts by 40 bits and i=5 by 0, so
        // only the low 48 bits of the milliseconds are kept.
        for (i in 0 until 6) bytes[i] = (time ushr (8 * (5 - i))).toByte()
        // Puts version nibble 7 in the high half of byte 6. The next line sets the top two bits of
        // byte 8 to 10, which load checks as variant 2.
        bytes[6] = ((bytes[6].toInt() and 0x0f) or 0x70).toByte()
        bytes[8] = ((bytes[8].toInt() and 0x3f) or 0x80).toByte()
        val value = ByteBuffer.wrap(bytes)
        return UUID(value.long, value.long).toString()
    }

    @Synchronized
    fun load(): String {
        val owner = checkNotNull(directory) { "Endpoint identity storage is not configured" }
        if (!owner.isDirectory && !owner.mkdirs()) {
            throw IllegalStateException("Endpoint identity directory unavailable")
        }
        val identity = File(owner, "endpoint-v7.uuid").toPath()
        // The lock file serializes creation across processes, since @Synchronized covers only
        // threads in this process. Existence is checked under the lock so that concurrent first
        // calls do not both write.
        RandomAccessFile(File(owner, "endpoint-v7.lock"), "rw").use { file ->
            file.channel.use { locked ->
                locked.lock().use {
                    if (!Files.exists(identity)) {
                        val temp = Files.createTempFile(
                            owner.toPath(),
                            ".endpoint-",
                            ".tmp",
                            PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")),
                        )
                        try {
                            FileOutputStream(temp.toFile()).use { output ->
                                output.write("${newId()}\n".toByteArray())
                                output.fd.sync()
                            }
                            // The atomic rename means readers see either no file or a complete,
                            // synced id. After a successful move deleteIfExists finds nothing;
                            // after a failure it removes the partial temp file.
                            Files.move(temp, identity, StandardCopyOption.ATOMIC_MOVE)
                        } finally {
                            Files.deleteIfExists(temp)
                        }
                    }
                }
            }
        }
        val value = String(Files.readAllBytes(identity)).trim()
        val parsed = UUID.fromString(value)
        // Rejects any id not in canonical lowercase form: an uppercase copy parses but fails the
        // string comparison.
        require(parsed.version() == 7 && parsed.variant() == 2 && parsed.toString() == value) { "Invalid endpoint identity" }
        return value
    }

    fun interceptor(kind: String): Interceptor {
        require(kind == "agent" || kind == "admin")
        // The id is read once here, so the interceptor keeps the value it was built with; this
        // also throws if configure has not run.
        val identity = load()
        return Interceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .header("X-MCD-Endpoint-ID", identity)
                    .header("X-MCD-Endpoint-Kind", kind)
                    .build(),
            )
        }
    }
}
