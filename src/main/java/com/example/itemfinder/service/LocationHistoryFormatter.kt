/*
 * Turns location-transfer entries into short spoken lines, and prefixes month and day when
 * createTime starts with a year-month-day date.
 */
package com.example.itemfinder.service

import com.example.itemfinder.network.LocationHistoryEntry

/**
 * 把物品的位置转移历史拼成说话行（纯函数）。
 */
object LocationHistoryFormatter {

    /** 至多输出几条历史 */
    const val MAX_LINES = 5

    /**
     * 一条转移渲染成一行说话内容。
     *
     * 无来源位置时为「记在 目标」，否则为「来源 → 目标」；能取出月日时前缀 [monthDay]。
     */
    fun line(entry: LocationHistoryEntry): String {
        val to = entry.toPath?.trim().orEmpty()
        val from = entry.fromPath?.trim().orEmpty()
        // When both paths are missing, the line is just 记在 followed by a space.
        val body = if (from.isEmpty()) "记在 $to" else "$from → $to"
        val date = monthDay(entry.createTime) ?: return body
        return "$date $body"
    }

    /**
     * createTime（形如 "2026-05-17 09:00:00.882"）取月日 "05-17"，取不出 null。
     */
    fun monthDay(createTime: String?): String? {
        val raw = createTime?.trim().orEmpty()
        // The pattern is anchored at the start, so leading text or a year without four digits
        // gives null, and the line then carries no date.
        val m = DATE_PREFIX.find(raw) ?: return null
        return "${m.groupValues[1]}-${m.groupValues[2]}"
    }

    /** 转移链 → 说话行（至多 [MAX_LINES] 条） */
    fun lines(entries: List<LocationHistoryEntry>): List<String> =
        entries.take(MAX_LINES).map { line(it) }

    // "2026-05-24" 开头：年-月-日，月日各两位
    private val DATE_PREFIX = Regex("""^\d{4}-(\d{2})-(\d{2})""")
}
