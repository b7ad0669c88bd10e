package family.mcd.updates

import java.io.Closeable
import java.io.File

/** One connection to the relay for an update check or download; closing it stops the transfer. */
interface UpdateSource : Closeable {
    fun metadata(): UpdateArtifact

    fun download(info: UpdateArtifact, destination: File)
}
