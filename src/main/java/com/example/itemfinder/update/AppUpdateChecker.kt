/*
 * Fetches an upgrade policy from the server and turns it into one of three prompts: a blocking
 * dialog, a dismissable dialog, or a low-priority notification. check() runs on IO under one
 * overall timeout and turns every failure into null, so callers treat null as "no update" and
 * otherwise choose a show method by updateType. The optional and silent prompts each keep a
 * separate key in the "app_update" SharedPreferences file to remember what was already shown, so
 * repeated checks stay quiet. The force dialog hands off to AppUpdateInstaller. When a download
 * starts, it polls progress on the main looper and re-enables its button once the download stops
 * or stalls.
 */
package com.example.itemfinder.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationCompat
import com.example.itemfinder.BuildConfig
import com.example.itemfinder.R
import com.example.itemfinder.network.NetworkConfig
import com.example.itemfinder.network.VersionCheckRequest
import com.example.itemfinder.network.VersionCheckResponse
import com.example.itemfinder.security.SecurityManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * App 版本检查。
 *
 * 向服务端拉取升级策略，由调用方据 updateType 分发：
 *  - FORCE：弹出强制更新弹窗（不可取消）
 *  - OPTIONAL：弹窗可取消；按天 snooze，同一天同一版本不重复打扰
 *  - SILENT：发一条系统通知，不打断当前流程；同一版本只提示一次
 *
 * 失败策略：网络失败 / 超时 / 解析异常 一律返回 null = 无更新。
 */
object AppUpdateChecker {

    private const val TAG = "AppUpdateChecker"

    /** updateType 取值 */
    const val TYPE_FORCE = "FORCE"
    const val TYPE_OPTIONAL = "OPTIONAL"
    const val TYPE_SILENT = "SILENT"

    /**
     * 调版本检查接口。可挂起、带超时；任何异常/超时/非 200 均返回 null（= 无更新）。
     * 内部强制走 IO。
     */
    suspend fun check(): VersionCheckResponse? = withContext(Dispatchers.IO) {
        // TIMEOUT_MS (3000 ms) covers the request and the parsing together. When it runs out, this
        // block gives null, just like any other failure path.
        withTimeoutOrNull(TIMEOUT_MS) {
            try {
                // Failing to read the device id does not stop the check. The request is simply
                // sent with a null deviceId.
                val deviceId = try { SecurityManager.getDeviceId() } catch (_: Exception) { null }
                val request = VersionCheckRequest(
                    platform = "android",
                    currentVersion = BuildConfig.VERSION_NAME,
                    deviceInfo = deviceId,
                )
                val response = NetworkConfig.versionApiService.checkVersion(request)
                // Two separate gates follow: the HTTP status first, then the envelope code inside
                // the body.
                if (!response.isSuccessful) {
                    Log.w(TAG, "版本检查失败: HTTP ${response.code()}")
                    return@withTimeoutOrNull null
                }
                val body = response.body()
                // Only envelope code 200 returns the payload. A missing body makes body?.code
                // null, which fails the comparison and falls through to null. A 200 whose data is
                // null also means no update.
                if (body?.code == 200) return@withTimeoutOrNull body.data
                Log.w(TAG, "版本检查失败: code=${body?.code}, message=${body?.message}")
                null
            } catch (e: Exception) {
                Log.w(TAG, "版本检查异常，按无更新处理", e)
                null
            }
        }
    }

    /** 同一天对同一 OPTIONAL 版本只提示一次。 */
    private const val PREF_UPDATE_SNOOZE = "update_snooze"
    /** 静默更新：上次已发通知的版本号（同版本不重复打扰）。 */
    private const val PREF_SILENT_DOWNLOADED = "update_silent_downloaded"

    /**
     * The key is the version joined to the local calendar day in yyyy-MM-dd form. Locale.US keeps
     * the digits ASCII whatever the device language, and Date() follows the default time zone, so
     * the key rolls over at local midnight.
     */
    private fun todayKey(version: String): String =
        "$version@${SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())}"

