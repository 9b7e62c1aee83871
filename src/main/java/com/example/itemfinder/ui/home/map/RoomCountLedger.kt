/*
 * Keeps the room counts that the map home has shown before the location data reflects them.
 * commit records a record's added count under its undo token and room name, and bumps the
 * generation. deltas sums the entries not yet settled, by room name, for HomeRooms.build. A
 * refresh reads the generation before it asks the server and, once the fresh data is in, settles
 * every entry up to that generation: their counts are now in the data, so they stop adding. Undo
 * of an unsettled entry drops it; undo of a settled one adds a negative entry until the next
 * settle. undoSettled forgets settled entries when other item changes make them unreliable.
 */
package com.example.itemfinder.ui.home.map

/** 首页房间数量的临时账本。 */
class RoomCountLedger {

    private class Entry(val key: String, val count: Long, val generation: Long) {
        var settled = false
    }

    /** 每次 commit / 撤销记账加一。 */
    var generation: Long = 0L
        private set

    /** 可撤销的记录（按 token）。 */
    private val entries = LinkedHashMap<Any, Entry>()
    /** 已撤销但数据尚未反映的负数。 */
    private val reversals = ArrayList<Entry>()

    fun commit(token: Any, key: String, count: Int) {
        entries[token] = Entry(key, count.toLong(), ++generation)
    }

    /** 未结清的增减，按房间名汇总。 */
    fun deltas(): Map<String, Long> {
        val out = HashMap<String, Long>()
        (entries.values.asSequence() + reversals.asSequence())
            .filter { !it.settled }
            .forEach { out[it.key] = (out[it.key] ?: 0L) + it.count }
        return out
    }

    /**
     * 刷新到的数据已含 [upTo] 代之前的记账：结清它们。
     * @return 是否已全部结清（否则还有更新的记账等下一次刷新）。
     */
    fun settle(upTo: Long): Boolean {
        entries.values.forEach { if (it.generation <= upTo) it.settled = true }
        reversals.removeAll { it.generation <= upTo }
        return entries.values.all { it.settled } && reversals.isEmpty()
    }

    /** 撤销 [token] 的记账，返回房间名；未知 token 返回 null。 */
    fun undo(token: Any): String? {
        val entry = entries.remove(token) ?: return null
        if (entry.settled) reversals += Entry(entry.key, -entry.count, ++generation)
        return entry.key
    }

    /** 丢掉已结清的记账。 */
    fun undoSettled() {
        entries.values.removeAll { it.settled }
    }
}
