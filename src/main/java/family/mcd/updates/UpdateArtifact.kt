package family.mcd.updates

import android.content.Context
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/** A release offered by the relay: its version, the SHA-256 and size of the APK, and where it came from. */
class UpdateArtifact(
    val version: String,
    val sha256: String,
    val size: Long,
    val downloadUrl: String = "",
) {
    fun json(): JSONObject = JSONObject()
        .put("version", version)
        .put("sha256", sha256)
        .put("size", size)
        .put("download_url", downloadUrl)

    /** Throws UpdateRejected unless [file] has exactly this size and SHA-256. */
    fun verify(context: Context, file: File) {
        if (file.length() != size) throw UpdateRejected("Update size mismatch")
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(65_536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        if (hex(digest.digest()) != sha256) throw UpdateRejected("Update hash mismatch")
    }

    companion object {
        fun decode(json: JSONObject) = UpdateArtifact(json.getString("version"),
            json.getString("sha256"), json.getLong("size"), json.getString("download_url"))

        /** Lowercase hex SHA-256 of [bytes], so equal accounts give equal identities. */
        fun identity(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    }
}
