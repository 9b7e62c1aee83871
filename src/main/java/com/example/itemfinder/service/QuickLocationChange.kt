/*
 * Decides what a quick location pick writes and whether its undo is still possible or meaningful.
 * Every function is pure and returns copies, so callers compare the previous, updated and current
 * rows themselves.
 */
package com.example.itemfinder.service

import com.example.itemfinder.data.entity.Item

/**
 * Pure decisions behind the in-place location change.
 */
object QuickLocationChange {

    /**
     * Build the updated item for a picked location, or null when the selection
     * changes nothing.
     *
     * A null or blank [pickedId], or a blank [pickedPath], yields null rather
     * than clearing the item's location.
     */
    fun apply(item: Item, pickedId: String?, pickedPath: String): Item? {
        val path = pickedPath.trim()
        if (pickedId == null || pickedId.isBlank() || path.isEmpty()) return null
        // Both sides are trimmed: an item at "Shelf " with the same id, picked as "Shelf", counts
        // as no change.
        if (pickedId == item.locationId && path == item.location.trim()) return null
        // Every field except location and locationId is kept.
        return item.copy(location = path, locationId = pickedId)
    }

    /**
     * Undo is offered only when the previous location is a real one, not the
     * pending placeholder.
     */
    fun canUndo(previous: Item): Boolean = !PendingLocation.isPending(previous.location)

    /**
     * Whether [current] holds neither what [updated] wrote nor what [previous]
     * held.
     */
    fun isUndoStale(current: Item, updated: Item, previous: Item): Boolean =
        !sameLocation(current, updated) && !sameLocation(current, previous)

    /** Same physical location, compared by id where both sides have one. */
    fun sameLocation(a: Item, b: Item): Boolean {
        // Ids decide only when both are present; if either is null, the trimmed location text is
        // compared, so an item without an id matches by text alone.
        return if (a.locationId != null && b.locationId != null) {
            a.locationId == b.locationId
        } else {
            a.location.trim() == b.location.trim()
        }
    }

    /**
     * Derive the item a revert writes from the CURRENT row: only the location
     * of [previous] is written, the rest of [current] is kept.
     */
    fun revert(current: Item, previous: Item): Item = current.copy(
        location = previous.location,
        locationId = previous.locationId
    )
}
