/*
 * Tracks restock writes whose outcome is unknown, keyed by item id, so that a retry does not apply
 * the same delta twice. Callers register each write with begin, report the HTTP code with settle,
 * and call rebase before a retry. All three are synchronized over one shared map. Entries for 502,
 * 503 or 504 stay pending until rebase consumes them or they age past the window.
 */
package com.example.itemfinder.service

import com.example.itemfinder.data.entity.Item

/**
 * 补录重试的重定基。
 *
 * 登记已发出但结果未知的 delta；重试时若当前数量正等于该 delta 生效后的预期数量，
 * 说明上次写入其实已落库，便以写入前的数量为基，避免重复叠加。
 * 待定记录只在 [WINDOW_MILLIS] 内有效。
 */
class RestockRetry(
    private val windowMillis: Long = WINDOW_MILLIS,
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    private data class Pending(
        val before: Item,
        val delta: Int,
        /** 该 delta 生效后预期的数量。 */
        val expectedQuantity: Int,
        val at: Long,
    )

    data class Rebased(val base: Item, val undoBefore: Item)

    private val pending = mutableMapOf<String, Pending>()

    /**
     * 重试 / 补录前调：先清掉超窗的待定记录，再取出 [current] 的待定记录；
     * 若 delta 相同且当前数量已是预期数量，返回数量回退到写入前的 base；否则原样返回。
     */
    @Synchronized
    fun rebase(
        current: Item,
        delta: Int?,
    ): Rebased {
        val stamp = now()
        /**
         * Expiry uses a monotonic millisecond clock, and stale entries are pruned only here, never
         * in begin or settle.
         */
        pending.values.removeAll { stamp - it.at > windowMillis }
        val unchanged = Rebased(current, current)
        if (delta == null) return unchanged
        /**
         * Removing the entry consumes it, so a second rebase for the same item returns the item
         * unchanged.
         */
        val locator = pending.remove(current.id) ?: return unchanged
        if (locator.delta == delta && current.quantity == locator.expectedQuantity) {
            // For example, with before quantity 5, delta 3 and expected quantity 8, a retry that
            // sees quantity 8 and delta 3 gets a base with quantity 5 and the before snapshot as
            // undoBefore.
            return Rebased(current.copy(quantity = locator.before.quantity), locator.before)
        }
        return unchanged
    }

    /** 发出写入时调：登记待定 delta（写入前快照 + 预期数量），供 [rebase] 取。 */
    @Synchronized
    fun begin(
        before: Item,
        delta: Int?,
        expectedQuantity: Int?,
    ) {
        if (delta == null || expectedQuantity == null) return
        pending[before.id] = Pending(before, delta, expectedQuantity, now())
    }

    /** 收到应答时调：结果未知的状态码保留待定记录，其余状态码落定即清除。 */
    @Synchronized
    fun settle(
        itemId: String,
        httpCode: Int,
    ) {
        if (httpCode in OUTCOME_UNKNOWN_CODES) return
        pending.remove(itemId)
    }

    companion object {
        /** 待定记录的有效期（毫秒）。 */
        const val WINDOW_MILLIS: Long = 300_000L

        /** 写入结果未知的状态码。 */
        private val OUTCOME_UNKNOWN_CODES = setOf(502, 503, 504)
    }
}
