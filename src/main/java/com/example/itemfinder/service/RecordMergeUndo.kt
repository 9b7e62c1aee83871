/*
 * Folds the before/after writes from repeat records into one entry per item, then decides what to
 * write back when that entry is undone. The caller owns the map passed to collect and feeds it
 * every repeat record's merge first. At undo time it calls plan for each stored entry with the
 * item as it is now stored. plan returns either a Revert carrying the item to save and a partial
 * flag, or Stale when nothing may be written.
 */
package com.example.itemfinder.service

import com.example.itemfinder.data.entity.Item

/**
 * Folds the writes done for merged repeat records into one undo target per
 * item, and works out what to put back when the undo arrives.
 */
object RecordMergeUndo {

    /** One repeat record's "before -> after". */
    data class Merge(val before: Item, val after: Item)

    /** What undoing should write, or why it must not. */
    sealed class Plan {
        /**
         * [partial] means some changed field could not be put back, so the
         * undone card should say so rather than claim a clean put-back.
         */
        data class Revert(val item: Item, val partial: Boolean) : Plan()

        /** The location has since been changed elsewhere; nothing is reverted. */
        object Stale : Plan()
    }

    /**
     * Records [merge] in [merges], keeping the earliest "before" already stored
     * for the item. Items listed in [batchIds] without a stored merge are skipped.
     */
    fun collect(merge: Merge, merges: MutableMap<String, Merge>, batchIds: List<String>) {
        val itemId = merge.before.id
        val existing = merges[itemId]
        // An item listed in batchIds with nothing stored yet gets no entry, so a later undo has
        // nothing to revert for it.
        if (existing == null && batchIds.contains(itemId)) return

        // Later merges keep the first "before" and take the newest "after": storing A->B and then
        // B->C leaves A->C, so undo returns to A.
        val first = existing?.before ?: merge.before
        merges[itemId] = Merge(first, merge.after)
    }

    /**
     * Builds the item to write back for [merge] on top of [current].
     *
     * A stale location stops the whole undo before any field is reverted.
     * Other fields are only put back while they still hold the merge's
     * "after" value; otherwise the revert is marked partial.
     */
    fun plan(current: Item, merge: Merge): Plan {
        val before = merge.before
        val after = merge.after
        val sameLocation = QuickLocationChange.sameLocation(before, after)
        // Staleness is checked only when the merge moved the location. It returns before any field
        // is copied, so a stale undo never writes a half-reverted item.
        if (!sameLocation && QuickLocationChange.isUndoStale(current, after, before)) {
            return Plan.Stale
        }

        // Starts from the current item, so fields the merge did not change keep whatever they hold
        // now.
        var item = current
        var partial = false
        // A pending location is not restored; the revert is marked partial instead.
        if (!sameLocation) {
            if (PendingLocation.isPending(before.location)) partial = true
            else item = QuickLocationChange.revert(item, before)
        }
        // For example, before null, after 3 and current 3 writes back EMPTY_AS (1). A current
        // value of 5 leaves 5 and marks the revert partial.
        if (before.quantity != after.quantity) {
            if (current.quantity != after.quantity) partial = true
            else item = item.copy(quantity = before.quantity ?: RecordQuantity.EMPTY_AS)
        }
        if (before.category != after.category || before.categoryId != after.categoryId) {
            // Category and categoryId move together. They are restored only when both still match
            // "after" and "before" has a non-blank category or an id; otherwise the revert is
            // partial.
            if (current.category == after.category && current.categoryId == after.categoryId
                && (before.category.isNotBlank() || before.categoryId != null)
            ) {
                item = item.copy(category = before.category, categoryId = before.categoryId)
            } else {
                partial = true
            }
        }
        if (before.description != after.description) {
            if (current.description != after.description) partial = true
            else item = item.copy(description = before.description)
        }
        if (before.imageUrl != after.imageUrl) {
            // A missing earlier photo URL is not written back; the revert counts as partial.
            if (current.imageUrl == after.imageUrl && before.imageUrl != null) item = item.copy(imageUrl = before.imageUrl)
            else partial = true
        }
        return Plan.Revert(item, partial)
    }
}
