/*
 * Turns an item-expiry alarm broadcast into one high-priority notification that opens the item
 * list when tapped. The intent must carry the expected action and a non-blank item id.
 * ItemExpiryScheduler.requestCodeOf(itemId) supplies both the PendingIntent request code and the
 * notification id, which ties both to the item.
 */
package com.example.itemfinder.service

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.example.itemfinder.ItemListActivity
import com.example.itemfinder.R
import com.example.itemfinder.schedule.ScheduleReminderScheduler

/**
 * 物品到期提醒广播接收器。收到系统到期闹钟后发出一条通知，点击进入物品列表。
 */
class ItemExpiryAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored, so the receiver only acts on expiry
        // alarms.
        if (intent.action != "com.example.itemfinder.action.ITEM_EXPIRY") return

        val itemId = intent.getStringExtra("extra_item_id")
        // A missing or blank title extra becomes DEFAULT_TITLE, so the notification always has a
        // visible title.
        val title = intent.getStringExtra("extra_item_title")
            ?.takeIf { it.isNotBlank() } ?: DEFAULT_TITLE
        // Without an item id there is no request code or notification id, so nothing is posted.
        if (itemId.isNullOrBlank()) {
            Log.w(TAG, "到期闹钟触发但缺少 itemId，忽略")
            return
        }

        // Runs before the notification is built for the "schedule_reminders" channel.
        ScheduleReminderScheduler.ensureChannel(context)

        // 通知内容：点击就跳到物品列表，让使用者去查看
        val openIntent = Intent(context, ItemListActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // One request code per item, so FLAG_UPDATE_CURRENT replaces that item's earlier
        // PendingIntent instead of adding another.
        val contentPendingIntent = PendingIntent.getActivity(
            context,
            ItemExpiryScheduler.requestCodeOf(itemId),
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(context, "schedule_reminders")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText("物品快到期了，记得处理")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(contentPendingIntent)
            .build()

        // Because the id comes from the item, a repeated alarm for the same item replaces its
        // earlier notification rather than stacking a second one.
        try {
            // 用物品的 requestCode 当通知 id
            NotificationManagerCompat.from(context)
                .notify(ItemExpiryScheduler.requestCodeOf(itemId), notification)
        } catch (e: SecurityException) {
            // The missing-permission case is only logged. The alarm is consumed without a
            // notification and the receiver does not rethrow.
            Log.w(TAG, "通知被拒绝（未授予 POST_NOTIFICATIONS）", e)
        }
    }

    private companion object {
        private const val TAG = "ItemExpiryAlarm"
        private const val DEFAULT_TITLE = "物品快到期了"
    }
}
