/*
 * Turns a reminder alarm broadcast into a notification that reopens ScheduleListActivity.
 * onReceive drops broadcasts that have another action or no schedule id, and falls back to a
 * default title when the title extra is blank. It then builds the tap intent and the notification
 * and posts them. The value of ScheduleReminderScheduler.requestCodeOf(scheduleId) serves as both
 * the PendingIntent request code and the notification id, so a repeat alarm for the same schedule
 * replaces its earlier notification.
 */
package com.example.itemfinder.schedule

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.itemfinder.R
import com.example.itemfinder.ScheduleListActivity

/**
 * 闹钟广播接收：到点后弹通知引导用户回 APP。
 *
 * 本 Receiver 唯一的职责是发一条提醒通知，点击后打开 ScheduleListActivity。
 *
 * IMMUTABLE PendingIntent（FLAG_IMMUTABLE）—— deep link 不需要 mutable。
 *
 * POST_NOTIFICATIONS 缺失时 NotificationManagerCompat.notify 抛 SecurityException，
 * 这里捕获不抛，只记录日志。
 */
class ScheduleAlarmReceiver : BroadcastReceiver() {

    private companion object {
        const val TAG = "ScheduleAlarmReceiver"
        const val DEFAULT_TITLE = "提醒"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Any broadcast whose action differs from the reminder action returns without effect.
        if (intent.action != "com.example.itemfinder.action.SCHEDULE_REMINDER") {
            return
        }

        val scheduleId = intent.getStringExtra("extra_schedule_id")
        val title = intent.getStringExtra("extra_schedule_title")
            ?.takeIf { it.isNotBlank() } ?: DEFAULT_TITLE

        if (scheduleId.isNullOrBlank()) {
            Log.w(TAG, "闹钟触发但缺少 scheduleId，忽略")
            return
        }

        ScheduleReminderScheduler.ensureChannel(context)

        val openAppIntent = Intent(context, ScheduleListActivity::class.java).apply {
            // NEW_TASK is required because a receiver's context has no task of its own. CLEAR_TOP
            // brings an already running ScheduleListActivity forward by clearing the activities
            // above it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent under the same request code has its
        // extras updated rather than left stale.
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        val pendingIntent = PendingIntent.getActivity(
            context,
            ScheduleReminderScheduler.requestCodeOf(scheduleId),
            openAppIntent,
            pendingFlags,
        )

        val notification = NotificationCompat.Builder(
            context,
            "schedule_reminders",
        )
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText("提醒时间到了")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()

        try {
            NotificationManagerCompat.from(context)
                .notify(ScheduleReminderScheduler.requestCodeOf(scheduleId), notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "通知被拒绝（未授予 POST_NOTIFICATIONS）", e)
        }
    }
}
