/*
 * Runs the app's sign-in work: a one-tap phone-number login that chains a server token request, a
 * fusion-auth SDK screen and a server login call, plus token refresh, logout, and reading and
 * updating the user profile. Each public suspend method switches dispatcher, catches its
 * exceptions, and turns every outcome into a NetworkResult, where a NetworkError carries a code, a
 * log message and a user-facing message. Session state lives in AuthStateManager. The login path
 * writes it, refresh rewrites it through TokenRefresher, and logout clears it only after the
 * server notice finishes or gives up. The companion holds the singleton and pure helpers for the
 * logout notice and for classifying refresh errors, which take their network call as a parameter.
 */
package com.example.itemfinder.auth

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.example.itemfinder.network.AlicloudAuthTokenRequest
import com.example.itemfinder.network.AlicloudAuthTokenResponse
import com.example.itemfinder.network.AlicloudLoginRequest
import com.example.itemfinder.network.AlicloudLoginResponse
import com.example.itemfinder.network.ApiResponse
import com.example.itemfinder.network.LogoutRequest
import com.example.itemfinder.network.NetworkConfig
import com.example.itemfinder.network.NetworkError
import com.example.itemfinder.network.NetworkResult
import com.example.itemfinder.network.RefreshTokenResponse
import com.example.itemfinder.network.TokenRefresher
import com.example.itemfinder.network.UpdateProfileRequest
import com.example.itemfinder.network.UserInfo
import com.example.itemfinder.security.SecurityManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * 认证服务
 * 对接后端认证API，处理登录、Token刷新、登出等操作
 */
class AuthService private constructor(private val context: Context) {
    // 认证状态管理器
    private val authStateManager = AuthStateManager.getInstance(context)
    
    // API服务实例
    internal val authApiService = NetworkConfig.authApiService
    /**
     * Serves the two one-tap endpoints, the auth-token request and the fusion login.
     * authApiService serves logout, user info and profile updates.
     */
    private val alicloudAuthApiService = NetworkConfig.alicloudAuthApiService

