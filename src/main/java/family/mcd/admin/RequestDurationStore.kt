/*
 * Keeps a duration choice, a selection number plus custom minutes text, in private shared
 * preferences, and checks it with Rules.duration on both load and save.
 */
package family.mcd.admin

import android.content.Context

class RequestDurationStore(context: Context) {
    private val prefs = context.getSharedPreferences("request_defaults", Context.MODE_PRIVATE)
    /**
     * A stored pair that Rules.duration rejects, such as the default selection 0, makes load
     * return 0 with empty text.
     */
    fun load(): Pair<Int, String> = try {
        val choice = prefs.getInt("selection", 0) to (prefs.getString("custom", "") ?: "")
        Rules.duration(choice.first, choice.second); choice
    } catch (_: Exception) { 0 to "" }

    fun save(choice: Pair<Int, String>) {
        Rules.duration(choice.first, choice.second)
        prefs.edit().putInt("selection", choice.first)
            .putString("custom", if (choice.first == 6) choice.second else "").apply()
    }
}
