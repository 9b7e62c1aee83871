/*
 * Tracks badge edits made in the sheet so a query card can be redrawn with them and undone.
 * rendered sets the on-screen result, record stores an edit against that result, and resolve
 * overlays stored edits on the cards of the same result. shown and record both feed latestById,
 * which undoBase reads. Results are compared by reference, so an equal but distinct result counts
 * as a different one.
 */
package com.example.itemfinder.service

import com.example.itemfinder.data.entity.Item

/**
 * The one place that remembers what the sheet has edited, scoped to the result it edited.
 *
 * Edits are keyed by result identity and dropped as soon as an edit is recorded for a different result.
 */
class QueryCardEdits {

    /** The result the sheet is showing — the display target. */
    var onScreen: ProcessedResult? = null
        private set

    /** The result [edits] correct. */
    private var owner: ProcessedResult? = null
    private var edits: Map<String, Item> = emptyMap()

    /** Every item the sheet has displayed or saved, by id, across results. */
    private val latestById = mutableMapOf<String, Item>()

    /** Marks [result] as the one on screen. */
    fun rendered(result: ProcessedResult) {
        onScreen = result
    }

    /**
     * Remember a badge edit without rendering it. The edit is kept only when the on-screen result (or
     * [current] if nothing has been rendered yet) has a card for the updated item.
     */
    fun record(current: ProcessedResult?, updated: Item) {
        latestById[updated.id] = updated
        // Before any render, current is used as the target. With neither, only latestById is
        // updated.
        val target = onScreen ?: current ?: return
        if (target.queryCards.none { it.id == updated.id }) return
        // A new owner discards all earlier edits, so edits for at most one result are held at a
        // time.
        if (owner !== target) {
            owner = target
            edits = emptyMap()
        }
        edits = edits + (updated.id to updated)
    }

    /** @return [result]'s cards with this result's badge edits overlaid — untouched for any other. */
    fun resolve(result: ProcessedResult): List<Item> {
        if (owner !== result) return result.queryCards
        return result.queryCards.map { edits[it.id] ?: it }
    }

    /** Remember what is actually on screen, so the next edit can undo it cleanly. */
    fun shown(item: Item) {
        latestById[item.id] = item
    }

    /**
     * The item an undo rolls an edit back to: the last item known for the id, else [cardItem] when it
     * has the same id, else [updated] itself.
     */
    fun undoBase(cardItem: Item?, updated: Item): Item =
        latestById[updated.id] ?: cardItem?.takeIf { it.id == updated.id } ?: updated
}
