/*
 * Keeps one AlarmManager broadcast alarm for each item whose expiry needs a reminder, and finds it
 * again by a requestCode derived from the item id. rebuildAll compares the ids the planner wants
 * with the ids recorded in a private SharedPreferences set. It cancels the leftovers and registers
 * every planned item again. That recorded set is the only record of what was registered, so every
 * successful registration must add to it and every cancel must remove from it, or later rebuilds
 * will miss stale alarms.
 */
package com.example.itemfinder.service

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.schedule.ScheduleReminderScheduler
import java.time.Instant
import java.time.ZoneId

/**
 * 物品保质期闹钟注册器。
 *
 * 调 [rebuildAll]，按本地全部物品算出临期条目，逐条用 itemId→requestCode 注册，并撤销
 * 已不再需要的旧闹钟。
 *
 * 与日程提醒共用 [ScheduleReminderScheduler] 的精确闹钟权限判定与提醒通道；权限不足
 * 走 setAndAllowWhileIdle 退化投递。
 */
object ItemExpiryScheduler {

    private const val TAG = "ItemExpiryScheduler"
    private const val PREFS = "item_expiry_registry"
    private const val KEY_IDS = "registered_item_ids"

    /** 闹钟 → ItemExpiryAlarmReceiver 的广播 action */
    const val ACTION_ITEM_EXPIRY = "com.example.itemfinder.action.ITEM_EXPIRY"

    /**
     * Intent extra keys that carry the item id and the notification title to the alarm receiver.
     */
    const val EXTRA_ITEM_ID = "extra_item_id"
    const val EXTRA_TITLE = "extra_item_title"

    /** itemId → 稳定 requestCode（逐条注册 / 撤销的唯一寻址方式） */
    fun requestCodeOf(itemId: String): Int = ("expiry:$itemId".hashCode() and Int.MAX_VALUE)

    /**
     * 用全部本地物品整表重建：注册仍应有闹钟的条目（同 requestCode 覆盖即幂等），撤销已不在
     * 其中的旧闹钟。
     */
    fun rebuildAll(
        context: Context,
        items: List<Item>
    ) {
        // Registered ids that are absent from this plan count as unwanted and are cancelled below.
        val plan = ItemExpiryPlanner.plan(items)
        val wantedIds = plan.map { it.itemId }.toSet()
        val registered = registeredIds(context)

        // 1) 撤销已不需要的旧闹钟
        val stale = registered - wantedIds
        if (stale.isNotEmpty()) {
            Log.d(TAG, "清理 ${stale.size} 条幽灵到期闹钟")
            // cancel also removes each id from the registry, so the next rebuild does not see it
            // again.
            for (id in stale) cancel(context, id)
        }

        // 2) 按计划注册（覆盖同 requestCode → 已存在自动更新）
        if (plan.isNotEmpty()) {
            // The notification channel is ensured only when at least one alarm is about to be set.
            ScheduleReminderScheduler.ensureChannel(context)
            // Items that are already registered are scheduled again; the same requestCode and
            // action with FLAG_UPDATE_CURRENT reuse the PendingIntent, so AlarmManager replaces
            // the old trigger time and the new title replaces the old extras.
            for (item in plan) scheduleAlarm(context, item)
        }
    }

    /** 撤销单条到期闹钟（幂等：未注册也 no-op）。 */
    fun cancel(context: Context, itemId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // FLAG_NO_CREATE returns null instead of creating an intent when none matches; matching
        // ignores extras, so the empty title still finds the registered intent.
        val pending = buildPendingIntent(context, itemId, title = "", PendingIntent.FLAG_NO_CREATE)
        if (pending != null) {
            alarmManager.cancel(pending)
            pending.cancel()
        }
        // Runs even when no PendingIntent was found, so a recorded id with no live alarm is still
        // removed.
        forgetId(context, itemId)
    }

    /** 撤销全部已注册到期闹钟并清空登记。 */
    fun cancelAll(context: Context) {
        val registered = registeredIds(context)
        Log.d(TAG, "撤销全部到期闹钟（${registered.size} 条）")
        // Iterates the copy read before the loop, because each cancel rewrites the stored set.
        for (id in registered) cancel(context, id)
    }

    private fun scheduleAlarm(context: Context, plan: ItemExpiryPlanner.Plan) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The title counts days from the day the alarm fires, not from today.
        val firingDay = Instant.ofEpochMilli(plan.triggerAtMillis).atZone(ZoneId.systemDefault()).toLocalDate()
        val title = ItemExpiryPlanner.titleOf(plan.name, plan.expiryDate, firingDay)
        // If no PendingIntent comes back, nothing is scheduled and the id is not recorded.
        val pending = buildPendingIntent(
            context, plan.itemId, title, PendingIntent.FLAG_UPDATE_CURRENT
        ) ?: return

        try {
            // Without the exact-alarm permission the inexact call is used, and the system may
            // deliver it later than triggerAtMillis; RTC_WAKEUP takes wall-clock time and wakes
            // the device.
            if (ScheduleReminderScheduler.canScheduleExact(context)) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, plan.triggerAtMillis, pending
                )
            } else {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP, plan.triggerAtMillis, pending
                )
            }
            // Recorded only after AlarmManager accepted the alarm.
            rememberId(context, plan.itemId)
            Log.d(TAG, "已注册到期闹钟: ${plan.itemId} @ ${plan.triggerAtMillis}")
        } catch (e: SecurityException) {
            // 精确闹钟被拒，退化为非精确
            Log.w(TAG, "精确闹钟被拒，退化投递", e)
            // The inexact call needs no exact-alarm permission, so it serves as the fallback for
            // the same trigger time.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP, plan.triggerAtMillis, pending
            )
            rememberId(context, plan.itemId)
        }
    }

    private fun buildPendingIntent(
        context: Context,
        itemId: String,
        title: String,
        extraFlags: Int
    ): PendingIntent? {
        val intent = Intent(context, ItemExpiryAlarmReceiver::class.java).apply {
            // The explicit receiver class and the action take part in PendingIntent matching
            // together with the requestCode; extras do not.
            action = ACTION_ITEM_EXPIRY
            putExtra(EXTRA_ITEM_ID, itemId)
            putExtra(EXTRA_TITLE, title)
        }
        // FLAG_IMMUTABLE is added to every request, because newer Android versions require a
        // mutability flag on each PendingIntent.
        return PendingIntent.getBroadcast(
            context,
            requestCodeOf(itemId),
            intent,
            extraFlags or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // region 已注册 id 登记（供 rebuildAll 识别并清理幽灵闹钟）

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The returned set is copied, since a set handed out by SharedPreferences must not be
     * modified.
     */
    private fun registeredIds(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_IDS, emptySet())?.toSet() ?: emptySet()

    private fun rememberId(context: Context, itemId: String) {
        val ids = registeredIds(context)
        // Skipping an id that is already present avoids a needless write; a new set is stored, and
        // apply writes it asynchronously.
        if (itemId in ids) return
        prefs(context).edit().putStringSet(KEY_IDS, ids + itemId).apply()
    }

    private fun forgetId(context: Context, itemId: String) {
        val ids = registeredIds(context)
        // Same pattern as rememberId: a write happens only when the id is actually present.
        if (itemId !in ids) return
        prefs(context).edit().putStringSet(KEY_IDS, ids - itemId).apply()
    }

    // endregion
}
