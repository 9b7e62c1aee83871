/*
 * Runs a one-shot phone-number verification through the fusion auth SDK and hands the caller a
 * single (success, token-or-message) result. Either startAuth overload stores the callback and
 * context first. It then starts the login scene on an SDK that is already initialized, or
 * initializes one with a token that is passed in or fetched from the server on an IO coroutine.
 * Once initialized, the SDK calls the listener from setupAuthCallback: token auth success starts
 * the scene, while the verify, failure and interrupt callbacks all end in dispatchResult.
 * dispatchResult lets only the first outcome through and then calls release, so the next startAuth
 * builds the SDK again.
 */
package com.example.itemfinder.auth

import android.content.Context
import android.util.Log

import com.dorsarix.fusion.auth.DorsarixFusionAuthCallBack
import com.dorsarix.fusion.auth.DorsarixFusionBusiness as SDKDorsarixFusionBusiness
import com.dorsarix.fusion.auth.HalfWayVerifyResult
import com.dorsarix.fusion.auth.error.DorsarixFusionEvent
import com.dorsarix.fusion.auth.token.DorsarixFusionAuthToken
import com.example.itemfinder.config.ServerConfig
import com.example.itemfinder.network.AlicloudAuthApiService
import com.example.itemfinder.network.AlicloudAuthTokenRequest
import com.example.itemfinder.network.AuthApiService
import com.example.itemfinder.network.NetworkConfig
import com.example.itemfinder.security.SecurityManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

class DorsarixFusionBusiness {
    
    val TAG = "DorsarixFusionBusiness"
    private val authApiService: AuthApiService = NetworkConfig.authApiService

    /**
     * Serves both the compat startAuth token request and the token refresh in onSDKTokenUpdate.
     */
    val alicloudAuthApiService: AlicloudAuthApiService = NetworkConfig.alicloudAuthApiService
    
    // 使用阿里云 SDK 官方类型
    private var sdkBusiness: SDKDorsarixFusionBusiness? = null
    /**
     * Set by each startAuth and invoked at most once, by dispatchResult; release sets it back to
     * null.
     */
    private var authCallback: ((Boolean, String) -> Unit)? = null
    /**
     * Read in onSDKTokenAuthSuccess to start the scene, so startAuth must set it before the SDK is
     * initialized.
     */
    private var pendingContext: Context? = null
    /**
     * Guards dispatchResult so that a second SDK callback in the same flow cannot report a second
     * result; each startAuth sets it back to false.
     */
    private var hasCompleted: Boolean = false
    /**
     * True from initSdkWithToken until release, letting startAuth skip re-initialization while an
     * SDK instance is still alive.
     */
    private var isInitialized: Boolean = false
    
    // 阿里云认证模板 ID
    companion object {
        private const val TEMPLATE_ID_LOGIN = "100001"
        /**
         * Upper bound on how long onSDKTokenUpdate blocks its calling thread while fetching a new
         * token.
         */
        private const val TOKEN_UPDATE_TIMEOUT_MS = 3000L
    }
    
    // 初始化阿里云融合认证（延迟初始化，在获取Token后初始化）
    fun initFusionAuth(context: Context) {
        Log.d(TAG, "初始化阿里云融合认证")
        // SDK需要在获取Token后初始化，这里只做日志记录
        // 实际初始化在 initSdkWithToken 方法中进行
        try {
            Log.d(TAG, "阿里云融合认证初始化完成")
        } catch (e: Exception) {
            Log.e(TAG, "初始化阿里云融合认证失败", e)
            throw e
        }
    }
    
    // 使用 Token 初始化 SDK
    fun initSdkWithToken(context: Context, authToken: String) {
        Log.d(TAG, "使用Token初始化SDK")
        // Creates a fresh instance on every call; the listener is attached right after
        // initWithToken so that the SDK's token and verify callbacks reach dispatchResult.
        sdkBusiness?.destory()
        sdkBusiness = SDKDorsarixFusionBusiness()
        
        // 创建认证 Token 对象
        val fusionAuthToken = DorsarixFusionAuthToken()
        fusionAuthToken.authToken = authToken
        
        // 初始化 SDK（使用 SchemeCode，不是 API Key）
        sdkBusiness!!.initWithToken(context, ServerConfig.AlicloudAuth.SCHEME_CODE, fusionAuthToken)
        
        // 设置回调
        setupAuthCallback(context)
        
        isInitialized = true
        Log.d(TAG, "SDK初始化完成")
    }
    
