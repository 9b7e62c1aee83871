/*
 * Keeps one device alarm per reminder ID in step with the server's reminder list, so that each
 * alarm fires a broadcast to ScheduleAlarmReceiver ahead of the item's due time. rebuildFromServer
 * pages through the API and hands the collected records to rebuildAll, which cancels IDs no longer
 * listed and then passes every record to sync. sync either registers an alarm or cancels the
 * existing one, and in both cases updates the set of registered IDs stored in SharedPreferences.
 * That stored set is the only record of which alarms exist, so cancelAll and the stale-ID cleanup
 * depend on sync and cancel keeping it accurate.
 */
package com.example.itemfinder.schedule

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log

import com.example.itemfinder.network.NetworkConfig
import com.example.itemfinder.network.ScheduleResponse

import java.time.LocalDateTime
import java.time.ZoneId

/**
 * 物品期限提醒闹钟管理器。
 *
 * 通过 [AlarmManager] 为每条提醒注册一个闹钟，触发时广播给 [ScheduleAlarmReceiver]。
 *
 * 触发时刻由后端给出的 [ScheduleResponse.nextExecutionAt] 减去
 * `advanceMinutes` 计算得到。
 *
 * 闹钟通过任务 ID 区分（不同提醒并行不会互相覆盖），并用 SharedPreferences
 * 记录已注册的 ID，以便「重新拉取后清理多余闹钟」和「集中撤销全部闹钟」。
 */
object ScheduleReminderScheduler {

    private const val TAG = "ScheduleReminder"
    const val CHANNEL_ID = "schedule_reminders"
    const val ACTION_REMINDER = "com.example.itemfinder.action.SCHEDULE_REMINDER"
    const val EXTRA_SCHEDULE_ID = "extra_schedule_id"
    const val EXTRA_TITLE = "extra_schedule_title"

    /** 拉取提醒的单页大小与页数上限。 */
    private const val PAGE_SIZE = 100
    /**
     * Together these cap a fetch at about PAGE_SIZE × MAX_PAGES records, so a server whose total
     * never matches the records returned cannot loop forever.
     */
    private const val MAX_PAGES = 100

    /** 距离当前的安全余量（毫秒）：触发时刻 ≤ 当前时间加此余量时不再注册。 */
    private const val MIN_LEAD_MILLIS = 1_000L

    private const val REGISTRY_PREFS = "schedule_reminder_registry"
    private const val KEY_REGISTERED_IDS = "registered_schedule_ids"

