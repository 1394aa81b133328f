/*
 * Orders products by ascending sort value alone; ties compare as equal.
 */
package store.seo.nativeapp

import kotlin.comparisons.compareValues

class ProductSortComparator: Comparator<Product> {
    override fun compare(
        a: Product,
        b: Product
    ): Int {
        return compareValues(a.sort, b.sort)
    }
}
