/*
 * Sorts Pairs by their JSONObject's seconds field in descending order, because b is compared
 * before a. A missing field reads as 0.
 */
package family.mcd.admin

import org.json.JSONObject

class PersonSecondsComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues(
        ((b as Pair<*, *>).second as JSONObject).optLong("seconds"),
        ((a as Pair<*, *>).second as JSONObject).optLong("seconds")
    )
}
