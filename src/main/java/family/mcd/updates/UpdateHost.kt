package family.mcd.updates

import org.json.JSONObject

/** What the update machinery needs from the app that it updates. */
interface UpdateHost {
    /** True for the child's agent app, which also waits for the screen to be off or locked. */
    val agent: Boolean

    /** Digest of the stored account, or null when there is none. */
    fun identity(): String?

    /** False holds the install back until a later attempt. */
    fun beforeInstall(): Boolean

    fun open(): UpdateSource

    /** Receives each stage change of an update attempt. */
    fun report(body: JSONObject) = Unit

    /** Called after an update was found installed. */
    fun recovered() = Unit
}