    // 开始认证：SDK已初始化时直接启动场景，否则用传入的Token初始化SDK
    fun startAuth(context: Context, serverToken: String, callback: (Boolean, String) -> Unit) {
        Log.d(TAG, "开始阿里云融合认证流程")
        // Reset before anything else so that a finished earlier flow does not block this one's
        // result; the callback and context must also be in place before initSdkWithToken triggers
        // SDK callbacks.
        hasCompleted = false
        authCallback = callback
        pendingContext = context
        
        // 如果SDK已经初始化，直接启动场景
        if (isInitialized && sdkBusiness != null) {
            sdkBusiness?.startSceneWithTemplateId(context, TEMPLATE_ID_LOGIN)
        } else {
            initSdkWithToken(context, serverToken)
        }
    }
    
    // 开始认证（兼容模式：先从服务器获取Token，再初始化SDK）
    fun startAuth(context: Context, callback: (Boolean, String) -> Unit) {
        Log.d(TAG, "开始阿里云融合认证流程（兼容模式）")
        hasCompleted = false
        authCallback = callback
        pendingContext = context
        
        // 先从服务器获取阿里云认证Token
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val request = AlicloudAuthTokenRequest("Android", context.packageName, null)
                val response = alicloudAuthApiService.getAuthToken(request)
                
                if (response.isSuccessful) {
                    val body = response.body()
                    // A null body yields a null code, so it falls through to the failure branch
                    // with the default message rather than throwing.
                    if (body?.code == 200) {
                        val authToken = body.data?.authToken
                        if (authToken != null) {
                            withContext(Dispatchers.Main) {
                                initSdkWithToken(context, authToken)
                            }
                        } else {
                            withContext(Dispatchers.Main) {
                                dispatchResult(false, "获取认证Token失败：Token为空")
                            }
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            dispatchResult(false, "获取认证Token失败：${body?.message ?: "未知错误"}")
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        dispatchResult(false, "获取认证Token失败：HTTP ${response.code()}")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "认证过程中发生异常", e)
                withContext(Dispatchers.Main) {
                    dispatchResult(false, "认证失败：${e.message}")
                }
            }
        }
    }
    
