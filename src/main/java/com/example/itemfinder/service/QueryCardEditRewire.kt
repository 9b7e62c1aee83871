/*
 * Chooses how a query card is re-shown after a badge edit by comparing the sheet's item id with
 * the live target and the saved id. decide is the only entry point and checks these in a fixed
 * order.
 */
package com.example.itemfinder.service

import com.example.itemfinder.data.entity.Item

/**
 * What re-showing a query card has to do after a badge edit: attach the live target item, restore the
 * saved item by id, or treat the card as stale.
 */
sealed class QueryCardEditRewire {

    /** Nothing to rewire to. */
    object Stale : QueryCardEditRewire()

    /** The sheet's item is the live [item]; attach it to the card. */
    data class Attach(val item: Item) : QueryCardEditRewire()

    /** The sheet's item is the saved one; restore the card by [itemId]. */
    data class Restore(val itemId: String) : QueryCardEditRewire()

    companion object {
        /**
         * [target] is the live item, [savedItemId] the saved item's id and [sheetItemId] the id the
         * sheet is showing; a blank [sheetItemId] is always [Stale].
         */
        fun decide(
            target: Item?,
            savedItemId: String?,
            sheetItemId: String?,
        ): QueryCardEditRewire = when {
            sheetItemId.isNullOrBlank() -> Stale
            // The live target is checked before the saved id, so when both match the sheet id the
            // result is Attach, not Restore.
            target != null && target.id == sheetItemId -> Attach(target)
            savedItemId == sheetItemId -> Restore(sheetItemId)
            else -> Stale
        }
    }
}