    companion object {
        private const val TAG = "AuthService"
        /** 刷新失败的瞬时型 error code */
        const val CODE_REFRESH_TRANSIENT = "REFRESH_TOKEN_TRANSIENT"
        /** 登出通知上限：硬超时、最多 2 次尝试、仅重试 5xx */
        const val LOGOUT_NOTIFY_TIMEOUT_MS = 3000L
        /**
         * With 2 attempts and a 500 ms pause, the worst case is two sends plus one delay, all
         * inside the 3000 ms budget. A slow send therefore ends the whole notice as TimedOut
         * instead of stretching it.
         */
        const val LOGOUT_MAX_ATTEMPTS = 2
        const val LOGOUT_RETRY_DELAY_MS = 500L
        
        @Volatile
        private var instance: AuthService? = null
        
        /**
         * Double-checked: the first read skips the lock once the instance exists, and the second
         * read inside the lock stops two racing first callers from building two services. Only the
         * application context is kept, so an Activity passed in is never held by the singleton.
         */
        fun getInstance(context: Context): AuthService {
            return instance ?: synchronized(this) {
                instance ?: AuthService(context.applicationContext).also { instance = it }
            }
        }
        
        /** 加密存储不可用时的统一错误 */
        internal fun secureStorageUnavailableError() = NetworkError(
            code = "SECURE_STORAGE_UNAVAILABLE",
            message = "加密存储不可用，无法保存登录信息",
            userMessage = "本机安全存储暂不可用，无法保存登录状态。请重启手机后再登录"
        )

        // ==================== 登出通知 ====================

        /** 登出通知结果 */
        internal sealed class LogoutNotice {
            /** 无会话可通知（无 accessToken 且无 refreshToken） */
            object NotSent : LogoutNotice()
            /** 请求成功（业务码缺省或为 200） */
            object Sent : LogoutNotice()
            /** 服务端未确认登出（HTTP 失败或业务码非 200），应记日志 */
            class Rejected(val httpCode: Int, val apiCode: Int?) : LogoutNotice()
            /** 超时放弃等待 */
            object TimedOut : LogoutNotice()
            /** 抛出未预期异常 */
            class Failed(val error: Exception) : LogoutNotice()
        }

        /** 登出是否需要通知服务端：无会话（无 accessToken 且无 refreshToken）不发请求 */
        internal fun shouldNotifyServerLogout(accessToken: String?, refreshToken: String?): Boolean =
            !(accessToken.isNullOrEmpty() && refreshToken.isNullOrEmpty())

        /**
         * 在 timeoutMs 的总预算内通知服务端登出（含重试与退避）。
         * 超时返回 TimedOut，异常返回 Failed；仅 5xx 重试，最多 LOGOUT_MAX_ATTEMPTS 次。
         */
        internal suspend fun notifyServerLogout(
            accessToken: String?,
            refreshToken: String?,
            timeoutMs: Long = LOGOUT_NOTIFY_TIMEOUT_MS,
            send: suspend (LogoutRequest) -> Any?
        ): LogoutNotice {
            // With neither token present, send is never called and the caller gets NotSent.
            if (!shouldNotifyServerLogout(accessToken, refreshToken)) return LogoutNotice.NotSent
            return try {
                // The timeout wraps every attempt and the retry delay together. A null result from
                // withTimeoutOrNull becomes TimedOut.
                withTimeoutOrNull(timeoutMs) {
                    var notice: LogoutNotice = LogoutNotice.Sent
                    var attempt = 1
                    // The request carries only the refresh token. The access token is used only in
                    // the check above that decides whether to send at all.
                    var result = send(LogoutRequest(refreshToken.orEmpty()))
                    notice = logoutRejection(result) ?: LogoutNotice.Sent
                    // Retries only when the last notice is Rejected with an HTTP status of 500–599
                    // and fewer than 2 attempts have run. For Sent, the safe cast gives null, and
                    // null is not in the range, so the loop stops. Example: 503 then 502 means two
                    // sends and Rejected(502, null). A first 404 means one send and Rejected(404,
                    // …).
                    while ((notice as? LogoutNotice.Rejected)?.httpCode in 500..599 &&
                        attempt < LOGOUT_MAX_ATTEMPTS
                    ) {
                        // delay is cancellable, so the outer timeout can cut the pause short.
                        kotlinx.coroutines.delay(LOGOUT_RETRY_DELAY_MS)
                        attempt++
                        result = send(LogoutRequest(refreshToken.orEmpty()))
                        notice = logoutRejection(result) ?: LogoutNotice.Sent
                    }
                    notice
                } ?: LogoutNotice.TimedOut
            } catch (e: Exception) {
                // Exceptions thrown by send, such as network failures, end here as Failed rather
                // than reaching logout.
                LogoutNotice.Failed(e)
            }
        }

        /** 从 Retrofit 结果提取拒绝：HTTP 失败或业务码非 200 */
        internal fun logoutRejection(result: Any?): LogoutNotice.Rejected? {
            // Any result that is not a Retrofit Response, including null or Unit, counts as
            // accepted and leads to Sent.
            val resp = result as? retrofit2.Response<*> ?: return null
            val code = (resp.body() as? ApiResponse<*>)?.code
            // Accepted only if the HTTP status is 2xx and the envelope code is missing or 200.
            // Example: HTTP 200 with body code 401 gives Rejected(200, 401), which is not retried
            // because only httpCode drives the retry loop. For non-2xx responses Retrofit leaves
            // body() null, so apiCode is null.
            return if (resp.isSuccessful && (code == null || code == 200)) null
            else LogoutNotice.Rejected(resp.code(), code)
        }

        /**
         * 刷新失败结果的 NetworkError 分类：
         * - 服务端拒绝 → REFRESH_TOKEN_FAILED
         * - 其他（网络异常、响应无效等） → REFRESH_TOKEN_TRANSIENT
         */
        internal fun refreshFailedError(outcome: TokenRefresher.Outcome.Failed) =
            if (outcome.rejected) {
                // A rejected outcome means the server refused the refresh token.
                // refreshAccessToken clears the session only in this case.
                NetworkError(
                    code = "REFRESH_TOKEN_FAILED",
                    message = "刷新Token失败",
                    userMessage = "登录已过期，请重新登录"
                )
            } else if (outcome.cause == null) {
                // Not rejected and no cause: the server answered, but with something the refresher
                // could not use.
                NetworkError(
                    code = CODE_REFRESH_TRANSIENT,
                    message = "刷新Token失败：响应无效",
                    userMessage = "服务暂时不可用，请稍后重试"
                )
            } else {
                // Not rejected but with a cause: the exception text becomes the log message, with
                // a fixed fallback when the text is null.
                NetworkError(
                    code = CODE_REFRESH_TRANSIENT,
                    message = outcome.cause?.message ?: "刷新Token时发生异常",
                    userMessage = "网络连接异常，请检查网络"
                )
            }
    }
    
