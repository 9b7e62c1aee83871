/*
 * Turns the assistant's parsed entries into deduplicated groups, keeps placements in step when one
 * item's location changes, and builds the reply text. from runs first. placeSame and perCard work
 * on parallel lists whose entries line up by index with ids or names.
 */
package com.example.itemfinder.service

import com.example.itemfinder.network.IntentEntryResponse

/**
 * Pure logic for the record assistant's structured results: turn parsed
 * entries into groups, attach locations, and compose the summary.
 */
object RecordEntries {

    /** One item card's worth of parsed facts, before any location decision. */
    data class Group(val names: List<String>, val location: String, val category: String)

    /** Summary of the saved items, followed by the failed names if there are any. */
    fun reply(succeeded: List<Placed>, failedNames: List<String>): String {
        /**
         * The header holds the success count and each name with its displayed location, joined by
         * a full-width semicolon; failed names follow on a new line.
         */
        val head = "已记下 ${succeeded.size} 件：" + succeeded.joinToString("；") {
            "${it.name} → ${PendingLocation.display(it.location)}"
        }
        if (failedNames.isEmpty()) return head
        return head + "\n以下物品记录失败，请重试：" + failedNames.joinToString("、")
    }

    /** Whether [names] were saved 1:1, in order, as one card per name. */
    fun perCard(names: List<String>, placed: List<Placed>): Boolean =
        placed.size == names.size && placed.map { it.name } == names

    /** A confirmed placement. */
    data class Placed(val name: String, val location: String, val category: String)

    /**
     * Apply [location] to every occurrence of [itemId] among [ids] that has a
     * [placed] entry at the same index. When [location] is pending, nothing is
     * changed and the location placed at the last occurrence is returned
     * instead.
     */
    fun placeSame(itemId: String, location: String, ids: List<String>, placed: MutableList<Placed>): String {
        /**
         * Indices past the end of placed are skipped: with ids [a, b, a] and two placements, only
         * index 0 qualifies.
         */
        val occurrences = ids.indices.filter { ids[it] == itemId && it < placed.size }
        if (occurrences.isEmpty()) return location
        if (PendingLocation.isPending(location)) {
            // With a pending location, the existing placement is kept and taken from the last
            // matching index.
            return placed[occurrences.last()].location
        }
        occurrences.forEach { placed[it] = placed[it].copy(location = location) }
        return location
    }

    /**
     * Turn parsed [entries] into record steps. Empty when there are fewer
     * than two named steps. Duplicate names across entries are dropped
     * keeping the FIRST occurrence.
     */
    fun from(entries: List<IntentEntryResponse?>?): List<Group> {
        if (entries.isNullOrEmpty()) return emptyList()
        // One set spans all entries, so a name is dropped when it repeats within an entry or in a
        // later one.
        val seen = HashSet<String>()
        val groups = entries.mapNotNull { entry ->
            val names = (entry?.itemNames ?: emptyList())
                .map { it?.trim() }
                .filter { !it.isNullOrEmpty() }
                .filterNotNull()
                .filter { seen.add(it) }
            // An entry whose names were all dropped is skipped, along with its location and
            // category.
            if (names.isEmpty()) return@mapNotNull null
            Group(
                names = names,
                location = entry?.location?.trim().orEmpty(),
                category = entry?.category?.trim().orEmpty()
            )
        }
        // Example: [a, b] at x and [a] at y leave a single group, so the result is empty.
        return if (groups.size >= 2) groups else emptyList()
    }
}
