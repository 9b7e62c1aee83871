/*
 * Sends at most one successful activity heartbeat per signed-in user, local day and version
 * string, remembering the last success in private SharedPreferences. A stored key that matches
 * today's key skips the call. Otherwise the heartbeat API is called, and the key is saved only
 * when the reply is accepted, so any failure leaves the next call free to try again.
 */
package com.example.itemfinder.analytics

import android.content.Context
import android.util.Log
import com.example.itemfinder.BuildConfig
import com.example.itemfinder.auth.AuthStateManager
import com.example.itemfinder.network.HeartbeatRequest
import com.example.itemfinder.network.NetworkConfig
import com.example.itemfinder.security.SecurityManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 每日单次活跃上报：
 * - 同一 userId + 自然日 + appVersion 最多成功上报 1 次；
 * - 成功（HTTP 200、body.code == 200）后写入 SharedPreferences 标记，失败静默不重试。
 */
object HeartbeatReporter {

    private const val TAG = "HeartbeatReporter"
    private const val PREFS_NAME = "heartbeat_state"
    private const val KEY_LAST_REPORT = "last_report"

    /**
     * 若今日该用户+版本尚未成功上报过，则尝试上报一次。
     */
    suspend fun reportIfNeeded(context: Context) {
        val appContext = context.applicationContext
        val userId = AuthStateManager.getInstance(appContext).getCurrentUserId()
        if (userId.isNullOrEmpty()) return

        // For example, user u42 gives "u42|<yyyy-MM-dd>|1.1.2". A new day, a different user or a
        // new version produces a different key, which makes the report due again.
        val reportKey = "$userId|${todayString()}|${BuildConfig.VERSION_NAME}"
        val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only one key is stored, so switching users on the same day overwrites it, and switching
        // back sends another report.
        if (prefs.getString(KEY_LAST_REPORT, null) == reportKey) return

        try {
            val response = NetworkConfig.getAuthApiService().reportHeartbeat(
                HeartbeatRequest(
                    SecurityManager.getDeviceId(),
                    "android",
                    BuildConfig.VERSION_NAME,
                    BuildConfig.VERSION_CODE
                )
            )
            // The HTTP status and the body code must both be 200. A 200 response carrying any
            // other body code counts as a failure.
            if (response.isSuccessful && response.body()?.code == 200) {
                prefs.edit().putString(KEY_LAST_REPORT, reportKey).apply()
                Log.d(TAG, "活跃上报成功")
            } else {
                Log.w(TAG, "活跃上报失败: HTTP ${response.code()}, body=${response.body()?.message}")
            }
        } catch (e: Exception) {
            // 网络异常吞掉不重试——未写入标记，下次调用会再尝试
            Log.w(TAG, "活跃上报异常: ${e.message}")
        }
    }

    /**
     * Formatted in the default time zone, so the day rolls over at local midnight. Locale.US keeps
     * the digits ASCII.
     */
    private fun todayString(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
}