    /**
     * This is true only when the single stored key matches both this version and today. A newer
     * version or the next day gives a different key, so the dialog shows again.
     */
    fun isSnoozedToday(context: Context, version: String?): Boolean {
        if (version.isNullOrBlank()) return false
        val sp = context.getSharedPreferences("app_update", Context.MODE_PRIVATE)
        return sp.getString(PREF_UPDATE_SNOOZE, null) == todayKey(version)
    }

    /**
     * A null or blank version saves nothing, so the dialog will reappear on the next check.
     */
    private fun snoozeForToday(context: Context, version: String?) {
        if (version.isNullOrBlank()) return
        val sp = context.getSharedPreferences("app_update", Context.MODE_PRIVATE)
        sp.edit().putString(PREF_UPDATE_SNOOZE, todayKey(version)).apply()
    }

    /**
     * 可选更新弹窗：用户点「去更新」走应用内下载，点「稍后再说」按天 snooze。
     * 返回 true = 本轮已弹出；false = 已被当日 snooze，未弹。
     * [onGoUpdate]/[onDismiss] 由调用方决定流程推进。
     */
    fun showOptionalUpdateDialog(
        context: Context,
        info: VersionCheckResponse,
        onGoUpdate: (() -> Unit)? = null,
        onDismiss: (() -> Unit)? = null,
    ): Boolean {
        // The snooze check happens before any dialog is built, so a snoozed version costs no UI
        // work.
        if (isSnoozedToday(context, info.latestVersion)) {
            Log.i(TAG, "可选更新今天已提示过，跳过: ${info.latestVersion}")
            return false
        }
        AlertDialog.Builder(context)
            .setTitle("发现新版本 ${info.latestVersion ?: ""}".trim())
            .setMessage(buildMessage(info))
            .setPositiveButton("去更新") { _, _ ->
                when (AppUpdateInstaller.start(context, info)) {
                    is AppUpdateInstaller.StartResult.Downloading -> {
                        // 已后台下载：提示后按关闭处理。
                        toastDownloadStarted(context)
                        // A background download counts as a dismissal, so the caller's flow
                        // continues while the download runs.
                        onDismiss?.invoke()
                    }
                    // onGoUpdate?.invoke() yields Unit when the callback exists, so the elvis runs
                    // onDismiss only when no onGoUpdate was given.
                    AppUpdateInstaller.StartResult.Installing -> {
                        // 已进入应用内安装。
                        onGoUpdate?.invoke() ?: onDismiss?.invoke()
                    }
                    AppUpdateInstaller.StartResult.Failed -> {
                        // As a fallback, the URL is opened in a browser. onGoUpdate runs only if
                        // that launch started and a callback exists; otherwise onDismiss runs.
                        if (openDownload(context, info.downloadUrl) && onGoUpdate != null) onGoUpdate()
                        else onDismiss?.invoke()
                    }
                }
            }
            .setNegativeButton("稍后再说") { _, _ ->
                snoozeForToday(context, info.latestVersion)
                // Only this button snoozes. Back or an outside tap goes through the cancel
                // listener and calls onDismiss without snoozing, so the prompt returns on the next
                // check.
                onDismiss?.invoke()
            }
            .setOnCancelListener { onDismiss?.invoke() }
            .setCancelable(true)
            .show()
        // This returns as soon as the dialog is shown, before the user has chosen anything.
        return true
    }

