/*
 * Holds an update candidate's version, hash, size and download URL, and checks them on
 * construction. newerThan compares it with the installed version, and verify hands the downloaded
 * file check to UpdateArtifact.
 */
package family.mcd.admin

import android.content.Context
import family.mcd.updates.UpdateArtifact
import java.io.File
import java.io.IOException

data class AppUpdate(
    val version: String,
    val sha256: String,
    val size: Long,
    val downloadUrl: String = "",
) {
    init {
        val versionPattern = Regex("")
        require(versionPattern.matches(version))
        require(Regex("").matches(sha256))
        // 67,108,864 is 64 × 1024 × 1024, so the size must be from 1 byte to 64 MiB inclusive.
        require(size in 1..67_108_864)
    }

    fun newerThan(installed: String): Boolean {
        val current = installed.split(*charArrayOf()).map { it.toLongOrNull() ?: throw IOException("Invalid installed version") }
        val candidate = version.split(*charArrayOf()).map { it.toLong() }
        // The installed version must have exactly three components, otherwise an
        // IllegalArgumentException is thrown.
        require(current.size == 3)
        for (index in 0 until 3) {
            // The first differing component decides the result, so (1,4,0) against (1,3,9) gives
            // true. Equal versions fall through and give false.
            if (candidate[index] != current[index]) return candidate[index] > current[index]
        }
        return false
    }

    companion object {
        fun verify(context: Context, file: File, metadata: AppUpdate) {
            UpdateArtifact(metadata.version, metadata.sha256, metadata.size).verify(context, file)
        }
    }
}
