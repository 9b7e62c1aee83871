/*
 * Stores the signed-in user's id, access token, refresh token, login time and expiry in encrypted
 * preferences. It mirrors them as an AuthState in a StateFlow. Every write path (login save,
 * refresh save, clear) either re-reads storage through getCurrentAuthState or sets Unauthenticated
 * directly, so the flow changes only when one of these methods runs. Refresh results and
 * conditional clears pass through sessionGate, whose suppliers read these same preferences. A
 * refresh started under one user and refresh token is therefore applied only while those are still
 * stored.
 */
package com.example.itemfinder.auth

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.example.itemfinder.network.NetworkConfig
import com.example.itemfinder.schedule.ScheduleReminderScheduler
import com.example.itemfinder.service.ItemExpiryScheduler
import com.example.itemfinder.service.SettingsSyncManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 认证状态管理器（单例模式）
 *
 * 职责：
 * - 集中管理认证状态和用户信息
 * - 提供认证状态的统一访问入口
 * - 使用 EncryptedSharedPreferences 存储敏感认证数据（access_token、refresh_token、user_id）
 */
class AuthStateManager private constructor(
    private val context: Context
) : RefreshSessionStore {
    /**
     * Declared before sharedPrefs so it is already set when createEncryptedPrefs logs during that
     * field's initialization.
     */
    private val TAG = "AuthStateManager"

    /**
     * Must stay above sharedPrefs because initializers run in order: it is true before
     * createEncryptedPrefs may set it to false; placed below, its initializer would overwrite that
     * false with true.
     */
    private var secureStorageAvailable: Boolean = true

    // EncryptedSharedPreferences用于敏感认证数据（包括access_token和refresh_token）
    private val sharedPrefs: SharedPreferences = createEncryptedPrefs(context)

    // 会话闸门：提供当前登录的 user_id 与 refresh_token
    private val sessionGate = AuthSessionGate(
        { if (sharedPrefs.getBoolean(KEY_IS_AUTHENTICATED, false)) sharedPrefs.getString(KEY_USER_ID, null) else null },
        { sharedPrefs.getString(KEY_REFRESH_TOKEN, null) }
    )

    /**
     * Built after sharedPrefs and sessionGate because getCurrentAuthState reads the preferences;
     * the first value reflects what an earlier launch stored.
     */
    private val _authState = MutableStateFlow<AuthState>(getCurrentAuthState())
    val authState: StateFlow<AuthState> = _authState.asStateFlow()

    /**
     * 创建 EncryptedSharedPreferences
     */
    private fun createEncryptedPrefs(context: Context): SharedPreferences {
        return try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()

            EncryptedSharedPreferences.create(
                context,
                PREFS_NAME,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e(TAG, "创建EncryptedSharedPreferences失败，尝试重置后重建", e)
            // 尝试清除旧数据后重建
            try {
                // Wiping the plain file of the same name drops entries that can no longer be
                // decrypted, so a successful rebuild starts with no stored login.
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
                val masterKey = MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                EncryptedSharedPreferences.create(
                    context,
                    PREFS_NAME,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (e2: Exception) {
                Log.e(TAG, "重建EncryptedSharedPreferences也失败，认证功能将不可用", e2)
                // 加密彻底失败，改用普通存储；saveAuthInfo 会拒绝写入令牌
                secureStorageAvailable = false
                // Only saveAuthInfo sets the authenticated flag, and it refuses while
                // secureStorageAvailable is false, so getCurrentAuthState reads Unauthenticated
                // from this file.
                context.getSharedPreferences("${PREFS_NAME}_fallback", Context.MODE_PRIVATE)
            }
        }
    }
    
    /**
     * 获取当前认证状态
     */
    private fun getCurrentAuthState(): AuthState {
        val isAuthenticated = sharedPrefs.getBoolean(KEY_IS_AUTHENTICATED, false)
        val userId = sharedPrefs.getString(KEY_USER_ID, null)
        val token = sharedPrefs.getString(KEY_TOKEN, null)
        val timestamp = sharedPrefs.getLong(KEY_AUTH_TIMESTAMP, 0L)
        // A missing key reads as 0, which isTokenExpired treats as never expiring.
        val expiresAt = sharedPrefs.getLong(KEY_TOKEN_EXPIRES_AT, 0L)
        
        // All three must hold; for example, the flag set with no access token still yields
        // Unauthenticated.
        return if (isAuthenticated && userId != null && token != null) {
            // 检查令牌是否过期
            if (isTokenExpired(expiresAt)) {
                AuthState.Expired(userId, token, timestamp)
            } else {
                AuthState.Authenticated(userId, token, timestamp, expiresAt)
            }
        } else {
            AuthState.Unauthenticated
        }
    }
    
    /**
     * 检查令牌是否过期
     */
    private fun isTokenExpired(expiresAt: Long): Boolean = isTokenExpired(expiresAt, System.currentTimeMillis())
    
    /**
     * 检查加密存储是否可用
     */
    fun isSecureStorageAvailable(): Boolean = secureStorageAvailable

    /**
     * 保存认证信息
     */
    fun saveAuthInfo(userId: String, accessToken: String, refreshToken: String, expiresAt: Long = 0L): Boolean {
        // 与刷新写入共用同一把锁，避免刷新保存覆盖新登录的 token
        synchronized(sessionGate.lock) {
            if (!secureStorageAvailable) {
                // 加密存储不可用时拒绝持久化保存，避免明文令牌落盘；内存中标记为未认证
                Log.e(TAG, "加密存储不可用，拒绝保存认证信息（避免明文落盘）")
                _authState.value = AuthState.Unauthenticated
                return false
            }
            val editor = sharedPrefs.edit()
            editor.putBoolean(KEY_IS_AUTHENTICATED, true)
            editor.putString(KEY_USER_ID, userId)
            editor.putString(KEY_TOKEN, accessToken)
            editor.putString(KEY_REFRESH_TOKEN, refreshToken)
            editor.putLong(KEY_AUTH_TIMESTAMP, System.currentTimeMillis())
            // 只保存有效的过期时间，否则删除该键
            putTokenExpiresAt(editor, expiresAt)
            // apply updates the in-memory map at once and writes to disk later, so the re-read on
            // the next line already sees the new values.
            editor.apply()
            // Re-reading instead of building Authenticated directly applies the expiry check at
            // once: an expiresAt already in the past yields Expired.
            _authState.value = getCurrentAuthState()
        }
        Log.d(TAG, "认证信息已保存，用户ID: $userId")
        return true
    }

    /**
     * refresh 发起前捕获：记录 (user_id,refresh_token)。
     */
    override fun refreshOrigin(): RefreshOrigin? = sessionGate.origin()

    /**
     * 会话与 accessToken 在同一 sessionGate.withSession 中采集，
     * 用于记录 token 与会话的对应关系。
     */
    fun sessionToken(): SessionToken = sessionGate.withSession { s -> SessionToken(s, getAccessToken()) }

    /** 返回当前会话，供接口调用方防止旧结果落入新会话。 */
    fun currentSession(): RequestSession? = sessionGate.withSession { it }

    /** 判断请求返回时会话是否已变化，供接口调用方防止旧结果落入新会话。 */
    fun sessionChangedSince(snapshot: RequestSession?): Boolean = sessionChanged(snapshot, currentSession())

    /**
     * 在同一临界区内检查会话 origin 并写入新 token。
     * 返回 false 表示会话已变化（登出或重新登录），调用方应丢弃刷新响应。
     */
    override fun saveRefreshedAuthInfo(
        origin: RefreshOrigin,
        accessToken: String,
        refreshToken: String,
        expiresAt: Long
    ): Boolean {
        // A null from the gate counts as false, and so does saveAuthInfo refusing because secure
        // storage is unavailable.
        return sessionGate.writeIfStillAt(origin) {
            saveAuthInfo(origin.userId, accessToken, refreshToken, expiresAt)
        } ?: false
    }

    /**
     * 保存认证信息（兼容旧版本，不应使用）
     * @deprecated 使用新的saveAuthInfo(userId, accessToken, refreshToken, expiresAt)方法
     */
    @Deprecated("使用新的saveAuthInfo方法")
    fun saveAuthInfo(userId: String, token: String, expiresAt: Long = 0L): Boolean {
        return saveAuthInfo(userId, token, "", expiresAt)
    }

    /**
     * 清除认证信息
     */
    fun clearAuthInfo() {
        // 先尝试取消闹钟（失败不阻塞清除），避免登出/过期后旧闹钟继续触发通知
        try {
            ScheduleReminderScheduler.cancelAll(context)
        } catch (e: Exception) {
            Log.e(TAG, "撤销提醒闹钟失败（继续清除认证信息）", e)
        }
        // 撤销已排程的到期闹钟
        try {
            ItemExpiryScheduler.cancelAll(context)
        } catch (e: Exception) {
            Log.e(TAG, "撤销到期闹钟失败（继续清除认证信息）", e)
        }
        // 通知设置同步模块登出
        try {
            SettingsSyncManager.onLogout(context)
        } catch (e: Exception) {
            Log.e(TAG, "清理设置同步失败（继续清除认证信息）", e)
        }
        // The wipe, the state reset and the cancellation of queued calls run in the block given to
        // sessionGate.clear. Afterwards the gate's suppliers read the preferences again and return
        // null user id and refresh token.
        sessionGate.clear {
            sharedPrefs.edit().clear().apply()
            _authState.value = AuthState.Unauthenticated
            // 取消排队中的请求，确保登出后已排队的请求
            // 不会在旧会话中继续执行。
            try { NetworkConfig.cancelQueuedCalls() } catch (e: Exception) { Log.e(TAG, "取消排队请求失败（认证信息已清除）", e) }
        }
        Log.d(TAG, "认证信息已清除")
    }

    /** 仅当会话 origin 仍为 [ifStillAt] 时清除。true=已清除 */
    override fun clearAuthInfo(ifStillAt: RefreshOrigin): Boolean {
        // The full cleanup, including alarms and settings sync, runs only if the gate still sees
        // this origin; otherwise a newer login is left untouched and false is returned.
        return sessionGate.writeIfStillAt(ifStillAt) { clearAuthInfo(); true } ?: false
    }

    /** 仅当当前会话仍为 [ifStillIn] 时清除。true=已清除 */
    fun clearAuthInfo(ifStillIn: RequestSession): Boolean {
        return sessionGate.writeIfSession(ifStillIn) { clearAuthInfo(); true } ?: false
    }

    /**
     * 检查用户是否已认证
     */
    fun isAuthenticated(): Boolean = _authState.value is AuthState.Authenticated
    
    /**
     * 获取当前用户ID
     */
    fun getCurrentUserId(): String? {
        val state = _authState.value
        return when (state) {
            is AuthState.Authenticated -> state.userId
            is AuthState.Expired -> state.userId
            // Expired still reports its user id here, although isAuthenticated is false for it.
            AuthState.Unauthenticated -> null
        }
    }
    
    /**
     * 获取当前认证令牌
     * @deprecated 使用getAccessToken()方法
     */
    @Deprecated("使用getAccessToken()方法")
    fun getCurrentToken(): String? = getAccessToken()
    
    /**
     * 获取访问令牌（用于API请求认证）
     */
    fun getAccessToken(): String? {
        // While the state is Expired this returns null even though the token is still stored.
        return if (isAuthenticated()) {
            sharedPrefs.getString(KEY_TOKEN, null)
        } else {
            null
        }
    }
    
    /**
     * 获取刷新令牌（用于获取新的访问令牌）
     */
    fun getRefreshToken(): String? = sharedPrefs.getString(KEY_REFRESH_TOKEN, null)

    /** 同 [getRefreshToken]，供属性写法的调用方 */
    val refreshToken: String? @JvmName("refreshToken") get() = getRefreshToken()
    
    /**
     * 获取用户ID（兼容旧版本）
     */
    fun getUserId(): String? {
        return getCurrentUserId()
    }
    
    /**
     * 刷新认证状态
     */
    fun refreshAuthState() {
        // Passing time does not change the flow on its own; a token whose expiresAt passes stays
        // Authenticated until this or a write re-reads storage.
        _authState.value = getCurrentAuthState()
    }
    
    /**
     * 更新令牌过期时间
     */
    fun updateTokenExpiration(expiresAt: Long) {
        // Unlike putTokenExpiresAt, this stores the value as given; 0 or below still reads as
        // never expiring, while a past timestamp turns Authenticated into Expired on the next
        // line.
        sharedPrefs.edit().putLong(KEY_TOKEN_EXPIRES_AT, expiresAt).apply()
        refreshAuthState()
    }
    
    companion object {
        @Volatile
        private var cachedInstance: AuthStateManager? = null

        fun getInstance(context: Context): AuthStateManager {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside synchronized stops two threads from each building one.
            return cachedInstance ?: synchronized(this) {
                // 使用 Application Context，避免 Activity Context 泄漏
                val appContext = context.applicationContext
                cachedInstance ?: AuthStateManager(appContext).also { cachedInstance = it }
            }
        }
        
        private const val PREFS_NAME = "auth_info"
        private const val KEY_IS_AUTHENTICATED = "is_authenticated"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_TOKEN = "access_token"  // 访问令牌
        private const val KEY_REFRESH_TOKEN = "refresh_token"  // 刷新令牌
        private const val KEY_AUTH_TIMESTAMP = "auth_timestamp"
        private const val KEY_TOKEN_EXPIRES_AT = "token_expires_at"

        /**
         * 只持久化有效的过期时间；expiresAt <= 0 时删除该键
         */
        internal fun putTokenExpiresAt(editor: SharedPreferences.Editor, expiresAt: Long) {
            // For example, expiresAt 0 removes the key, so a previous session's expiry cannot
            // linger and the next read gets 0, meaning no expiry.
            if (expiresAt > 0) editor.putLong(KEY_TOKEN_EXPIRES_AT, expiresAt) else editor.remove(KEY_TOKEN_EXPIRES_AT)
        }

        /** 快照存在且与当前 session 不同=会话已变化（登出或新登录）。
         *  [current]=null（登出）亦为变化；[snapshot]=null（无活跃登录）不算变化。 */
        internal fun sessionChanged(snapshot: RequestSession?, current: RequestSession?): Boolean = snapshot != null && snapshot != current

        /** expiresAt<=0 视为永不过期 */
        internal fun isTokenExpired(expiresAt: Long, now: Long): Boolean = expiresAt > 0 && now > expiresAt
    }
}
