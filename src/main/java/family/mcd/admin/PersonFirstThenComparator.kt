/*
 * Orders by thenBy first, and breaks ties by each Pair's first component compared as a Comparable.
 */
package family.mcd.admin

class PersonFirstThenComparator<T>(private val thenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        thenBy.compare(a, b).takeIf { it != 0 } ?: compareValues(
            (a as Pair<*, *>).first as Comparable<Any>,
            (b as Pair<*, *>).first as Comparable<Any>
        )
}
