/*
 * Sorts Pairs by the created string in descending order, compared as text rather than as parsed
 * dates.
 */
package family.mcd.admin

import org.json.JSONObject

class RequestCreatedComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues(((b as Pair<*, *>).second as JSONObject).optString("created"), ((a as Pair<*, *>).second as JSONObject).optString("created"))
}
