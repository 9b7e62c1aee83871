/*
 * Holds the wake-up source for one round. mark sets it, and consumeFromList reads and resets it in
 * one call, so an old mark never carries into a later wake-up.
 */
package com.example.itemfinder.service

/**
 * 记录「本轮唤醒来自哪条路径」的内存槽。
 */
internal class VoiceEntrySourceSlot {
    private var source: String? = null

    /** 标注本轮唤醒来源。 */
    fun mark(source: String?) { this.source = source }

    /** 清除未消耗的标注。 */
    fun clear() { source = null }

    /** 来源为 "list" 时返回 true；读取后即清除，避免下一次唤醒误读。 */
    fun consumeFromList(): Boolean {
        val fromList = source == "list"
        source = null
        return fromList
    }
}
