/*
 * Chooses a default location for the vision module from a list of items. It prefers the location
 * of the most recently touched eligible item. Failing that, it falls back to the first known
 * location among the candidates.
 */
package com.example.itemfinder.service

import com.example.itemfinder.data.entity.Item

/**
 * 视觉模块的默认位置：取最近被更新的物件所在的位置。
 */
object VisionDefaultLocation {

    // 状态为 3 / 5 / 6 的物件不能当作默认位置。
    private val INACTIVE_STATUSES = setOf(3, 5, 6)

    /**
     * 返回最近使用的位置；没有候选物件时返回 null。
     *
     * 排除项：
     *  - 已归入分组的物件（groupId 非空）；
     *  - 占位位置；
     *  - 状态在 [INACTIVE_STATUSES] 中的物件。
     *
     * 候选物件都没有时间戳时，取候选位置中的第一个已知位置。
     */
    fun pick(items: List<Item>): String? {
        val candidates = items
            .filter {
                it.groupId == null &&
                    it.status !in INACTIVE_STATUSES &&
                    !PendingLocation.isPending(it.location)
            }
        if (candidates.isEmpty()) return null
        // Timestamps are compared as strings, so the chosen maximum is the lexicographically
        // greatest update or creation time. Items whose time is blank are skipped here.
        return candidates
            // 按最近更新时间取最新的一个
            .filter { lastTouched(it).isNotBlank() }
            .maxByOrNull { lastTouched(it) }
            ?.location
            ?.trim()
            ?: PendingLocation.knownLocations(
                candidates.map { it.location },
                1
            ).firstOrNull()
    }

    private fun lastTouched(item: Item): String =
        item.updateTime.ifBlank { item.createTime }.trim()
}
