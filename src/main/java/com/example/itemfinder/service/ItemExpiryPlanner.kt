/*
 * Decides which items get an expiry alarm and when it fires, and builds the notification title
 * text. plan filters items to those expiring from today through WINDOW_DAYS ahead, then keeps only
 * those whose 9:00 local trigger is still in the future. Each item yields at most one Plan.
 * parseDate is the single date parser, and any string it rejects drops the item.
 */
package com.example.itemfinder.service

import com.example.itemfinder.data.entity.Item

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit

/**
 * 物品到期日 → 下一次应该提醒的时间规划。
 *
 * 规则：
 * - 仅对「未来 [WINDOW_DAYS] 天内到期」的物品生效；超过窗口的不监控；
 * - 触发时间统一为到期日当天 [REMIND_HOUR]:00（本地时区）；
 * - 已过点 / 已过期 / 到期日缺失或解析失败的跳过。
 */
object ItemExpiryPlanner {

    /** 监控窗口：到期日 N 天内的物品才会安排闹钟 */
    const val WINDOW_DAYS = 7L

    /** 到期日当天几点提醒 */
    private const val REMIND_HOUR = 9

    /**
     * expiryDate keeps the raw string from the item, so titleOf can parse it again later.
     */
    data class Plan(
        val itemId: String,
        val name: String,
        val expiryDate: String,
        val triggerAtMillis: Long
    )

    /**
     * 给一批物品算出下次该提醒的时间列表（每项最多一条）。
     * @param items 候选物品，过滤掉 expiryDate 为空或解析失败的
     * @param now 当前时间，用于滤掉已过时刻
     */
    fun plan(items: List<Item>, now: Long = System.currentTimeMillis()): List<Plan> {
        /**
         * The window is taken from the system clock, not from now. Passing a different now only
         * changes the trigger cutoff, not the window.
         */
        val today = LocalDate.now()
        /**
         * Both ends are inclusive. With today as day D, an expiry on D+7 is planned and one on D+8
         * is dropped.
         */
        val windowEnd = today.plusDays(WINDOW_DAYS)
        return items.mapNotNull { item ->
            val expiry = item.expiryDate?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val date = parseDate(expiry) ?: return@mapNotNull null
            // 已过期或者超出监控窗口 → 不安排
            if (date.isBefore(today) || date.isAfter(windowEnd)) return@mapNotNull null
            val trigger = triggerMillisOf(date)
            // An item expiring today is dropped once today's 9:00 has passed, even though it is
            // inside the window.
            if (trigger <= now) return@mapNotNull null
            Plan(
                itemId = item.id,
                name = item.name,
                expiryDate = expiry,
                triggerAtMillis = trigger
            )
        }
    }

    /** 给指定到期日算出当天 [REMIND_HOUR]:00 的本地毫秒时间戳 */
    fun triggerMillisOf(expiry: LocalDate): Long =
        expiry
            .atTime(REMIND_HOUR, 0)
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()

    /** 简短友好标题，用于通知内容（例如「馒头 今天过期」/「显卡 12-31 到期」） */
    fun titleOf(name: String, expiryDate: String, today: LocalDate = LocalDate.now()): String {
        // An unparseable date still gives a usable title instead of an error.
        val date = parseDate(expiryDate) ?: return "$name 快到期了"
        // Past dates give a negative count and fall to the date branch below.
        val diffDays = ChronoUnit.DAYS.between(today, date)
        return when {
            diffDays == 0L -> "$name 今天过期"
            diffDays == 1L -> "$name 明天过期"
            else -> "$name ${expiryDate.takeLast(5)} 到期"   // 后 5 位是 MM-DD
        }
    }

    /**
     * Only ISO yyyy-MM-dd text parses. Any other format returns null, and callers skip or fall
     * back.
     */
    private fun parseDate(s: String): LocalDate? = try {
        LocalDate.parse(s)
    } catch (_: DateTimeParseException) {
        null
    }
}
