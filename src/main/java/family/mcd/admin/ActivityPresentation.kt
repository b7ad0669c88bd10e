/*
 * Sums a JSON activity report's "days" array into totals for display: browser observation seconds
 * by category, per-item entries under a chosen key, and seconds per website host. It also maps
 * category keys to string resources and app entries to readable names. Each summing method walks
 * every day in order and adds long values under the same key. A report without "days" gives an
 * empty result.
 */
package family.mcd.admin

import org.json.JSONArray
import org.json.JSONObject

internal object ActivityPresentation {
    fun browserCoverage(data: JSONObject): Map<String, Long> {
        val values = mutableMapOf<String, Long>()
        val days = data.optJSONArray("days") ?: return values
        for (i in 0 until days.length()) {
            val day = days.getJSONObject(i)
            val breakdown = day.optJSONObject("browser_observation_seconds")
            breakdown?.keys()?.forEach { key -> values[key] = (values[key] ?: 0L) + breakdown.optLong(key) }
            // Legacy time is this day's unidentified seconds minus its address-unavailable
            // seconds, clamped at zero per day. For example, 300 and 120 add 180, while 100 and
            // 150 add nothing rather than lowering earlier days.
            values["legacy"] = (values["legacy"] ?: 0L) + (day.optLong("unidentified_browser_seconds") - (breakdown?.optLong("document_address_unavailable") ?: 0L))
                .coerceAtLeast(0L)
        }
        // Zero totals are dropped, so "legacy" shows up only when some day contributed a positive
        // amount.
        return values.filterValues { it > 0 }
    }

    /**
     * Any key not listed, including "legacy", falls back to the legacy label.
     */
    fun browserLabel(key: String): Int = when (key) {
        "document_address_unavailable" -> R.string.browser_document_address_unavailable
        "pending" -> R.string.browser_pending
        "capture_unavailable" -> R.string.browser_capture_unavailable
        "no_document" -> R.string.browser_no_document
        "navigation" -> R.string.browser_navigation
        else -> R.string.browser_legacy
    }

    fun appName(app: JSONObject): String {
        // The name falls back from "name" to "display_name", then to the file name of the first
        // entry in "paths".
        val name = app.optString("name").ifBlank { app.optString("display_name") }
        if (name.isNotBlank()) return name
        val executablePath = app.optJSONArray("paths")?.optString(0).orEmpty()
        val executable = executablePath.replace('\\', '/')
            .substringAfterLast('/')
            .removeSuffix("")
            .lowercase()
        return when (executable) {
            "explorer" -> "File Explorer"
            "chrome" -> "Google Chrome"
            "msedge" -> "Microsoft Edge"
            "firefox" -> "Firefox"
            "code" -> "Visual Studio Code"
            "notepad" -> "Notepad"
            else -> executablePath.replace('\\', '/').substringAfterLast('/').removeSuffix("")
                .ifBlank { "Unknown application" }
        }
    }

    fun aggregate(data: JSONObject, key: String): List<Pair<String, JSONObject>> {
        val output = linkedMapOf<String, JSONObject>()
        val days = data.optJSONArray("days") ?: return emptyList()
        for (i in 0 until days.length()) {
            val entries = days.getJSONObject(i).optJSONObject(key) ?: continue
            entries.keys().forEach { id ->
                val source = entries.getJSONObject(id)
                val previous = output[id]
                // The stored entry is a copy of the latest day's object, with seconds summed
                // across days. An earlier icon_hash is kept when the latest is blank. Insertion
                // order of the linked map keeps ids in order of first appearance.
                output[id] = JSONObject(source.toString()).apply {
                    put("seconds", source.optLong("seconds") + (previous?.optLong("seconds") ?: 0L))
                    if (optString("icon_hash").isBlank()) put("icon_hash", previous?.optString("icon_hash").orEmpty())
                }
            }
        }
        return output.toList()
    }

    fun hosts(data: JSONObject): List<Pair<String, Long>> {
        val totals = linkedMapOf<String, Long>()
        val days = data.optJSONArray("days") ?: return emptyList()
        for (i in 0 until days.length()) {
            val websites = days.getJSONObject(i).optJSONObject("websites") ?: continue
            websites.keys().forEach { host -> totals[host] = (totals[host] ?: 0L) + websites.optLong(host) }
        }
        // Hosts are ordered by total seconds, highest first, with ties broken alphabetically by
        // host.
        return totals.filterValues { it > 0 }.toList().sortedWith(compareByDescending<Pair<String, Long>> { it.second }.thenBy { it.first })
    }
}
