/*
 * Lists the nine allowed warning position keys, row by row across a three-by-three grid.
 */
package family.mcd.admin

object WarningPositions {
    val values =
        listOf(
            "top_left",
            "top_center",
            "top_right",
            "middle_left",
            "center",
            "middle_right",
            "bottom_left",
            "bottom_middle",
            "bottom_right",
        )
}
