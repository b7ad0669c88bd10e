/*
 * Keeps the last accepted overview and its revision, and takes either a full document or a patch.
 * A failed parse or check leaves the state unchanged and throws InvalidOverviewException.
 */
package family.mcd.admin

import org.json.JSONObject

class OverviewCache {
    private var value: Any? = null
    var revision = ""
        private set

    fun accept(text: String): JSONObject = try {
        val source = (OverviewJson.parse(text) as Map<*, *>).toMutableMap()
        val expected = source.remove("revision") as String
        val next = if (source.containsKey("patch")) {
            // A patch is applied only over a held value whose revision equals the stated base.
            require(value != null && source["base"] == revision)
            OverviewJson.merge(value, source["patch"])
        } else {
            source
        }
        require(OverviewJson.revision(next) == expected)
        JSONObject(OverviewJson.canonical(next)).also {
            value = next
            revision = expected
        }
    } catch (error: Exception) {
        throw InvalidOverviewException(error)
    }
}
