/*
 * Wraps one list-page save of an item. It rebases the edit over an earlier write that has landed
 * and records the outcome in ItemWrites.listPageLanded for the next write. Call send, then end.
 */
package com.example.itemfinder.ui.viewmodel

import com.example.itemfinder.data.entity.Item

class ListWrite(val item: Item, private val pred: Item?, listValue: Item?) {
    private var rebased = false

    var before: Item? = pred ?: listValue
        private set

    fun resolve(): Item {
        // Identity check: the edit is rebased only when the landed write was sent from this exact
        // snapshot object.
        val landed = ItemWrites.listPageLanded[item.id]?.takeIf { pred != null && it.first === pred }?.second
        if (landed != null) {
            before = landed
            rebased = true

            return ItemWrites.mergeUnchanged(pred!!, item, landed)
        }

        return item
    }

    fun settle(saved: Item?) {
        // On failure this records before, so a later edit made from this item rebases onto it. On
        // success it records the saved value only if the edit was rebased.
        val value = if (saved == null) before else saved.takeIf { rebased }

        when {
            value != null -> ItemWrites.listPageLanded[item.id] = item to value
            saved == null -> ItemWrites.listPageLanded.remove(item.id)
        }
    }

    suspend fun send(save: suspend (Item) -> Boolean): Boolean {
        val resolved = resolve()
        val ok = try {
            save(resolved)
        } catch (e: Throwable) {
            // Records the failure before rethrowing, and this includes cancellation.
            settle(null)
            throw e
        }

        settle(if (ok) resolved else null)

        return ok
    }

    fun end() {
        if (ItemWrites.listPageInFlight[item.id] == null)
            ItemWrites.listPageLanded.remove(item.id)
    }
}
