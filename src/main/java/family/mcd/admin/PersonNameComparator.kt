/*
 * Orders Pair elements ascending by their String second component.
 */
package family.mcd.admin

class PersonNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues(
        (a as Pair<*, *>).second as String,
        (b as Pair<*, *>).second as String
    )
}
