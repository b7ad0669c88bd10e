/*
 * Orders by thenBy first, and breaks ties by the app name taken from each Pair's JSONObject second
 * component.
 */
package family.mcd.admin

import org.json.JSONObject

class PersonAppNameThenComparator<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int = thenBy.compare(a, b).takeIf { it != 0 }
        ?: compareValues(
            ActivityPresentation.appName((a as Pair<*, *>).second as JSONObject),
            ActivityPresentation.appName((b as Pair<*, *>).second as JSONObject)
        )
}
