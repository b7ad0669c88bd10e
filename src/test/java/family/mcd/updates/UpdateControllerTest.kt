/*
 * Runs the update path against a MockWebServer relay. UpdateArtifact.verify must refuse a file
 * whose hash is wrong. Updates.controller, wired through an UpdateHost whose UpdateSource calls
 * ArtifactTransport, must find the relay's 99.0.0 with a HEAD request and fetch the bytes with a
 * GET once staged. The second test depends on call order: WorkManager, then Updates.initialize,
 * then the controller's check, stage and second check, and only then readyFile.
 */
package family.mcd.updates

import android.app.Application
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateControllerTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun verifyRejectsWrongHash() {
        val file = File(app.cacheDir, "update.apk").apply { writeBytes(ByteArray(10)) }
        val artifact = UpdateArtifact("2.0.0", UpdateArtifact.identity(ByteArray(9)), 10L)
        // The size 10 matches the file, so the rejection can only come from the hash: the identity
        // is computed over nine zero bytes, while the file holds ten.
        assertThrows(UpdateRejected::class.java) { artifact.verify(app, file) }
    }

    @Test
    fun checkKeepsTheRelaysNewerReleaseAndDownloadsIt() {
        // The bytes count upward and wrap, so a download that is reordered or cut short fails the
        // final byte-for-byte comparison.
        val apk = ByteArray(4_000) { it.toByte() }
        MockWebServer().use { relay ->
            // Answers the metadata (HEAD) and the download (GET) of the wire form in ArtifactTransport.
            relay.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    // The expected path has a double slash because the address ends in "/" and the
                    // path handed to ArtifactTransport starts with one.
                    if (request.url.encodedPath != "//Android-Admin.apk") return MockResponse.Builder().code(404).build()
                    val answer = MockResponse.Builder()
                        .setHeader("X-MCD-Admin-Version", "99.0.0")
                        .setHeader("X-MCD-SHA256", UpdateArtifact.identity(apk))
                    // Only the HEAD answer carries Content-Length, and only the GET answer carries
                    // a body.
                    return if (request.method == "HEAD") answer.setHeader("Content-Length", apk.size).build()
                    else answer.body(Buffer().write(apk)).build()
                }
            }
            relay.start()
            val client = OkHttpClient()
            // Addresses keep their trailing slash, as the app's do.
            val addresses = listOf(relay.url("/").toString())
            // Another test in the same process may already have set up WorkManager, and
            // initializing it a second time throws.
            if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
            Updates.initialize(app, object : UpdateHost {
                override val agent = false
                override fun identity() = "account"
                override fun beforeInstall() = true
                override fun open() = object : UpdateSource {
                    override fun metadata() = ArtifactTransport.metadata(client, addresses,
                        "/Android-Admin.apk", "X-MCD-Admin-Version") { Request.Builder().url(it) }
                    override fun download(info: UpdateArtifact, destination: File) =
                        ArtifactTransport.download(client, addresses, "/Android-Admin.apk",
                            "X-MCD-Admin-Version", info, destination) { Request.Builder().url(it) }
                    override fun close() = Unit
                }
            })
            val controller = Updates.controller
            // The version and size asserted next come from the relay's headers, since
            // checkBlocking(true) is the only call made before them.
            assertTrue(controller.checkBlocking(true))
            assertEquals("99.0.0", controller.available?.version)
            assertEquals(apk.size.toLong(), controller.available?.size)
            // takeRequest returns the earliest recorded request, so this shows the check went out
            // as HEAD before any GET.
            assertEquals("HEAD", relay.takeRequest().method)
            controller.stageForTest()
            // Queued behind the download on the controller's single executor; not yet due, so it
            // only waits.
            controller.checkBlocking(false)
            assertNotNull(controller.readyFile)
            // The staged file must equal the served bytes, not merely match their length.
            assertTrue(apk.contentEquals(controller.readyFile!!.readBytes()))
        }
    }
}
