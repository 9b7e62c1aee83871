/*
 * Wraps a pair comparator and breaks its ties by each pair's first value, ascending, with nulls
 * first.
 */
package com.example.itemfinder

import java.util.Comparator

import kotlin.Pair
import kotlin.comparisons.compareValues

class ThenByComparator(
    private val comparator: Comparator<Pair<*, *>>,
) : Comparator<Pair<*, *>> {
    override fun compare(
        a: Pair<*, *>,
        b: Pair<*, *>
    ): Int {
        val compare = comparator.compare(a, b)
        return if (compare != 0) compare
        else compareValues(a.first as Comparable<*>?, b.first as Comparable<*>?)
    }
}