    /**
     * 静默更新：发一条系统通知，用户点通知才进入下载页，不抢流程。
     * 同一版本只提示一次。
     */
    fun postSilentUpdateNotification(context: Context, info: VersionCheckResponse) {
        val version = info.latestVersion
        if (version.isNullOrBlank()) return

        val sp = context.getSharedPreferences("app_update", Context.MODE_PRIVATE)
        // Only one version is remembered. A different version posts a new notification and
        // replaces the stored value.
        if (sp.getString(PREF_SILENT_DOWNLOADED, null) == version) {
            Log.i(TAG, "静默更新该版本已提示过: $version")
            return
        }

        // Returning here happens before the version is recorded, so a later call tries again.
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val channelId = ensureUpdateChannel(context)

        val intent = UpdateDownloadActivity.intent(context, info)
        // Using the version's hashCode as the request code gives each version its own
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras when the same version is reused.
        val pending = PendingIntent.getActivity(
            context,
            version.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(android.R.drawable.stat_sys_download_done)
            .setContentTitle("新版本 $version 可以更新了")
            .setContentText(info.versionName ?: "点这里下载")
            .setStyle(NotificationCompat.BigTextStyle().bigText(buildMessage(info)))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        nm.notify(version.hashCode(), notification)
        // The version is recorded only after notify has been called.
        sp.edit().putString(PREF_SILENT_DOWNLOADED, version).apply()
        Log.i(TAG, "已发出静默更新通知: $version")
    }

    /**
     * Creating a channel whose id already exists updates it instead of adding another one, so this
     * runs on every post. The id is returned even when no manager is available.
     */
    internal fun ensureUpdateChannel(context: Context): String {
        val id = "app_updates"
        val nm = context.getSystemService(NotificationManager::class.java) ?: return id
        val channel = NotificationChannel(
            id,
            "应用更新",
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = "有新版本可下载时提示，不打断当前操作"
        }
        nm.createNotificationChannel(channel)
        return id
    }

    private fun toastDownloadStarted(context: Context) {
        Toast.makeText(
            context.applicationContext,
            R.string.update_download_started,
            Toast.LENGTH_LONG,
        ).show()
    }

    /** 强制更新：不可取消，唯一入口"立即更新"走应用内下载/安装，禁止关闭。 */
    fun showForceUpdateDialog(context: Context, info: VersionCheckResponse) {
        // The null click listener and setCancelable(false) together leave the button as the only
        // way to act on the dialog.
        val dialog = AlertDialog.Builder(context)
            .setTitle("发现新版本 ${info.latestVersion ?: ""}".trim())
            .setMessage(buildMessage(info))
            .setPositiveButton("立即更新", null) // 点击处理器在 setOnShowListener 中绑定，避免自动 dismiss
            .setCancelable(false)                // 强制更新不可取消
            .create()
        // The button exists only after show. Setting its own click listener replaces the dialog's
        // handler, which would otherwise dismiss the dialog on click.
        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // This flag is captured per showing. It becomes true only when the watcher reports a
            // stall, and after that the next click goes to the browser.
            var downloading = false
            button.setOnClickListener {
                if (downloading) {
                    // 应用内下载卡住后再次点击，改走浏览器下载
                    openDownload(context, info.downloadUrl)
                    return@setOnClickListener
                }
                when (val r = AppUpdateInstaller.start(context, info)) {
                    is AppUpdateInstaller.StartResult.Downloading -> {
                        // The button stays disabled while the download runs. The watcher
                        // re-enables it.
                        button.isEnabled = false
                        watchForceDownload(dialog, info, r.downloadId) {
                            downloading = true
                        }
                    }
                    AppUpdateInstaller.StartResult.Installing -> {
                        // 已进入安装器；不关闭强制更新框。
                    }
                    // On failure the browser is opened, but the dialog stays up, so the user
                    // remains blocked.
                    AppUpdateInstaller.StartResult.Failed -> openDownload(context, info.downloadUrl)
                }
            }
        }
        dialog.show()
    }

