/*
 * Keeps pending undo records in a list compared by reference. offer adds a record once, take and
 * release remove it, and isPending checks for it.
 */
package com.example.itemfinder.service

/**
 * The set of undo obligations still pending.
 *
 * @param T compared by identity (reference), not value.
 */
class RecordUndoRegistry<T : Any> {
    private val pending = mutableListOf<T>()

    fun offer(record: T) {
        // Equal but distinct objects are both kept.
        if (pending.none { it === record }) pending.add(record)
    }

    /** True when the record was pending and has now been taken. */
    fun take(record: T): Boolean = pending.removeAll { it === record }

    /** Drops the record without taking it. */
    fun release(record: T) {
        pending.removeAll { it === record }
    }

    fun isPending(record: T): Boolean = pending.any { it === record }
}