    // 设置认证回调（符合阿里云官方 API）
    private fun setupAuthCallback(context: Context) {
        sdkBusiness?.setDorsarixFusionAuthCallBack(object : DorsarixFusionAuthCallBack {
            override fun onSDKTokenUpdate(): DorsarixFusionAuthToken {
                Log.d(TAG, "SDK请求更新Token")
                val fusionAuthToken = DorsarixFusionAuthToken()
                
                // Blocks the SDK's calling thread until the token is fetched or the timeout
                // passes. On timeout, a non-2xx response or an exception, the returned token keeps
                // no new value; a successful response without a token sets it to an empty string.
                return runBlocking(Dispatchers.IO) {
                    try {
                        // 添加超时保护，避免长时间阻塞
                        val result = withTimeoutOrNull(TOKEN_UPDATE_TIMEOUT_MS) {
                            val request = AlicloudAuthTokenRequest("Android", context.packageName, null)
                            val response = alicloudAuthApiService.getAuthToken(request)
                            
                            if (response.isSuccessful) {
                                fusionAuthToken.authToken = response.body()?.data?.authToken ?: ""
                            }
                        }
                        
                        // withTimeoutOrNull returns Unit when the block finishes and null only
                        // when the timeout elapses, so this checks for the timeout alone.
                        if (result == null) {
                            Log.e(TAG, "更新Token超时（${TOKEN_UPDATE_TIMEOUT_MS}ms），返回空token")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "更新Token失败", e)
                    }
                    fusionAuthToken
                }
            }
            
            override fun onSDKTokenAuthSuccess() {
                Log.d(TAG, "SDK Token认证成功，启动认证场景")
                // The field is copied into a local so the null check and the use see the same
                // value even if release runs in between.
                val ctx = pendingContext
                if (ctx != null) {
                    sdkBusiness?.startSceneWithTemplateId(ctx, TEMPLATE_ID_LOGIN)
                } else {
                    Log.e(TAG, "pendingContext 为空，无法启动认证场景")
                    dispatchResult(false, "认证场景启动失败：上下文丢失")
                }
            }
            
            override fun onSDKTokenAuthFailure(token: DorsarixFusionAuthToken?, event: DorsarixFusionEvent?) {
                Log.e(TAG, "SDK Token认证失败: ${event?.errorMsg}")
                dispatchResult(false, "Token认证失败：${event?.errorMsg ?: "未知错误"}")
            }
            
            // A success without a verifyToken is reported as a failure, so a true result always
            // carries a non-empty token.
            override fun onVerifySuccess(verifyToken: String?, moduleName: String?, event: DorsarixFusionEvent?) {
                Log.d(TAG, "认证成功, nodeName=$moduleName")
                
                // 获取认证码
                if (!verifyToken.isNullOrEmpty()) {
                    dispatchResult(true, verifyToken)
                } else {
                    dispatchResult(false, "认证成功但未获取到verifyToken")
                }
            }
            
            // A half-way success ends the flow the same way a full success does.
            override fun onHalfWayVerifySuccess(nodeName: String?, verifyToken: String?, event: DorsarixFusionEvent?, result: HalfWayVerifyResult?) {
                Log.d(TAG, "半程认证成功, nodeName=$nodeName")
                if (!verifyToken.isNullOrEmpty()) {
                    dispatchResult(true, verifyToken)
                } else {
                    dispatchResult(false, "半程认证成功但未获取到verifyToken")
                }
            }
            
            override fun onVerifyFailed(event: DorsarixFusionEvent?, verifyToken: String?) {
                // The reported message prefers verifyToken over the event text. For example, a
                // null verifyToken with errorMsg "x" dispatches (false, "x"), and with both null
                // it dispatches the fixed fallback.
                Log.e(TAG, "认证失败: ${event?.errorMsg ?: verifyToken ?: "未知错误"}")
                dispatchResult(false, verifyToken ?: event?.errorMsg ?: "认证失败")
            }
            
            // Only logs; completion is signalled solely by the verify, failure and interrupt
            // callbacks.
            override fun onTemplateFinish(event: DorsarixFusionEvent?) {
                Log.d(TAG, "模板完成: ${event?.errorMsg}")
            }
            
            override fun onAuthEvent(event: DorsarixFusionEvent?) {
                Log.d(TAG, "认证事件: ${event?.errorMsg}")
            }
            
            // Returns the number the SDK offers, with an empty string in place of null.
            override fun onGetPhoneNumberForVerification(phoneNumber: String?, event: DorsarixFusionEvent?): String? {
                // 提供手机号供验证（如果需要）
                return phoneNumber ?: ""
            }
            
            override fun onVerifyInterrupt(event: DorsarixFusionEvent?) {
                Log.e(TAG, "认证中断: ${event?.errorMsg}")
                dispatchResult(false, event?.errorMsg ?: "认证中断")
            }
        })
    }
    
    internal fun dispatchResult(success: Boolean, token: String) {
        // The first call wins: later outcomes from the same flow are dropped, and release clears
        // the SDK and the callback once that result is delivered.
        if (hasCompleted) return
        hasCompleted = true
        authCallback?.invoke(success, token)
        release()
    }
    
    private fun getDeviceId(): String {
        return SecurityManager.getDeviceId()
    }
    
    // 释放资源
    fun release() {
        try {
            sdkBusiness?.destory()
            sdkBusiness = null
            isInitialized = false
            authCallback = null
            pendingContext = null
            Log.d(TAG, "阿里云融合认证资源释放完成")
        } catch (e: Exception) {
            Log.e(TAG, "融合认证SDK资源释放失败: ${e.message}")
        }
    }
}
