/*
 * Keeps the nickname, theme and font size in step with a server through one sync endpoint. A push
 * sends the local snapshot with client_priority and keeps only the returned version. A pull sends
 * the same snapshot with server_priority and writes the server's values back into the local
 * managers. Both read logoutEpoch before their network call and compare it inside writeLock
 * afterwards, and a pull also compares localEditGeneration. onLogout bumps the epoch under the
 * same lock, so any response that arrives later is dropped before it can touch the cleared prefs.
 */
package com.example.itemfinder.service

import android.content.Context
import android.util.Log
import com.example.itemfinder.auth.AuthStateManager
import com.example.itemfinder.network.NetworkConfig
import com.example.itemfinder.network.SyncRequest
import com.example.itemfinder.ui.theme.FontSizeManager
import com.example.itemfinder.ui.theme.ThemeManager
import com.example.itemfinder.ui.util.UserPreferencesManager
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 设置同步管理器
 *
 * 负责本地偏好设置（昵称、主题、字体）与服务器的双向同步。
 *
 * 机制：
 * - 推送：每次修改设置后，以 "client_priority" 策略
 *   将完整设置快照推送至服务器
 * - 拉取：以 "server_priority" 策略从服务器拉取设置并替换本地值；
 *   拉取期间本地有改动时，跳过写回以保护本地值
 * - 版本追踪：仅保存服务器返回的 syncVersion，不主动检测冲突
 *
 * 线程安全：
 * - 所有网络 IO 在 [Dispatchers.IO] 上执行
 * - 通过 [withTimeoutOrNull] 限制超时
 * - [getServerVersion] 使用 SharedPreferences（apply 异步写入，get 同步读取）
 */
object SettingsSyncManager {

    private const val TAG = "SettingsSyncManager"
    private const val PREFS_NAME = "sync_state"
    /**
     * This is the only key this object writes to sync_state, so clearing the whole file removes
     * just the cached version.
     */
    private const val KEY_SERVER_VERSION = "server_version"

    /** 同步请求超时时间（ms）。 */
    private const val TIMEOUT_MS = 5_000L

    // 设置数据类型标识
    private const val TYPE_NICKNAME = "settings_nickname"
    /**
     * These keys name the entries in the outgoing snapshot and are the same keys
     * applyServerSettings looks up in the server's data.
     */
    private const val TYPE_THEME = "settings_theme"
    private const val TYPE_FONT_SIZE = "settings_font_size"

    /** 推送/拉取共享写锁，串行化对同步状态 prefs 的所有写操作。 */
    internal val writeLock = Any()

    /**
     * 登出代次计数器，由 [onLogout] 递增。调用方在网络 IO 前捕获，
     * 完成后比对，作废跨账号的在飞请求。
     *
     * 与 [writeLock] 配合使用：[onLogout] 在 writeLock 内递增 epoch，
     * 而 [pullSettings]/[pushSettings] 在 writeLock 内比对 epoch，确保
     * 登出清空 prefs 后，迟到的请求无法写入或携带旧状态。
     */
    internal val logoutEpoch: AtomicLong = AtomicLong()

    /**
     * 本地设置修改代次计数器。每次 [pushSettingsInBackground] 调用时递增。
     * 拉取操作在写回前比对此值，若已被新编辑推进则跳过写回——防止拉取
     * 覆盖用户紧邻的本地编辑。
     */
    internal val localEditGeneration: AtomicLong = AtomicLong()

    /**
     * 后台作用域，用于 fire-and-forget 的推送/拉取调用。
     * 绑定应用进程生命周期。
     */
    private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ---------------------------------------------------------------------------
    // 推送
    // ---------------------------------------------------------------------------

