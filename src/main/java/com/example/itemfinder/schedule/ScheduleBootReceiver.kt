/*
 * Re-registers reminder alarms after the device boots or the app is updated, but only for an
 * authenticated user. The rebuild runs on an IO coroutine while goAsync keeps the broadcast open.
 * ScheduleReminderScheduler.rebuildFromServer does the work, and its failures are only logged.
 */
package com.example.itemfinder.schedule

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.example.itemfinder.auth.AuthStateManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 设备重启 / APP 包被替换后重建提醒闹钟。
 *
 * AlarmManager 的闹钟会在以下事件丢失：
 *   - 设备重启（用户重新开机）
 *   - APP 包被替换（升级安装）
 *
 * 这里在 BOOT_COMPLETED / MY_PACKAGE_REPLACED 触发后，通过
 * ScheduleReminderScheduler.rebuildFromServer 重新挂载提醒闹钟。
 */
class ScheduleBootReceiver : BroadcastReceiver() {

    private companion object {
        const val TAG = "ScheduleBootReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            return
        }

        // The application context is captured because the coroutine uses it after this receiver
        // call has returned.
        val appContext = context.applicationContext

        // 未登录跳过重建，避免给未登录用户重挂后台闹钟
        if (!AuthStateManager.getInstance(appContext).isAuthenticated()) {
            Log.d(TAG, "未登录，跳过提醒闹钟重建（$action）")
            return
        }

        Log.d(TAG, "收到 $action，开始重建提醒闹钟")

        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ScheduleReminderScheduler.rebuildFromServer(appContext)
            } catch (e: Exception) {
                Log.w(TAG, "重建提醒闹钟异常", e)
            } finally {
                // finish sits in finally so the pending broadcast is released whether the rebuild
                // succeeds or throws.
                pendingResult.finish()
            }
        }
    }
}
