package family.mcd.updates

/** The timing and version rules of automatic updates, free of Android state. */
object UpdatePolicy {
    /** How long the app must have been idle before an automatic install, in milliseconds. */
    private const val IDLE = 5L * 60_000L

    /**
     * True once the app has been idle for 5 minutes: no activity resumed and, for the agent, the
     * phone not in use. An unset start (-1) or one later than now is not idle.
     */
    fun inactive(elapsed: Long, idleSince: Long, resumed: Boolean, agent: Boolean, interactive: Boolean): Boolean =
        !resumed && !(agent && interactive) && idleSince in 0..elapsed - IDLE

    /** 5 minutes doubled per earlier failure: 5 minutes for 1, 320 minutes for 7. */
    fun retryDelay(failures: Int): Long = 5L * 60_000L shl (failures - 1)

    /**
     * Compares versions of three dot-separated numbers. Throws IllegalArgumentException (or its
     * NumberFormatException) for anything else.
     */
    fun newer(version: String, installed: String): Boolean {
        val candidate = numbers(version)
        val current = numbers(installed)
        for (index in 0 until 3) {
            if (candidate[index] != current[index]) return candidate[index] > current[index]
        }
        return false
    }

    private fun numbers(version: String): List<Long> = version.split('.').map { it.toLong() }.also {
        require(it.size == 3 && it.all { number -> number >= 0 }) { "Invalid version" }
    }

    /**
     * True when the deadline has passed. The elapsed-time deadline is used only when it was set in
     * this boot; otherwise the wall-clock one decides. An unset deadline (0) is due.
     */
    fun due(wall: Long, elapsed: Long, boot: Int, deadlineWall: Long, deadlineElapsed: Long, deadlineBoot: Int): Boolean =
        if (deadlineBoot == boot) elapsed >= deadlineElapsed else wall >= deadlineWall

    /**
     * Install constraints need API 34 and let an install finish without the user only when this
     * app is its own installer of record.
     */
    fun systemConstraints(sdk: Int, installer: String?, packageName: String): Boolean =
        sdk >= 34 && installer == packageName
}
