/*
 * Sorts items by updateTime from largest to smallest, with nulls placed last.
 */
package com.example.itemfinder

import com.example.itemfinder.data.entity.Item

import java.util.Comparator

import kotlin.comparisons.compareValues

class ItemDescendingComparator : Comparator<Item> {
    override fun compare(
        a: Item,
        b: Item
    ): Int {
        return compareValues(b.updateTime, a.updateTime)
    }
}
