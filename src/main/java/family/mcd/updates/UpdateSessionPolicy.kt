package family.mcd.updates

/** Decides what becomes of a stored install session, and which install callbacks belong to it. */
object UpdateSessionPolicy {
    enum class Recovery {
        /** The target version is installed and no session is left: the update is done. */
        INSTALLED,
        /** The stored session cannot finish: abandon it and offer the release again. */
        REBUILD,
        /** Nothing to do: no stored session, or one that may still finish. */
        KEEP,
    }

    /** Without the session's state: only a finished install is detected here. */
    fun recover(target: String?, installed: String, stored: Boolean, exists: Boolean): Recovery =
        recover(target, installed, stored, exists, false, false, false, false)

    /**
     * A stored session is rebuilt when it no longer exists, when it was neither committed (sealed)
     * nor is being written (active), or when its deadline passed. A committed session waiting for
     * the user's confirmation is kept past the deadline, as the user answers through the
     * notification or Update now.
     */
    fun recover(
        target: String?,
        installed: String,
        stored: Boolean,
        exists: Boolean,
        sealed: Boolean,
        active: Boolean,
        expired: Boolean,
        confirming: Boolean,
    ): Recovery = when {
        target != null && !exists && !UpdatePolicy.newer(target, installed) -> Recovery.INSTALLED
        !stored -> Recovery.KEEP
        !exists -> Recovery.REBUILD
        confirming && sealed -> Recovery.KEEP
        expired || !(sealed || active) -> Recovery.REBUILD
        else -> Recovery.KEEP
    }

    /**
     * True when the callback names the stored session and nonce, and the account is the one that
     * stored them.
     */
    fun callbackMatches(
        storedId: Int,
        id: Int,
        storedNonce: String?,
        nonce: String?,
        storedIdentity: String?,
        identity: String?,
    ): Boolean = id == storedId && storedNonce != null && nonce == storedNonce &&
        identity != null && identity == storedIdentity
}
