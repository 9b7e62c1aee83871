/*
 * Orders pairs by their second value, largest first; nulls sort last because the arguments are
 * swapped.
 */
package com.example.itemfinder

import java.util.Comparator

import kotlin.Pair
import kotlin.comparisons.compareValues

class SecondDescendingPairComparator : Comparator<Pair<*, *>> {
    override fun compare(
        a: Pair<*, *>,
        b: Pair<*, *>
    ): Int {
        return compareValues(b.second as Comparable<*>?, a.second as Comparable<*>?)
    }
}
