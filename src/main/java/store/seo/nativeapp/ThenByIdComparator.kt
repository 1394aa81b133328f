/*
 * Wraps another product comparator and breaks its ties by product id.
 */
package store.seo.nativeapp

import kotlin.comparisons.compareValues

class ThenByIdComparator(
    private val previous: Comparator<Product>
): Comparator<Product> {
    override fun compare(
        a: Product,
        b: Product
    ): Int {
        val first = previous.compare(a, b)
        if (first != 0) return first
        // Ids compare as strings, so "10" sorts before "9".
        return compareValues(a.id, b.id)
    }
}
