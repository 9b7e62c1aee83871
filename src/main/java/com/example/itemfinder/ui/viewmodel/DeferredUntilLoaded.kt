/*
 * Holds a value produced before loading finishes, so it can be handled once loading is marked;
 * after that, offers are refused and callers handle values directly.
 */
package com.example.itemfinder.ui.viewmodel

/**
 * "在详情加载前暂存结果"的通用原语：
 *
 * - [offer] : 尚未加载 → 暂存挂起结果并返回 true；已加载 → 返回 false。
 * - [markLoaded] : 标记已加载，返回此前挂起结果（无则 null）并清空挂起。
 */
class DeferredUntilLoaded<T : Any> {

    /** 是否已加载。 */
    var loaded = false
        private set

    private var pending: T? = null

    /**
     * 尚未加载：暂存挂起结果、返回 true；已加载：返回 false。
     * 重复 offer 覆盖为最近一次结果。
     */
    fun offer(value: T): Boolean {
        if (loaded) return false
        pending = value
        return true
    }

    /** 标记已加载并交出此前挂起结果(无则 null)，清空挂起。 */
    fun markLoaded(): T? {
        loaded = true
        // also returns the pending value before clearing it; a second call returns null, and
        // loaded stays true.
        return pending.also { pending = null }
    }
}