    // ==================== 阿里云号码认证Token登录流程 ====================

    /**
     * 执行阿里云号码认证一键登录流程（完整流程）
     * @param activity 用于启动阿里云认证页面的Activity
     * @return NetworkResult 登录结果（包含用户ID和Token）
     */
    suspend fun performAlicloudAuthentication(activity: Activity): NetworkResult<AuthResult> {
        // The whole flow runs on IO. The SDK step switches to Main by itself.
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "开始阿里云融合认证流程")
                
                // 加密存储不可用则不发起一键登录
                if (!authStateManager.isSecureStorageAvailable()) {
                    // Checked before any network call, so no server token is fetched and no SDK
                    // screen is shown when the tokens could not be stored anyway.
                    Log.e(TAG, "加密存储不可用，不发起一键登录")
                    return@withContext NetworkResult.Error(secureStorageUnavailableError())
                }

                // 步骤1: 从服务端获取认证Token
                val tokenResult = getAlicloudAuthToken()
                if (tokenResult is NetworkResult.Error) {
                    return@withContext NetworkResult.Error(tokenResult.error)
                }
                // The cast holds because NetworkResult has only Success and Error, as the
                // exhaustive two-branch when in refreshToken shows. The same holds for the casts
                // after steps 2 and 3.
                val tokenResponse = (tokenResult as NetworkResult.Success).data
                Log.d(TAG, "获取阿里云认证Token成功")
                
                // 步骤2: 调用阿里云融合认证页面
                val fusionAuthResult = performAlicloudFusionAuth(tokenResponse.authToken, activity)
                // A failure or cancellation on the SDK screen stops the flow before any login
                // request reaches the server.
                if (fusionAuthResult is NetworkResult.Error) {
                    return@withContext NetworkResult.Error(fusionAuthResult.error)
                }
                val verifyToken = (fusionAuthResult as NetworkResult.Success).data
                Log.d(TAG, "阿里云融合认证成功，获得验证Token")
                
                // 步骤3: 提交验证Token到服务端完成登录
                val loginResult = submitAlicloudLogin(verifyToken)
                if (loginResult is NetworkResult.Error) {
                    return@withContext NetworkResult.Error(loginResult.error)
                }
                val loginResponse = (loginResult as NetworkResult.Success).data
                
                // 计算过期时间（如果服务器没返回，默认24小时后过期）
                val expiresAt = if (loginResponse.expiresAt > 0) {
                    // A positive server value is used as-is. It is treated as epoch milliseconds,
                    // like the fallback.
                    loginResponse.expiresAt
                } else {
                    // 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in Int before being added to
                    // the Long time. Example: expiresAt 0 gives now + 86,400,000.
                    System.currentTimeMillis() + (24 * 60 * 60 * 1000)
                }