    /** 确保通知渠道已创建。幂等。 */
    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "提醒",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "物品到期、盘点和保养等提醒"
            enableVibration(true)
        }
        nm.createNotificationChannel(channel)
    }

    /** 是否具备精确闹钟权限（Android 12+ 需要 SCHEDULE_EXACT_ALARM）。 */
    fun canScheduleExact(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return alarmManager.canScheduleExactAlarms()
    }

    /**
     * 为单条提醒注册（或覆盖）一个闹钟。
     *
     * - 仅当 [ScheduleResponse.enabled] 为 true 时才注册。
     * - 触发时刻为 `nextExecutionAt − advanceMinutes`；若 nextExecutionAt 为空，
     *   或触发时刻已在过去，则撤销已有闹钟。
     */
    fun sync(context: Context, schedule: ScheduleResponse) {
        val scheduleId = schedule.id
        if (scheduleId.isNullOrBlank()) {
            Log.w(TAG, "提醒缺少 id，无法注册闹钟")
            return
        }
        // A null enabled flag counts as disabled, so any alarm left over from an earlier sync is
        // removed.
        if (schedule.enabled != true) {
            cancel(context, scheduleId)
            return
        }
        val triggerAt = triggerTimeOf(schedule)
        if (triggerAt == null) {
            cancel(context, scheduleId)
            return
        }
        ensureChannel(context)
        // Registering with the same ID again replaces the earlier alarm, because the PendingIntent
        // is equal and AlarmManager keeps only one alarm per PendingIntent.
        scheduleAlarm(context, scheduleId, schedule.title.orEmpty(), triggerAt)
        rememberId(context, scheduleId)
    }

    /** 撤销指定任务的提醒闹钟，并从已注册清单中移除。 */
    fun cancel(context: Context, scheduleId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // 用 FLAG_NO_CREATE 仅匹配已存在的 PendingIntent，避免无谓创建
        val pendingIntent = buildPendingIntent(
            context = context,
            scheduleId = scheduleId,
            title = "",
            extraFlags = PendingIntent.FLAG_NO_CREATE
        )
        // Null means no matching broadcast exists, for example because the ID was never registered
        // or was already cancelled; the ID is still dropped from the registry below.
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent)
            // Cancelling the PendingIntent as well means a later FLAG_NO_CREATE lookup for this ID
            // returns null.
            pendingIntent.cancel()
        }
        forgetId(context, scheduleId)
        Log.d(TAG, "已撤销提醒闹钟: $scheduleId")
    }

    /**
     * 用最新拉取到的提醒清单整体重建闹钟：
     * 先撤销已不在清单中的旧闹钟，再为清单中仍启用且未过期的提醒补注册。
     */
    fun rebuildAll(context: Context, schedules: List<ScheduleResponse>) {
        // Records without an ID are left out here, and sync also skips them.
        val validIds = schedules.mapNotNull { it.id }.toSet()
        // Stale IDs are those this device registered that the server no longer returns; they are
        // cancelled first so the loop below only handles current records.
        val stale = registeredIds(context) - validIds
        if (stale.isNotEmpty()) {
            Log.d(TAG, "清理 ${stale.size} 条幽灵提醒闹钟")
            stale.forEach { cancel(context, it) }
        }
        schedules.forEach { sync(context, it) }
    }

    /** 撤销本机全部已注册的提醒闹钟。 */
    fun cancelAll(context: Context) {
        val ids = registeredIds(context)
        Log.d(TAG, "撤销全部提醒闹钟（${ids.size} 条）")
        ids.forEach { cancel(context, it) }
    }

    /**
     * 触发时刻：截止时刻（nextExecutionAt）减去提前量（advanceMinutes）。
     * nextExecutionAt 为空、无法解析，或触发时刻已在安全余量之内时返回 null。
     */
    private fun triggerTimeOf(schedule: ScheduleResponse): Long? {
        // A blank string is treated the same as a missing one.
        val nextAt = schedule.nextExecutionAt?.takeIf { it.isNotBlank() } ?: return null
        val time = try {
            // The ISO local date-time format is expected; a value carrying an offset or zone fails
            // to parse, and sync then cancels the alarm.
            LocalDateTime.parse(nextAt)
        } catch (e: Exception) {
            Log.w(TAG, "无法解析 nextExecutionAt: $nextAt", e)
            return null
        }
        val dueAt = time
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
        val advanceMinutes = schedule.notificationSettings?.advanceMinutes ?: 0
        // Example: a due time of D ms with advanceMinutes = 30 gives D − 1,800,000; a missing
        // setting gives 0, so the alarm fires at the due time itself.
        val triggerAt = dueAt - advanceMinutes * 60_000L
        // A trigger less than one second ahead is dropped, so an alarm is never set for a moment
        // that has already passed by the time it is registered.
        if (triggerAt <= System.currentTimeMillis() + MIN_LEAD_MILLIS) {
            Log.d(TAG, "提醒 ${schedule.id} 的触发时刻已在过去（或太近），不注册：$triggerAt")
            return null
        }
        return triggerAt
    }

    /** 实际注册精确闹钟；权限缺失或被系统拒绝时回退到不精确闹钟，保证提醒不会完全丢失。 */
    private fun scheduleAlarm(context: Context, scheduleId: String, title: String, triggerAt: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = buildPendingIntent(
            context = context,
            scheduleId = scheduleId,
            title = title,
            extraFlags = PendingIntent.FLAG_UPDATE_CURRENT
        ) ?: return

        try {
            // This is always true below Android 12, so older devices always use the exact path.
            if (canScheduleExact(context)) {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pendingIntent
                )
                Log.d(TAG, "已注册精确闹钟: $scheduleId @ $triggerAt")
            } else {
                alarmManager.setAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerAt,
                    pendingIntent
                )
                Log.w(TAG, "无精确闹钟权限，已退化为不精确投递: $scheduleId @ $triggerAt")
            }
        } catch (e: SecurityException) {
            // Android 12+ 在未授权精确闹钟时会抛 SecurityException，退回模糊闹钟
            Log.w(TAG, "精确闹钟被拒，退化投递", e)
            // This fallback sits outside the try, so an exception thrown here reaches the caller
            // of sync.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        }
    }

    private fun buildPendingIntent(
        context: Context,
        scheduleId: String,
        title: String,
        extraFlags: Int
    ): PendingIntent? {
        // Extras are ignored when PendingIntents are compared, so the action, component and
        // request code alone identify a reminder; this is why cancel can pass an empty title.
        val intent = Intent(context, ScheduleAlarmReceiver::class.java).apply {
            action = ACTION_REMINDER
            putExtra(EXTRA_SCHEDULE_ID, scheduleId)
            putExtra(EXTRA_TITLE, title)
        }
        // Android 12 and later require a mutability flag on every PendingIntent; the caller's flag
        // decides whether a missing PendingIntent is created (FLAG_UPDATE_CURRENT) or null is
        // returned (FLAG_NO_CREATE).
        val flags = extraFlags or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, requestCodeOf(scheduleId), intent, flags)
    }

    /** 由提醒 ID 稳定地映射到非负的 PendingIntent requestCode。 */
    fun requestCodeOf(scheduleId: String): Int =
        scheduleId.hashCode() and 0x7FFFFFFF

    // ==================== 已注册 ID 持久化 ====================

    private fun registry(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(REGISTRY_PREFS, Context.MODE_PRIVATE)

    /**
     * The set returned by getStringSet must not be modified, so it is copied before callers build
     * new sets from it.
     */
    private fun registeredIds(context: Context): Set<String> =
        registry(context).getStringSet(KEY_REGISTERED_IDS, emptySet())?.toSet() ?: emptySet()

    private fun rememberId(context: Context, scheduleId: String) {
        val current = registeredIds(context)
        // Skipping the write when nothing changes avoids a needless preference commit on each
        // repeated sync.
        if (scheduleId in current) return
        // A new set is stored instead of the one that was read, so that SharedPreferences sees the
        // change and persists it.
        registry(context).edit().putStringSet(KEY_REGISTERED_IDS, current + scheduleId).apply()
    }

    private fun forgetId(context: Context, scheduleId: String) {
        val current = registeredIds(context)
        if (scheduleId !in current) return
        registry(context).edit().putStringSet(KEY_REGISTERED_IDS, current - scheduleId).apply()
    }

    /**
     * 从服务器分页拉取全部提醒并重建闹钟。返回是否成功拉取并重建。
     */
    suspend fun rebuildFromServer(context: Context): Boolean {
        val result = mutableListOf<ScheduleResponse>()
        var page = 0
        // Any failure before rebuildAll returns false without touching alarms, so the alarms
        // already set on the device remain in place.
        return try {
            while (true) {
                val response = NetworkConfig.scheduleApiService.getSchedules(
                    page = page,
                    size = PAGE_SIZE
                )
                val body = response.body()
                // A failed page aborts the whole rebuild; a partial list would make rebuildAll
                // cancel reminders that simply had not been fetched yet.
                if (!response.isSuccessful || body == null || body.code != 200) {
                    Log.w(
                        TAG,
                        "拉取提醒失败: code=${body?.code} http=${response.code()}"
                    )
                    return false
                }
                val pageData = body.data
                val records = pageData?.records.orEmpty()
                result.addAll(records)
                val total = pageData?.total ?: 0L
                // Example with total = 250 and PAGE_SIZE = 100: after page 0 the list holds 100
                // and after page 1 it holds 200, both short of 250; page 2 brings it to 250 and
                // the loop stops. An empty page also stops it, even when the total has not been
                // reached.
                if (result.size >= total || pageData?.records.isNullOrEmpty()) {
                    break
                }
                page++
                if (page > MAX_PAGES) {
                    Log.w(TAG, "提醒分页异常，超过 $MAX_PAGES 页后停止")
                    break
                }
            }
            // Reached only after every page succeeded, so stale-alarm cleanup always works from a
            // complete list.
            rebuildAll(context, result)
            true
        } catch (e: Exception) {
            // Exceptions from rebuildAll are also caught here, and some alarms may already have
            // been changed by that point.
            Log.w(TAG, "重建提醒闹钟失败（保留本地已有闹钟）", e)
            false
        }
    }
}
