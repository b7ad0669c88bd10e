package family.mcd.admin

/**
 * Guards the local-network permission request so that only one request is in
 * flight at a time.
 */
class LocalNetworkPermissionGate(
    private val sdk: Int,
    private val granted: () -> Boolean,
    private val launchRequest: () -> Unit,
    private val launchSettings: () -> Unit,
    private val available: () -> Boolean = { sdk >= 37 },
    private val previouslyRequested: () -> Boolean = { false },
    private val recordRequest: () -> Unit = {}
) {
    enum class Result { REQUESTED, ALREADY_ALLOWED, SETTINGS, IN_FLIGHT }
    var requesting: Boolean = false
        private set

    fun supported(): Boolean = available()
    fun allowed(): Boolean = !supported() || granted()

    fun request(): Result {
        // Checked first, so a pending request never opens settings.
        if (requesting) return Result.IN_FLIGHT
        if (!supported()) { openSettings(); return Result.SETTINGS }
        if (granted()) return Result.ALREADY_ALLOWED
        requesting = true
        try {
            // Record the request before launching it.
            recordRequest()
            launchRequest()
        } catch (error: RuntimeException) {
            requesting = false
            throw error
        }
        return Result.REQUESTED
    }

    /**
     * Requests the permission automatically, unless it is already granted, was
     * requested before, or a request is in flight.
     */
    fun requestAutomatically(): Boolean =
        supported() && !granted() && !previouslyRequested() && !requesting &&
            request() == Result.REQUESTED

    // Must be called when the request finishes; until then request() returns IN_FLIGHT.
    fun completed() { requesting = false }
    fun openSettings() = launchSettings()
}
