/*
 * Pairs fixed six-field cron strings with display labels, so a picker can list them and a stored
 * expression can be mapped back to its label.
 */
package com.example.itemfinder.network

/**
 * 常用 cron 预设 (6 段格式: 秒 分 时 日 月 周), 含中文标签.
 * [DEFAULT] 为列表首项 (每天 09:00).
 */
object ScheduleCronPreset {
    data class Preset(val cron: String, val label: String)

    /**
     * Keep the daily 09:00 entry first, since DEFAULT is the first entry; labelOf compares exact
     * trimmed strings, so differently spaced equivalents give null.
     */
    val ALL: List<Preset> = listOf(
        Preset("0 0 9 * * ?",  "每天 09:00"),
        Preset("0 0 12 * * ?", "每天 12:00"),
        Preset("0 0 20 * * ?", "每天 20:00"),
        Preset("0 30 8 * * ?", "每天 08:30"),
        Preset("0 0 9 ? * MON","每周一 09:00"),
        Preset("0 0 9 ? * FRI","每周五 09:00"),
        Preset("0 0 9 1 * ?",  "每月 1 号 09:00"),
    )

    /** 默认: 每天 09:00 */
    val DEFAULT: Preset get() = ALL.first()

    /** 根据 cron 表达式查找标签, 找不到返回 null */
    fun labelOf(cron: String?): String? = cron?.let { c -> ALL.find { it.cron == c.trim() }?.label }
}
