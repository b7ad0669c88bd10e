/*
 * Tests CredentialStore's round trip, and SocketListener's rule that only a listener of the
 * model's current epoch, acting on the model's current socket, changes socket state. Socket is a
 * WebSocket whose methods do nothing, and the 101 response stands in for a completed upgrade.
 */
package family.mcd.admin.support

import android.os.Looper
import family.mcd.admin.CredentialStore
import family.mcd.admin.ParentApplication
import family.mcd.admin.ParentModel
import family.mcd.admin.RelayClient
import family.mcd.admin.Setup
import family.mcd.admin.SocketListener
import java.io.IOException
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = ParentApplication::class)
class SupportTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val setup = Setup(listOf("https://127.0.0.1:8443/"), "", "t".repeat(40))

    @Test
    fun credentialsRoundTripAndClear() {
        val store = CredentialStore(app)
        assertNull(store.load())
        store.save(setup)
        // A second store instance must read what the first one saved.
        val loaded = CredentialStore(app).load()!!
        assertEquals(setup.addresses, loaded.addresses)
        assertEquals(setup.token, loaded.token)
        store.clear()
        assertNull(store.load())
    }

    private class Socket : WebSocket {
        override fun request() = Request.Builder().url("https://127.0.0.1:8443/").build()
        override fun queueSize() = 0L
        override fun send(text: String) = true
        override fun send(bytes: ByteString) = true
        override fun close(code: Int, reason: String?) = true
        override fun cancel() = Unit
    }

    @Test
    fun socketListenerActsOnlyForTheCurrentGenerationAndSocket() {
        val model = ParentModel(app)
        val relay = RelayClient(setup)
        val socket = Socket()
        val opened = Response.Builder().request(socket.request()).protocol(Protocol.HTTP_1_1)
            .code(101).message("Switching Protocols").build()
        model.socket = socket
        model.socketRetry = 4000L
        // stale carries an epoch one below the model's; current carries the model's own.
        val stale = SocketListener(model, model.epoch - 1, relay)
        val current = SocketListener(model, model.epoch, relay)
        val main = shadowOf(Looper.getMainLooper())

        // Events from the stale listener, and a failure on a different socket, must leave the
        // model untouched.
        stale.onOpen(socket, opened)
        stale.onFailure(socket, IOException(), null)
        current.onFailure(Socket(), IOException(), null)
        main.idle()
        assertSame(socket, model.socket)
        assertFalse(model.socketLive)
        // socketRetry keeps the 4000 set above, so no retry state was reset.
        assertEquals(4000L, model.socketRetry)

        current.onOpen(socket, opened)
        main.idle()
        assertTrue(model.socketLive)
        // Opening marks the socket live and resets the retry delay to 1000 ms.
        assertEquals(1000L, model.socketRetry)

        current.onClosed(socket, 1000, "")
        main.idle()
        assertNull(model.socket)
        assertFalse(model.socketLive)
        // The close clears the socket, and the delay becomes 2000 ms, twice the 1000 set on open.
        assertEquals(2000L, model.socketRetry)
        relay.close()
    }
}