    /**
     * 推送当前本地设置到服务器。
     *
     * 读取 [UserPreferencesManager]、[ThemeManager]、[FontSizeManager] 的当前值，
     * 以客户端优先策略发送同步请求，并保存服务器返回的版本号。
     *
     * 所有失败仅记录日志并返回 false——设置未同步不阻塞本地体验。
     */
    suspend fun pushSettings(context: Context): Boolean = withContext(Dispatchers.IO) {
        // The epoch is read before the timeout block, so a logout at any point during the request
        // makes the result be dropped.
        val startEpoch = logoutEpoch.get()
        // TimeoutCancellationException is a CancellationException, so the catch below rethrows it.
        // withTimeoutOrNull then returns null, which becomes false.
        withTimeoutOrNull(TIMEOUT_MS) {
            try {
                val localData = readLocalSettings(context)
                val request = SyncRequest(
                    data = localData,
                    conflictPolicy = "client_priority"
                )
                // This is the same endpoint as the pull; only conflictPolicy differs.
                val response = NetworkConfig.getSyncApiService().sync(request)
                if (response.isSuccessful) {
                    val body = response.body()
                    // A null body and a code other than 200 both count as failure. Passing this
                    // check also proves the body is non-null, which is why body.data needs no safe
                    // call.
                    if (body?.code == 200) {
                        synchronized(writeLock) {
                            // Returning from inside synchronized releases the lock. The push then
                            // reports false and saves no version, even though the server accepted
                            // it.
                            if (logoutEpoch.get() != startEpoch) return@withTimeoutOrNull false
                            // If the response has no syncVersion, the previously cached version
                            // stays.
                            body.data?.syncVersion?.let {
                                saveServerVersion(context, it)
                            }
                        }
                        Log.d(TAG, "设置已推送: ${localData.keys}")
                        true
                    } else {
                        Log.w(TAG, "推送设置失败: code=${body?.code}, message=${body?.message}")
                        false
                    }
                } else {
                    Log.w(TAG, "推送设置失败: HTTP ${response.code()}")
                    false
                }
            } catch (e: CancellationException) {
                // 结构化并发：公共 suspend 绝不吞取消，否则父作用域取消后代码还会继续跑
                throw e
            } catch (e: Exception) {
                // Network and parsing errors end here, so pushSettings never throws except through
                // cancellation.
                Log.w(TAG, "推送设置异常", e)
                false
            }
        } ?: false
    }

    /**
     * 推送当前本地设置到服务器（后台执行，fire-and-forget）。
     *
     * 在后台协程中调用 [pushSettings]，不阻塞调用方。
     *
     * 同步递增 [localEditGeneration]——保证在飞的拉取在写回前
     * 能检测到用户紧邻的本地编辑，跳过写回以避免 lost-update。
     */
    fun pushSettingsInBackground(context: Context) {
        // The launched coroutine can outlive the caller, so it holds only the application context.
        val appContext = context.applicationContext
        // The counter is bumped on the caller's thread before the push is launched, so a pull
        // already in flight sees the edit. Example: the pull captures 4, the user edits and the
        // counter becomes 5, and the pull's check of 5 != 4 skips its write-back.
        localEditGeneration.incrementAndGet()
        // Because of the SupervisorJob, a failing push does not cancel its siblings. After
        // onLogout's cancelChildren, the scope still accepts new launches.
        backgroundScope.launch {
            pushSettings(appContext)
        }
    }

    // ---------------------------------------------------------------------------
    // 拉取
    // ---------------------------------------------------------------------------