    /** 轮询下载进度并更新弹窗；下载不在进行或超过 STALL_MS 无进度时恢复按钮可点。 */
    private fun watchForceDownload(
        dialog: AlertDialog,
        info: VersionCheckResponse,
        downloadId: Long,
        onStalled: () -> Unit,
    ) {
        val context = dialog.context
        val handler = Handler(Looper.getMainLooper())
        val tick = object : Runnable {
            // -1 never equals a real or a null percent, so the first tick always records a change
            // and starts the stall timer.
            var lastPercent: Int? = -1
            var lastChange: Long = SystemClock.elapsedRealtime()

            override fun run() {
                // ownerActivity is null unless the dialog was attached to an activity, so the code
                // falls back to unwrapping the context.
                val current = dialog.ownerActivity ?: findActivity(context)
                val activityAlive = current?.let { !it.isFinishing && !it.isDestroyed } == true
                // Returning here without rescheduling ends polling for good once the dialog or its
                // activity is gone.
                if (!dialog.isShowing || !activityAlive) return

                val p = AppUpdateInstaller.progress(context, downloadId)
                val now = SystemClock.elapsedRealtime()
                // This path restores the normal message and the button, and polling stops.
                // downloading stays false, so the next click calls start again.
                if (p == null || p.state != AppUpdateInstaller.Progress.State.RUNNING) {
                    // 下载不在进行（不可用/失败/结束）→ 恢复可重试，避免永久锁死
                    dialog.setMessage(buildMessage(info))
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                    return
                }
                // The stall timer resets only when the percent value changes, not on every tick.
                if (p.percent != lastPercent) {
                    lastPercent = p.percent
                    lastChange = now
                }
                // Example: the percent sticks at 40 starting at time T. Every tick until T+60000
                // ms reschedules, which is about 120 polls at 500 ms. The first tick at or after
                // that point counts as stalled.
                val stalled = now - lastChange >= STALL_MS
                if (stalled) {
                    // A stall ends polling and arms the browser fallback for the next click.
                    onStalled()
                    dialog.setMessage(context.getString(R.string.update_download_stalled))
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                } else {
                    dialog.setMessage(
                        if (p.percent == null) {
                            // indeterminate：不显示虚假 0%
                            context.getString(R.string.update_download_pending)
                        } else {
                            context.getString(R.string.update_download_progress, p.percent)
                        },
                    )
                    handler.postDelayed(this, PROGRESS_POLL_MS)
                }
            }
        }
        // The first tick runs at once on the click's thread. Later ticks come through the
        // main-looper handler.
        tick.run()
    }

    /**
     * This walks the baseContext chain and stops at the first context that is not a
     * ContextWrapper, returning null if no Activity was found.
     */
    private fun findActivity(context: Context): android.app.Activity? {
        var c: Context? = context
        while (c is android.content.ContextWrapper) {
            if (c is android.app.Activity) return c
            c = c.baseContext
        }
        return null
    }

    /**
     * The changelog is preferred over the description, and blank notes are left out. The size line
     * appears only when fileSize is present.
     */
    private fun buildMessage(info: VersionCheckResponse): String {
        val sb = StringBuilder()
        sb.append(info.versionName ?: "新版本 ${info.latestVersion}")
        info.fileSize?.let { sb.append("\n大小：${formatSize(it)}") }
        val notes = info.changelog ?: info.description
        if (!notes.isNullOrBlank()) {
            sb.append("\n\n").append(notes)
        }
        return sb.toString()
    }

    /** 用 ACTION_VIEW 跳转下载页。返回是否成功发起。 */
    internal fun openDownload(context: Context, url: String?): Boolean {
        if (url.isNullOrBlank()) {
            Log.w(TAG, "更新缺少 downloadUrl，无法跳转")
            return false
        }
        return try {
            // FLAG_ACTIVITY_NEW_TASK lets this launch from a non-activity context. Any exception,
            // for example when no app can handle the URL, returns false.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        } catch (e: Exception) {
            Log.e(TAG, "跳转下载页失败: $url", e)
            false
        }
    }

    /**
     * 5,242,880 bytes gives "5.0 MB". 524,288 bytes is 0.5 MB, below 1, so it gives 524288/1024 =
     * "512 KB" by integer division.
     */
    private fun formatSize(bytes: Long): String {
        if (bytes <= 0) return "未知"
        val mb = bytes / 1024.0 / 1024.0
        // String.format uses the default locale, so the decimal separator can change with the
        // device language.
        return if (mb >= 1) String.format("%.1f MB", mb) else "${bytes / 1024} KB"
    }

    /** 单次调用总超时（覆盖网络 + 解析），超时即按无更新处理。 */
    const val TIMEOUT_MS = 3000L
    /**
     * This is how long the percent may stay unchanged before the force dialog treats the download
     * as stuck.
     */
    private const val STALL_MS = 60_000L
    /**
     * This is the delay between progress polls. At this rate a stall takes 120 polls to detect.
     */
    private const val PROGRESS_POLL_MS = 500L
}
