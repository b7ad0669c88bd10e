package family.mcd.admin

import android.os.SystemClock
import family.mcd.updates.Updates
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Listens to the relay's event socket for one connection. Every callback moves to the main thread
 * and is dropped once the model has started or stopped again, or has moved on to another socket.
 */
internal class SocketListener(
    private val model: ParentModel,
    private val generation: Long,
    private val relay: RelayClient,
) : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) = current(webSocket) {
        model.socketLive = true
        model.socketRetry = 1000L
        model.publish()
    }

    /**
     * `{"type":"changed"}` hints a refresh, at most one per 10 s: a hint within 10 s of the last
     * one is queued for the rest of the interval, and further hints join the queued one.
     * `{"type":"update","version":..,"sha256":..}` hints an app update.
     */
    override fun onMessage(webSocket: WebSocket, text: String) = current(webSocket) {
        val event = runCatching { JSONObject(text) }.getOrNull() ?: return@current
        when (event.optString("type")) {
            "changed" -> if (!model.usageHintQueued) {
                model.usageHintQueued = true
                val wait = model.lastUsageHint + 10_000L - SystemClock.elapsedRealtime()
                model.main.postDelayed(model.usageHint, wait.coerceAtLeast(0L))
            }
            "update" -> Updates.controller.hinted(event.optString("version"), event.optString("sha256"))
        }
    }

    /** The relay closed its side, so this side closes too; onClosed then reconnects. */
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        webSocket.close(1000, null)
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(webSocket)

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost(webSocket)

    private fun lost(webSocket: WebSocket) = current(webSocket) {
        model.socket = null
        model.socketLive = false
        model.reconnectSocket(relay, generation)
        model.publish()
    }

    private fun current(webSocket: WebSocket, action: () -> Unit) {
        model.main.post {
            if (generation == model.epoch && model.socket === webSocket) action()
        }
    }
}