                // 步骤4: 保存认证信息
                val saved = authStateManager.saveAuthInfo(
                    userId = loginResponse.user.id,
                    accessToken = loginResponse.accessToken,
                    refreshToken = loginResponse.refreshToken,
                    expiresAt = expiresAt
                )
                // The server has already issued tokens at this point. A failed save still returns
                // an error, so the caller never treats an unstored session as logged in.
                if (!saved) {
                    Log.e(TAG, "登录成功但认证信息未保存（加密存储不可用）")
                    return@withContext NetworkResult.Error(secureStorageUnavailableError())
                }
                Log.d(TAG, "阿里云融合认证流程完成，用户ID: ${loginResponse.user.id}")

                // Returns the same expiresAt that was saved, plus phone and nickname, which are
                // not stored through saveAuthInfo here.
                NetworkResult.Success(
                    AuthResult(
                        userId = loginResponse.user.id,
                        accessToken = loginResponse.accessToken,
                        refreshToken = loginResponse.refreshToken,
                        expiresAt = expiresAt,
                        phone = loginResponse.user.phone,
                        nickname = loginResponse.user.nickname
                    )
                )
            } catch (e: Exception) {
                // Catches what the step methods let escape, for example from saveAuthInfo, and
                // maps it to one ALICLOUD_AUTH_EXCEPTION error.
                Log.e(TAG, "阿里云融合认证流程异常", e)
                NetworkResult.Error(NetworkError(
                    code = "ALICLOUD_AUTH_EXCEPTION",
                    message = e.message ?: "阿里云融合认证过程中发生异常",
                    userMessage = "认证失败，请稍后重试"
                ))
            }
        }
    }
    
    /**
     * 获取阿里云认证Token（调用服务端接口）
     */
    private suspend fun getAlicloudAuthToken(): NetworkResult<AlicloudAuthTokenResponse> {
        return try {
            // 构建请求参数
            val pkgInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            // signingInfo is filled because of the GET_SIGNING_CERTIFICATES flag. A null anywhere
            // in the chain below falls back to the default string.
            val signingInfo = pkgInfo.signingInfo
            // Takes the first current signer, computes its MD5 digest, and writes each byte as two
            // lowercase hex digits. Java's %x treats a negative byte as unsigned, so -1 becomes
            // "ff", and the 16-byte digest becomes 32 characters.
            val sigHash = signingInfo?.apkContentsSigners?.get(0)?.toByteArray()?.let { bytes ->
                java.security.MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
            } ?: ""
            val request = AlicloudAuthTokenRequest(
                platform = "Android",
                packageName = context.packageName,
                packageSign = sigHash
            )
            
            // The request identifies the app by platform, package name and signer hash.
            val response = alicloudAuthApiService.getAuthToken(request)
            
            if (response.isSuccessful) {
                // A missing body is thrown and caught below, so it ends as
                // ALICLOUD_TOKEN_EXCEPTION.
                val apiResponse = response.body() ?: throw Exception("响应体为空")
                // Success needs three layers: HTTP 2xx, envelope code 200, and the payload's own
                // success flag. A failed flag reports the payload's code and message.
                if (apiResponse.code == 200) {
                    apiResponse.data?.let { tokenData ->
                        if (tokenData.success) {
                            NetworkResult.Success(tokenData)
                        } else {
                            NetworkResult.Error(NetworkError(
                                code = tokenData.code,
                                message = tokenData.message,
                                userMessage = "获取认证Token失败"
                            ))
                        }
                    } ?: throw Exception("Token数据为空")
                } else if (apiResponse.code == 503) {
                    // 阿里云凭证未配置
                    Log.w(TAG, "服务端未配置阿里云认证 (503)")
                    // Envelope code 503 inside an HTTP-success response gets its own code,
                    // SERVER_NOT_CONFIGURED, so the UI can tell configuration from outage.
                    NetworkResult.Error(NetworkError(
                        code = "SERVER_NOT_CONFIGURED",
                        message = "服务端认证配置不完整 (503)",
                        userMessage = "认证服务暂未配置，请联系管理员"
                    ))
                } else {
                    // Any other envelope code is passed through as text; for example, 401 becomes
                    // code "401".
                    NetworkResult.Error(NetworkError(
                        code = apiResponse.code.toString(),
                        message = apiResponse.message,
                        userMessage = "获取认证Token失败"
                    ))
                }
            } else {
                // A non-2xx HTTP status, as opposed to an envelope code, lands here with the HTTP
                // reason phrase.
                NetworkResult.Error(NetworkError(
                    code = "ALICLOUD_TOKEN_FAILED",
                    message = response.message() ?: "获取阿里云认证Token失败",
                    userMessage = "认证服务暂时不可用"
                ))
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取阿里云认证Token异常", e)
            NetworkResult.Error(NetworkError(
                code = "ALICLOUD_TOKEN_EXCEPTION",
                message = e.message ?: "获取阿里云认证Token时发生异常",
                userMessage = "网络连接异常，请检查网络"
            ))
        }
    }
    
    /**
     * 调用阿里云融合认证页面（挂起函数，等待用户完成认证）
     * @param authToken 服务端返回的认证Token
     * @param activity 用于启动认证页面的Activity
     * @return NetworkResult 验证Token字符串
     */
    private suspend fun performAlicloudFusionAuth(authToken: String, activity: Activity): NetworkResult<String> {
        // The SDK page is started and its callbacks are awaited on the main thread.
        return withContext(Dispatchers.Main) {
            // 可取消地等待 SDK 回调；协程取消或出现异常时释放 SDK
            var fusionAuthBusiness: DorsarixFusionBusiness? = null
            // The SDK object lives in a var outside try, so both the catch block and the
            // cancellation handler can release it, even when initFusionAuth threw after
            // construction.
            return@withContext try {
                // 初始化融合认证SDK
                val business = DorsarixFusionBusiness().also { fusionAuthBusiness = it }
                // Must run before startAuth, because the flow expects an initialized SDK.
                business.initFusionAuth(context)

                // 挂起等待 SDK 回调；协程被取消时释放 SDK
                suspendCancellableCoroutine<NetworkResult<String>> { continuation ->
                    business.startAuth(activity, authToken) { success, result ->
                        if (continuation.isActive) {
                            // The isActive guard makes a callback that arrives after cancellation,
                            // or a second callback, do nothing. Resuming the same continuation
                            // twice would throw.
                            continuation.resume(
                                if (success) {
                                    // 成功：result为验证Token
                                    NetworkResult.Success(result)
                                } else {
                                    // 失败：result为错误信息
                                    NetworkResult.Error(NetworkError(
                                        code = "ALICLOUD_FUSION_AUTH_FAILED",
                                        message = result,
                                        userMessage = "认证失败，请重试"
                                    ))
                                }
                            )
                        }
                    }
                    // Registered right after startAuth. When the caller's coroutine is cancelled
                    // while the page is open, the SDK is released and the suspension ends with
                    // cancellation.
                    continuation.invokeOnCancellation {
                        // 协程取消时释放 SDK
                        fusionAuthBusiness?.release()
                    }
                }
            } catch (e: Exception) {
                // 异常路径（含初始化阶段）在此释放 SDK，避免 SDK 实例泄漏
                fusionAuthBusiness?.release()
                // Reached when constructing, initializing or starting the SDK throws. The SDK has
                // already been released on the line above.
                Log.e(TAG, "阿里云融合认证异常", e)
                NetworkResult.Error(NetworkError(
                    code = "ALICLOUD_FUSION_AUTH_EXCEPTION",
                    message = e.message ?: "阿里云融合认证过程中发生异常",
                    userMessage = "认证失败，请重试"
                ))
            }
        }
    }
    
    /**
     * 提交阿里云登录（完成登录流程）
     */
    private suspend fun submitAlicloudLogin(verifyToken: String): NetworkResult<AlicloudLoginResponse> {
        return try {
            // The device id lets the server bind the new session to this install.
            val deviceId = getDeviceId()
            val request = AlicloudLoginRequest(
                verifyToken = verifyToken,
                deviceId = deviceId
            )
            
            // Exchanges the verify token from the SDK for the app's session tokens and the user.
            val response = alicloudAuthApiService.fusionLogin(request)
            
            if (response.isSuccessful) {
                // Same shape as the token request: a missing body or missing data is thrown and
                // becomes ALICLOUD_LOGIN_EXCEPTION, and an envelope code other than 200 is passed
                // through as text.
                val apiResponse = response.body() ?: throw Exception("响应体为空")
                if (apiResponse.code == 200) {
                    apiResponse.data?.let { loginData ->
                        NetworkResult.Success(loginData)
                    } ?: throw Exception("登录数据为空")
                } else {
                    NetworkResult.Error(NetworkError(
                        code = apiResponse.code.toString(),
                        message = apiResponse.message,
                        userMessage = "登录失败，请重试"
                    ))
                }
            } else {
                // HTTP-level failure, reported with the response's reason phrase.
                NetworkResult.Error(NetworkError(
                    code = "ALICLOUD_LOGIN_FAILED",
                    message = response.message(),
                    userMessage = "登录失败，请重试"
                ))
            }
        } catch (e: Exception) {
            Log.e(TAG, "提交阿里云登录异常", e)
            NetworkResult.Error(NetworkError(
                code = "ALICLOUD_LOGIN_EXCEPTION",
                message = e.message ?: "提交阿里云登录时发生异常",
                userMessage = "网络连接异常，请检查网络"
            ))
        }
    }
    
    /**
     * 获取设备ID
     */
    private fun getDeviceId(): String {
        // Delegates to SecurityManager. No value is generated or cached here.
        return SecurityManager.deviceId
    }
    
    /**
     * 刷新访问令牌
     * 使用 refreshToken 获取新的 accessToken
     */
    suspend fun refreshAccessToken(): NetworkResult<AuthResult> {
        // Runs on IO because TokenRefresher reads the store and calls the server.
        return withContext(Dispatchers.IO) {
            try {
                // 通过 TokenRefresher 刷新；刷新期间会话身份变化则丢弃结果
                when (val outcome = TokenRefresher.refresh(
                    store = authStateManager,
                    fetch = { refreshToken -> TokenRefresher.fetchFromServer(refreshToken) }
                )) {
                    is TokenRefresher.Outcome.Refreshed -> NetworkResult.Success(
                        // 各字段取自同一 Tokens 快照
                        AuthResult(
                            userId = outcome.userId,
                            accessToken = outcome.tokens.accessToken,
                            refreshToken = outcome.tokens.refreshToken,
                            expiresAt = outcome.tokens.expiresAt,
                            phone = "",
                            nickname = null
                        )
                    )
                    // The store holds no refresh token, so nothing was sent.
                    TokenRefresher.Outcome.NoRefreshToken -> NetworkResult.Error(NetworkError(
                        code = "NO_REFRESH_TOKEN",
                        message = "没有有效的刷新Token",
                        userMessage = "请重新登录"
                    ))
                    // The stored session changed while the refresh was in flight, for example
                    // through logout or a new login. Nothing is written and the caller is told to
                    // log in again.
                    TokenRefresher.Outcome.SessionChanged -> {
                        // 会话身份已变：丢弃刷新结果
                        Log.w(TAG, "刷新期间会话已变，丢弃刷新结果")
                        NetworkResult.Error(NetworkError(
                            code = "REFRESH_SESSION_CHANGED",
                            message = "刷新期间会话已变，结果已丢弃",
                            userMessage = "请重新登录"
                        ))
                    }
                    is TokenRefresher.Outcome.Failed -> {
                        // Transient failures leave the stored tokens in place, so a later refresh
                        // can retry with them.
                        Log.w(TAG, "刷新Token失败", outcome.cause)
                        // 仅服务端拒绝时清除该来源会话的认证信息；暂态失败不清
                        if (outcome.rejected) authStateManager.clearAuthInfo(outcome.origin)
                        // refreshFailedError picks REFRESH_TOKEN_FAILED or REFRESH_TOKEN_TRANSIENT
                        // from the same outcome.
                        NetworkResult.Error(refreshFailedError(outcome))
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "刷新Token异常", e)
                NetworkResult.Error(NetworkError(
                    code = "REFRESH_TOKEN_EXCEPTION",
                    message = e.message ?: "刷新Token时发生异常",
                    userMessage = "网络连接异常，请检查网络"
                ))
            }
        }
    }
    
    /**
     * 登出
     * 调用服务端登出接口，清除本地认证信息
     */
    suspend fun logout(): NetworkResult<Boolean> {
        return withContext(Dispatchers.IO) {
            try {
                // 先取出会话再通知服务端；清本地在通知之后执行
                val accessToken = authStateManager.getAccessToken()
                val refreshToken = authStateManager.getRefreshToken()
                // The lambda is the only network call. Retries, the timeout and the result
                // classification all come from notifyServerLogout.
                val notified = notifyServerLogout(accessToken, refreshToken) { req ->
                    authApiService.logout(req)
                }
                // Outcomes are only logged. Rejected is logged as an error because the server-side
                // session may still be valid.
                when (notified) {
                    is LogoutNotice.Rejected -> Log.e(TAG, "服务器未确认登出（HTTP ${notified.httpCode}, code=${notified.apiCode}），服务端会话可能仍有效")
                    is LogoutNotice.TimedOut -> Log.w(TAG, "服务器登出请求超时（${LOGOUT_NOTIFY_TIMEOUT_MS}ms），放弃等待")
                    is LogoutNotice.Failed -> Log.w(TAG, "服务器登出请求失败", notified.error)
                    else -> Unit
                }
                // 清除本地认证信息
                authStateManager.clearAuthInfo()
                Log.d(TAG, "用户已登出")
                // Every path returns Success(true), so callers learn about a failed server notice
                // only from the logs.
                NetworkResult.Success(true)

            } catch (e: Exception) {
                Log.e(TAG, "登出异常", e)
                // 即使服务端请求失败，也要清除本地认证信息
                authStateManager.clearAuthInfo()
                // Reached only when reading the tokens or clearing them throws, because
                // notifyServerLogout catches send failures itself. The second clear attempt keeps
                // local sign-out as the goal.
                NetworkResult.Success(true)
            }
        }
    }
    
    /**
     * 获取当前用户信息
     */
    suspend fun getCurrentUserInfo(): NetworkResult<UserInfo> {
        return withContext(Dispatchers.IO) {
            try {
                val accessToken = authStateManager.getAccessToken()
                // No network call is made without a stored access token.
                if (accessToken.isNullOrEmpty()) {
                    return@withContext NetworkResult.Error(NetworkError(
                        code = "NO_ACCESS_TOKEN",
                        message = "没有有效的访问Token",
                        userMessage = "请重新登录"
                    ))
                }
                
                // The token is sent as a Bearer Authorization header.
                val response = authApiService.getUserInfo("Bearer $accessToken")
                
                if (response.isSuccessful) {
                    val apiResponse = response.body() ?: throw Exception("响应体为空")
                    // Success depends only on data being present. A null data field returns
                    // GET_USER_INFO_FAILED with the server's message.
                    apiResponse.data?.let { data ->
                        val userInfo = UserInfo(
                            id = data.id,
                            phone = data.phone,
                            nickname = data.nickname,
                            avatar = data.avatar,
                            status = data.status
                        )
                        NetworkResult.Success(userInfo)
                    } ?: NetworkResult.Error(NetworkError(
                        code = "GET_USER_INFO_FAILED",
                        message = apiResponse.message,
                        userMessage = "获取用户信息失败"
                    ))
                } else {
                    // A non-2xx status is thrown and caught below. For example, 404 ends as
                    // GET_USER_INFO_EXCEPTION with the message "HTTP 404: …".
                    throw Exception("HTTP ${response.code()}: ${response.message()}")
                }
            } catch (e: Exception) {
                Log.e(TAG, "获取用户信息异常", e)
                NetworkResult.Error(NetworkError(
                    code = "GET_USER_INFO_EXCEPTION",
                    message = e.message ?: "获取用户信息时发生异常",
                    userMessage = "网络连接异常，请检查网络"
                ))
            }
        }
    }
    
    /**
     * 更新用户资料
     * 同步修改到服务器
     */
    suspend fun updateProfile(
        nickname: String? = null,
        avatar: String? = null
    ): NetworkResult<Unit> {
        return withContext(Dispatchers.IO) {
            try {
                val accessToken = authStateManager.getAccessToken()
                // Requires a stored access token before the request is attempted.
                if (accessToken.isNullOrEmpty()) {
                    return@withContext NetworkResult.Error(NetworkError(
                        code = "NO_ACCESS_TOKEN",
                        message = "没有有效的访问Token",
                        userMessage = "请重新登录"
                    ))
                }
                
                // Either field may be null. Both are passed through to the request as given.
                val request = UpdateProfileRequest(nickname, avatar)
                val response = authApiService.updateProfile(request)
                
                // Both the HTTP status and the envelope code 200 must hold. An envelope code other
                // than 200 inside a 2xx response is a failure.
                if (response.isSuccessful && response.body()?.code == 200) {
                    Log.d(TAG, "更新用户资料成功")
                    NetworkResult.Success(Unit)
                } else {
                    // Prefers the server's message. Example: HTTP 500 with no parsed body gives
                    // "HTTP 500".
                    val errorMsg = response.body()?.message ?: "HTTP ${response.code()}"
                    Log.e(TAG, "更新用户资料失败: $errorMsg")
                    NetworkResult.Error(NetworkError(
                        code = "UPDATE_PROFILE_FAILED",
                        message = errorMsg,
                        userMessage = "更新资料失败，请稍后重试"
                    ))
                }
            } catch (e: Exception) {
                Log.e(TAG, "更新用户资料异常", e)
                NetworkResult.Error(NetworkError(
                    code = "UPDATE_PROFILE_EXCEPTION",
                    message = e.message ?: "更新资料时发生异常",
                    userMessage = "网络连接异常，请检查网络"
                ))
            }
        }
    }
    
    /**
     * 检查认证状态
     */
    fun isAuthenticated(): Boolean {
        // Delegates entirely to AuthStateManager. No network check is made.
        return authStateManager.isAuthenticated()
    }

    
    /**
     * 获取当前用户ID
     */
    fun getCurrentUserId(): String? {
        // Read from local storage only. Null when no user is saved.
        return authStateManager.getUserId()
    }
    
    /**
     * 获取当前访问令牌
     */
    fun getCurrentAccessToken(): String? {
        // Returns the stored token without checking expiry or refreshing.
        return authStateManager.getAccessToken()
    }
    
    /**
     * 刷新令牌（兼容旧接口）
     */
    suspend fun refreshToken(): NetworkResult<RefreshTokenResponse> {
        // Thin adapter over refreshAccessToken. It copies the three token fields from a success,
        // drops the user id, and passes errors through unchanged.
        return when (val result = refreshAccessToken()) {
            is NetworkResult.Success -> {
                NetworkResult.Success(RefreshTokenResponse(
                    accessToken = result.data.accessToken,
                    refreshToken = result.data.refreshToken,
                    expiresAt = result.data.expiresAt
                ))
            }
            is NetworkResult.Error -> NetworkResult.Error(result.error)
        }
    }
}
