/*
 * Connects the shared update machinery to this app's stored credentials and relay client. The host
 * reports itself as non-agent and holds back installs while an interaction is pending. Each source
 * it opens wraps its own RelayClient and converts between the relay's AppUpdate and
 * UpdateArtifact.
 */
package family.mcd.admin

import android.app.Application
import family.mcd.updates.UpdateArtifact
import family.mcd.updates.UpdateHost
import family.mcd.updates.UpdateSource
import family.mcd.updates.Updates
import java.io.File

internal object ParentUpdates {
    /**
     * Volatile, so a write on one thread is seen when beforeInstall runs on another.
     */
    @Volatile
    var interactionPending: Boolean = false

    fun initialize(app: Application) {
        Updates.initialize(app, object : UpdateHost {
            override val agent: Boolean = false
            // Any failure while loading or hashing the credentials yields null instead of
            // throwing.
            override fun identity(): String? = runCatching {
                CredentialStore(app).load()?.let { UpdateArtifact.identity(it.json().toString().toByteArray()) }
            }.getOrNull()

            override fun beforeInstall(): Boolean = !interactionPending

            override fun open(): UpdateSource {
                // Each call creates a new RelayClient, which the source's close releases.
                val credentials = CredentialStore(app).load() ?: error("Setup required")
                val client = RelayClient(credentials, app.cacheDir)
                return object : UpdateSource {
                    override fun metadata(): UpdateArtifact = client.updateInfo().let {
                        UpdateArtifact(it.version, it.sha256, it.size, it.downloadUrl)
                    }

                    override fun download(info: UpdateArtifact, destination: File) =
                        client.downloadUpdate(
                            AppUpdate(info.version, info.sha256, info.size, info.downloadUrl),
                            destination
                        )

                    override fun close() = client.close()
                }
            }
        })
    }
}
