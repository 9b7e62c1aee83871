/*
 * Holds what a single shelf cell renders, and recognises the unplaced group only by its key
 * string.
 */
package com.example.itemfinder.ui.shelf

import com.example.itemfinder.ui.home.map.RoomIcon

/** One cell on the shelf grid. */
data class Shelf(
    /** Group key; `__unplaced__` marks the group of unplaced items. */
    val key: String,
    val name: String,
    val count: Int,
    val icon: RoomIcon,
    val tone: Int,
    /** Item names shown on the cell. */
    val preview: List<String>
) {
    /**
     * Any other key counts as a normal shelf, so the sentinel string must match exactly.
     */
    val isUnplaced: Boolean get() = key == "__unplaced__"
}
