/*
 * Restores the scroll position of a person screen. It prefers an anchor row whose tag matches
 * anchorID and otherwise falls back to the saved scrollY.
 */
package family.mcd.admin

import family.mcd.admin.databinding.ScreenPersonBinding

class RestorePositionRunnable(
    private val activity: MainActivity,
    private val binding: ScreenPersonBinding,
    private val raw: String,
    private val anchorOffset: Int,
    private val scrollY: Int,
    private val anchorID: Any?
) : Runnable {
    override fun run() {
        // Does nothing if the shown screen or activity changed after this runnable was created.
        if (activity.person !== binding || activity.lastActivity != raw) return
        val positionedAnchor = activity.activityAnchors(binding.rows).firstOrNull { anchorID != null && it.tag == anchorID }
        // Puts the anchor anchorOffset pixels below the top of the viewport. For example, a rows
        // top of 40, an anchor top of 300 and an offset of 100 scroll to 240.
        val position: Int = if (positionedAnchor != null) binding.rows.top + activity.activityTop(positionedAnchor, binding.rows) - anchorOffset else scrollY
        binding.scroll.scrollTo(0, position)
    }
}
