/*
 * Buffers results in arrival order until the caller either drains them for rendering or discards
 * them.
 */
package com.example.itemfinder.service

/**
 * 按到达顺序暂存待渲染结果的纯逻辑队列（无 Android 依赖），
 * 可整体取出渲染（[drain]）或整体丢弃（[discard]）。
 */
class DeferredResults<T> {
    private val pending = ArrayList<T>()

    fun isEmpty(): Boolean = pending.isEmpty()

    fun add(item: T) {
        pending.add(item)
    }

    /** 取出全部待渲染（到达顺序）并清空队列。 */
    fun drain(): List<T> {
        // A copy is returned, so clearing pending leaves the caller's list intact.
        val list = ArrayList(pending)
        pending.clear()
        return list
    }

    /** 丢弃全部待渲染（**不**渲染），返回丢弃条数。 */
    fun discard(): Int {
        val n = pending.size
        pending.clear()
        return n
    }
}