    /**
     * 从服务器拉取设置并应用到本地。
     *
     * 使用服务器优先策略替换本地设置值。仅当服务器数据非空时
     * 才写入，保护本地值不被空数据覆盖。
     *
     * 防立即覆盖的核心机制——双重检查：
     * 1. 请求前捕获 [localEditGeneration]（startGeneration）
     * 2. 收到响应后比对当前 generation；若已被 [pushSettingsInBackground]
     *    递增，说明请求期间用户有新编辑，跳过写回
     *
     * 跨账号场景（拉取期间换号或登出）丢弃结果，不影响新账号本地设置。
     *
     * 失败时保持本地值不变。
     */
    suspend fun pullSettings(context: Context): Boolean = withContext(Dispatchers.IO) {
        val authState = AuthStateManager.getInstance(context)
        val startUserId = authState.getCurrentUserId()
        // Unlike a push, a pull does not bump this counter, so pulls never block one another's
        // write-back.
        val startGeneration = localEditGeneration.get()
        // 跨账号防护：登出清空 prefs 期间，迟到响应的 generation 比对无法拦截——
        // 拉取期间本地零编辑时 generation 不变，会把旧账号数据写入空 prefs。
        // epoch 在 onLogout 的 writeLock 区域内递增，作废迟到响应。
        val startEpoch = logoutEpoch.get()
        // A pull sends the current local snapshot too. With server_priority, the server's data is
        // expected to win.
        withTimeoutOrNull(TIMEOUT_MS) {
            try {
                val localData = readLocalSettings(context)
                val request = SyncRequest(
                    data = localData,
                    conflictPolicy = "server_priority"
                )
                val response = NetworkConfig.getSyncApiService().sync(request)
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.code == 200) {
                        // 跨账号防护：拉取期间若用户已换号登录，丢弃本次结果
                        if (authState.getCurrentUserId() != startUserId) {
                            Log.w(TAG, "拉取期间账号已变，丢弃结果")
                            return@withTimeoutOrNull false
                        }
                        // May be null or empty. Either case leaves the local values untouched
                        // below.
                        val serverData = body.data?.data
                        // check-write 原子区：将 generation 检测、写入、版本更新
                        // 全部放入 writeLock，消除「检测通过后、写入前」的 TOCTOU 窗口。
                        // 同时在多并发 pullSettings 间串行化写入顺序。
                        synchronized(writeLock) {
                            // The epoch is checked first, because after a logout the prefs have
                            // just been cleared and neither settings nor the version may be
                            // written.
                            if (logoutEpoch.get() != startEpoch) {
                                Log.w(TAG, "拉取期间已登出，丢弃结果")
                                return@withTimeoutOrNull false
                            }
                            // When the generation has moved, the values are skipped but the
                            // version is still saved below.
                            if (localEditGeneration.get() != startGeneration) {
                                // 拉取期间发生新编辑——跳过写回以保护本地值
                                Log.d(TAG, "拉取期间本机设置有改动，不覆盖本地值")
                            } else if (!serverData.isNullOrEmpty()) {
                                // Invalid fields are dropped one by one, so a partly valid map
                                // still applies its valid entries.
                                applyServerSettings(context, serverData)
                                Log.d(TAG, "设置已拉取: ${serverData.keys}")
                            } else {
                                Log.d(TAG, "服务器无设置数据，保持本地值")
                            }
                            // The version is saved in all three branches above, provided the
                            // server sent one.
                            body.data?.syncVersion?.let {
                                saveServerVersion(context, it)
                            }
                        }
                        // True means the server answered 200 with no logout or account change,
                        // even if the write-back was skipped.
                        true
                    } else {
                        Log.w(TAG, "拉取设置失败: code=${body?.code}, message=${body?.message}")
                        false
                    }
                } else {
                    Log.w(TAG, "拉取设置失败: HTTP ${response.code()}")
                    false
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "拉取设置异常", e)
                false
            }
        } ?: false
    }

    /**
     * 从服务器拉取设置并应用到本地（fire-and-forget）。
     *
     * 在后台协程中调用 [pullSettings]，不阻塞调用方。
     */
    fun pullSettingsInBackground(context: Context) {
        // No generation bump here, so a background pull is not treated as a local edit.
        val appContext = context.applicationContext
        backgroundScope.launch {
            pullSettings(appContext)
        }
    }

    // ---------------------------------------------------------------------------
    // 本地读写
    // ---------------------------------------------------------------------------

    /**
     * 读取本地设置为同步格式。
     *
     * nickname 仅在用户显式设置过昵称
     * （[UserPreferencesManager.hasCustomNickname]）时才纳入载荷；未设置时跳过。
     * theme/fontSize 始终纳入。
     */
    private fun readLocalSettings(context: Context): Map<String, Any?> {
        // Fresh manager instances are created on each call; nothing is cached in this object.
        val manager = UserPreferencesManager(context)
        val themeManager = ThemeManager(context)
        val fontSizeManager = FontSizeManager(context)

        val localData = mutableMapOf<String, Any?>()
        // Without a custom nickname, the nickname key is left out of the map entirely rather than
        // sent as null.
        if (manager.hasCustomNickname()) {
            localData[TYPE_NICKNAME] = manager.nickname
        }
        localData[TYPE_THEME] = themeManager.currentTheme
        localData[TYPE_FONT_SIZE] = fontSizeManager.getCurrentFontSize()
        return localData
    }

    /** 将服务器设置数据写入本地管理器。值类型不匹配的字段静默跳过。 */
    private fun applyServerSettings(context: Context, data: Map<String, Any?>) {
        val manager = UserPreferencesManager(context)
        val themeManager = ThemeManager(context)
        val fontSizeManager = FontSizeManager(context)

        (data[TYPE_NICKNAME] as? String)?.takeIf { it.isNotBlank() }?.let {
            // Only a non-blank String is applied. A missing, blank or non-string nickname keeps
            // the local one.
            manager.nickname = it
        }
        (data[TYPE_THEME] as? Number)?.toInt()?.takeIf { it in 0..1 }?.let {
            // Any Number is accepted and truncated with toInt, so 1.0 becomes 1. A value such as 2
            // is outside 0..1 and is ignored.
            themeManager.setTheme(it)
        }
        (data[TYPE_FONT_SIZE] as? String)?.takeIf {
            // The match is exact and case-sensitive, so "Large" or "xl" leaves the current font
            // size unchanged.
            it == "small" ||
            it == "medium" ||
            it == "large"
        }?.let {
            fontSizeManager.setFontSize(it)
        }
    }

    // ---------------------------------------------------------------------------
    // 版本追踪
    // ---------------------------------------------------------------------------

    private fun saveServerVersion(context: Context, version: String) {
        // apply writes to disk in the background, but the in-memory prefs update at once, so
        // getServerVersion sees the new value immediately.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SERVER_VERSION, version)
            .apply()
    }

    /** 获取缓存的服务器版本号。首次同步前为 null。 */
    fun getServerVersion(context: Context): String? {
        // Returns null until a sync has saved a version, and again after clearSyncState.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_SERVER_VERSION, null)
    }

    /** 清除同步版本状态（登出时调用）。 */
    fun clearSyncState(context: Context) {
        // clear removes every key in sync_state, not only the version.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply()
    }

    /**
     * 登出清理：清空同步状态 prefs（sync_state）与本地昵称。
     *
     * 递增 [logoutEpoch] 使登出前启动的请求在写回前被拒绝，
     * 并取消后台作用域内全部在飞协程。
     *
     * 整体置于 [writeLock] 内，与 [pullSettings]/[pushSettings] 的
     * check-write 区域串行化。
     */
    fun onLogout(context: Context) {
        // Holding writeLock means a push or pull already inside its check-write block finishes
        // before this clear runs. A push or pull that enters afterwards sees the new epoch.
        // cancelChildren reaches only coroutines in backgroundScope; direct callers of
        // pushSettings and pullSettings are stopped by the epoch check alone.
        synchronized(writeLock) {
            // 让所有登出前启动的请求的 epoch 检测失败，丢弃迟到响应
            logoutEpoch.incrementAndGet()
            // 中止全部在飞的后台推送/拉取协程，防止登出后迟到的请求把旧账号状态
            // 写回磁盘（与 epoch 校验互补——epoch 拦截到达检查点的协程，
            // cancel 阻断未执行到检查点的协程）
            backgroundScope.coroutineContext.cancelChildren()
            // The clear runs after the epoch bump, so no response already past its epoch check can
            // be writing at the same time.
            clearSyncState(context)
            // 登出后昵称不再留存于本地存储
            UserPreferencesManager(context).clearNickname()
        }
    }
}
