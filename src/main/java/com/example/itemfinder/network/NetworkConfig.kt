/*
 * Builds and caches one shared OkHttpClient, one Retrofit instance on top of it and one proxy per
 * API service interface, all created lazily on first use. Each request passes through a fixed
 * chain of interceptors: timing, common headers, security, auth, GET cache headers and a 5xx retry
 * loop, with an authenticator for 401 responses. All cached instances share one lock, the object
 * itself. clearCache drops them so the next getter rebuilds them. initialize should run before any
 * getter, because the client's auth parts depend on the stored context.
 */
package com.example.itemfinder.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import com.example.itemfinder.BuildConfig
import com.example.itemfinder.config.ServerConfig
import com.example.itemfinder.security.SecurityInterceptor
import com.example.itemfinder.security.SecurityManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import okhttp3.OkHttpClient
import okhttp3.Protocol
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 网络配置管理器
 * 负责创建和管理 Retrofit、OkHttpClient 实例，并提供各 API Service 的单例
 * 集成安全管理器和安全拦截器
 */
object NetworkConfig {
    
    private const val TAG = "NetworkConfig"
    /**
     * Counts retries, not attempts, so the loop below runs for i = 0..3.
     */
    private const val MAX_RETRY_COUNT = 3
    /** 请求头标记：命中此头的请求遇到 5xx 直接返回，禁用内置重试。 */
    const val HEADER_NO_RETRY_ON_5XX = "X-No-Retry-On-5xx"

    /**
     * These caches are written only inside synchronized(this) and are all reset together by
     * clearCache.
     */
    @Volatile
    private var retrofitInstance: Retrofit? = null
    /**
     * Volatile because getOkHttpClient and cancelQueuedCalls read this field outside the lock.
     */
    @Volatile
    private var okHttpClientInstance: OkHttpClient? = null
    private var authApiServiceInstance: AuthApiService? = null
    private var alicloudAuthApiServiceInstance: AlicloudAuthApiService? = null
    private var aiApiServiceInstance: AiApiService? = null
    private var itemApiServiceInstance: ItemApiService? = null
    private var helpApiServiceInstance: HelpApiService? = null
    private var fileApiServiceInstance: FileApiService? = null
    private var versionApiServiceInstance: VersionApiService? = null
    private var syncApiServiceInstance: SyncApiService? = null
    private var membershipApiServiceInstance: MembershipApiService? = null
    private var paymentApiServiceInstance: PaymentApiService? = null
    private var groupApiServiceInstance: GroupApiService? = null
    private var scheduleApiServiceInstance: ScheduleApiService? = null
    private var locationApiServiceInstance: LocationApiService? = null
    private var categoryApiServiceInstance: CategoryApiService? = null

    // 在 initialize 中设置；未设置时 OkHttpClient 不注入认证拦截器和认证器
    private lateinit var appContext: Context

    /**
     * 初始化网络配置
     */
    fun initialize(context: Context) {
        // Only the application context is kept. If a getter runs before this, the client is built
        // without AuthInterceptor and TokenRefreshAuthenticator, and it stays that way until
        // clearCache.
        Log.d(TAG, "初始化网络配置")
        // 保存应用上下文
        appContext = context.applicationContext
        
        // 初始化安全管理器
        SecurityManager.initialize(context)
        
        // OkHttpClient将在首次使用时延迟创建
    }

    /**
     * 5xx 重试拦截器。永远不重试 4xx。
     * 单次请求最多执行 1 + MAX_RETRY_COUNT(=3) = 4 次，指数退避 1s/2s/4s。
     */
    internal fun createRetryInterceptor(): okhttp3.Interceptor {
        return okhttp3.Interceptor { chain ->
            var request = chain.request()
            // 带此头的请求遇到 5xx 直接放行，不重试
            val noRetryOn5xx = request.header(HEADER_NO_RETRY_ON_5XX) != null
            if (noRetryOn5xx) {
                // Stripping the marker here means it never reaches the server; only the local flag
                // remembers it.
                request = request.newBuilder().removeHeader(HEADER_NO_RETRY_ON_5XX).build()
            }
            var response: okhttp3.Response? = null
            var lastException: IOException? = null

            // Worked case for a server that keeps answering 503. Attempts at i = 0, 1 and 2 each
            // close the response and wait 1000, 2000 and 4000 ms. The attempt at i = 3 hits the
            // cap and returns its 503.
            for (i in 0..MAX_RETRY_COUNT) { // 共 MAX_RETRY_COUNT+1 次尝试
                if (chain.call().isCanceled()) {
                    // Checked before every attempt, so a cancel during a backoff wait stops
                    // further attempts. The last network error is rethrown if there was one.
                    throw lastException ?: IOException("请求已取消")
                }
                try {
                    val currentResponse = chain.proceed(request)
                    response = currentResponse

                    // 响应成功 -> 直接返回
                    if (currentResponse.isSuccessful) {
                        // isSuccessful means a code in 200..299.
                        return@Interceptor currentResponse
                    }

                    // 4xx 客户端错误永远不重试，直接交给业务层
                    if (currentResponse.code in 400..499) {
                        return@Interceptor currentResponse
                    }

                    // 带标记的请求不重试
                    if (noRetryOn5xx) {
                        // Any other non-2xx code, such as 5xx or an unfollowed 3xx, gets to this
                        // point and is returned at once for marked requests.
                        return@Interceptor currentResponse
                    }

                    // 到达重试上限，放弃重试，交给上层处理
                    if (i >= MAX_RETRY_COUNT) {
                        return@Interceptor currentResponse
                    }

                    Log.w(TAG, "请求失败，准备重试 ${i + 1}/$MAX_RETRY_COUNT: ${currentResponse.code}")
                    // The body and connection of the failed response are released before
                    // chain.proceed is called again.
                    currentResponse.close() // 释放上一次失败响应的资源

                    // 指数退避：1s, 2s, 4s
                    val delay = (1000 * 2.0.pow(i.toDouble())).toLong()
                    // If this wait is interrupted, the resulting IOException is caught below.
                    // Because the interrupt flag was restored, the backoff sleep in that catch
                    // fails at once, and the exception leaves the interceptor.
                    sleepInterruptibly(delay)
                } catch (e: IOException) {
                    lastException = e
                    response = null
                    if (chain.call().isCanceled()) {
                        throw e
                    }
                    // After a network error on the final attempt there is no wait; the loop just
                    // ends.
                    if (i < MAX_RETRY_COUNT) {
                        Log.w(TAG, "网络请求异常，准备重试 ${i + 1}/$MAX_RETRY_COUNT", e)
                        val delay = (1000 * 2.0.pow(i.toDouble())).toLong()
                        sleepInterruptibly(delay)
                    }
                }
            }

            // 所有尝试均失败，返回当前最后一次失败的响应或抛出异常
            if (response == null) {
                // This is reached when the last attempt threw an IOException, so its error is
                // reported rather than an earlier, already closed response.
                throw lastException ?: IOException("网络请求失败")
            }
            // This is the last response assigned in the loop.
            response!!
        }
    }

    /**
     * The interrupt flag is restored, and the interruption is turned into an IOException so that
     * it reaches callers as an ordinary call failure.
     */
    private fun sleepInterruptibly(delayMs: Long) {
        try {
            Thread.sleep(delayMs)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            throw IOException("退避等待被中断", e)
        }
    }

    /**
     * 创建请求头拦截器
     */
    private fun createHeaderInterceptor(): okhttp3.Interceptor {
        return okhttp3.Interceptor { chain ->
            val request = chain.request()

            // 检查请求的 Content-Type 是否是 multipart
            val body: okhttp3.RequestBody? = request.body
            // For a multipart/form-data body the type is "multipart". A request without a body,
            // such as a GET, yields an empty string and is treated as non-multipart.
            val contentType = body?.contentType()?.type ?: ""
            val isMultipart = contentType == "multipart"

            // Every request gets a new X-Request-ID. This interceptor sits above the retry
            // interceptor, so all retries of one call carry the same ID.
            val newRequestBuilder = request.newBuilder()
                .header("User-Agent", "WaterDrop-Android/${BuildConfig.VERSION_NAME}")
                .header("Accept", "application/json")
                .header("X-Client-Version", BuildConfig.VERSION_NAME)
                .header("X-Client-Platform", "Android")
                .header("X-Request-ID", generateRequestId())

            // 关键：仅在非 multipart 请求时才设置 application/json
            if (!isMultipart) {
                // Replacing the header keeps the multipart boundary parameter that a multipart
                // body declares.
                newRequestBuilder.header("Content-Type", "application/json; charset=utf-8")
            }
            // 如果是 multipart, 保留请求体自带的 Content-Type

            val newRequest = newRequestBuilder.build()

            // 记录异常后重新抛出
            try {
                // The request is logged with its URL and the exception is rethrown unchanged, so
                // the caller's failure path is unaffected.
                chain.proceed(newRequest)
            } catch (e: Exception) {
                Log.e(TAG, "Header拦截器捕获异常: ${newRequest.url}", e)
                throw e // 重新抛出异常
            }
        }
    }

    /**
     * 创建缓存拦截器（仅针对GET请求）
     */
    private fun createCacheInterceptor(): okhttp3.Interceptor {
        return okhttp3.Interceptor { chain ->
            val request = chain.request()
            // This interceptor sits above the retry interceptor, so it only sees the final
            // response after all retries.
            val response = chain.proceed(request)

            // 仅对GET请求应用缓存
            if (request.method == "GET") {
                // The header becomes "max-age=300". It is set on every GET response whatever its
                // status code.
                val cacheControl = okhttp3.CacheControl.Builder()
                    .maxAge(5, java.util.concurrent.TimeUnit.MINUTES)
                    .build()

                response.newBuilder()
                    .header("Cache-Control", cacheControl.toString())
                    .build()
            } else {
                response
            }
        }
    }

    /**
     * 创建 OkHttpClient
     */
    private fun createOkHttpClient(): OkHttpClient {
        // Interceptors run in the order they are added, so the first one is outermost. Header,
        // security and auth processing happen once per call, while only the retry interceptor
        // repeats the network part.
        val builder = OkHttpClient.Builder()

        // 添加HTTP时序拦截器（最外层，用于统计整个请求时间）
        builder.addInterceptor(HttpTimingInterceptor())

        // 添加请求头拦截器
        builder.addInterceptor(createHeaderInterceptor())

        // 添加安全拦截器
        builder.addInterceptor(SecurityInterceptor())

        // 添加认证拦截器（如果应用上下文可用）
        if (::appContext.isInitialized) { builder.addInterceptor(AuthInterceptor(appContext)) }

        // 添加缓存拦截器
        builder.addInterceptor(createCacheInterceptor())

        // 添加重试拦截器
        builder.addInterceptor(createRetryInterceptor())

        // 添加智能Token刷新认证器（处理401错误）- 仅在上下文可用时添加
        if (::appContext.isInitialized) {
            // OkHttp asks the authenticator for a new request when it gets a 401. Returning null
            // lets the 401 pass up the chain.
            builder.authenticator(TokenRefreshAuthenticator(appContext))
        }

        // 设置超时
        builder.connectTimeout(10000L, TimeUnit.MILLISECONDS)
            .readTimeout(30000L, TimeUnit.MILLISECONDS)
            .writeTimeout(30000L, TimeUnit.MILLISECONDS)

        // Up to 3 idle connections are kept for reuse, each closed after 2 minutes of idleness.
        builder.connectionPool(
            okhttp3.ConnectionPool(
                3,
                2L,
                TimeUnit.MINUTES
            )
        )

        // HTTP/2 is negotiated when the server offers it, with HTTP/1.1 as the fallback. OkHttp
        // requires HTTP_1_1 to be in this list.
        builder.protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))

        return builder.build()
    }

    // 输出脱敏后的 HTTP 日志
    private fun logHttpMessage(message: String) {
        // Every redaction pattern is applied before the text goes to logcat under the tag "HTTP".
        Log.d("HTTP", redactSensitive(message))
    }

    /**
     * 创建 Gson 实例
     */
    private fun createGson(): Gson {
        // The date pattern is used both for writing and for reading java.util.Date fields.
        // serializeNulls makes null fields appear as explicit null instead of being left out.
        return GsonBuilder()
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .serializeNulls()
            .create()
    }

    /**
     * 创建 Retrofit 实例
     */
    private fun createRetrofit(): Retrofit {
        // Calling getOkHttpClient here, inside getRetrofit's lock, works because JVM monitors are
        // reentrant. Retrofit rejects a base URL whose path does not end in "/".
        return Retrofit.Builder()
            .baseUrl(ServerConfig.BASE_URL)
            .client(getOkHttpClient())
            .addConverterFactory(GsonConverterFactory.create(createGson()))
            .build()
    }

    /**
     * 取消所有尚未执行的排队调用，返回被取消的数量。
     * OkHttpClient 尚未创建时返回 0。
     */
    fun cancelQueuedCalls(): Int {
        val client = okHttpClientInstance ?: return 0
        // This covers only async calls that are still waiting in the dispatcher queue. Calls that
        // are already running are not touched.
        return cancelQueued(client.dispatcher)
    }

    /**
     * 把 dispatcher 当前队列里的调用全部取消，返回被取消的数量。
     */
    internal fun cancelQueued(dispatcher: okhttp3.Dispatcher): Int {
        // The list is a snapshot, so calls enqueued while this loop runs are neither cancelled nor
        // counted.
        val queued = dispatcher.queuedCalls()
        queued.forEach { it.cancel() }
        return queued.size
    }

    /**
     * 获取 OkHttpClient 实例
     */
    fun getOkHttpClient(): OkHttpClient {
        // Double-checked locking: a fast unsynchronized check first, then a second check under the
        // lock so that racing threads create only one client.
        val current = okHttpClientInstance
        if (current != null) return current
        return synchronized(this) {
            okHttpClientInstance ?: createOkHttpClient().also { okHttpClientInstance = it }
        }
    }

    /**
     * 获取认证 API Service 实例
     */
    fun getAuthApiService(): AuthApiService {
        // Every service getter follows the same pattern under the same lock. The first call also
        // builds Retrofit, and through it the OkHttpClient.
        if (authApiServiceInstance == null) {
            synchronized(this) {
                if (authApiServiceInstance == null) {
                    // Retrofit.create returns a proxy built from the interface's annotations. That
                    // proxy is cached here for the object's lifetime, or until clearCache runs.
                    authApiServiceInstance = getRetrofit().create(AuthApiService::class.java)
                }
            }
        }
        return authApiServiceInstance!!
    }

    /**
     * 获取阿里云认证 API Service 实例
     */
    fun getAlicloudAuthApiService(): AlicloudAuthApiService {
        if (alicloudAuthApiServiceInstance == null) {
            synchronized(this) {
                if (alicloudAuthApiServiceInstance == null) {
                    alicloudAuthApiServiceInstance = getRetrofit().create(AlicloudAuthApiService::class.java)
                }
            }
        }
        return alicloudAuthApiServiceInstance!!
    }

    /**
     * 获取 AI API Service 实例
     */
    fun getAiApiService(): AiApiService {
        if (aiApiServiceInstance == null) {
            synchronized(this) {
                if (aiApiServiceInstance == null) {
                    aiApiServiceInstance = getRetrofit().create(AiApiService::class.java)
                }
            }
        }
        return aiApiServiceInstance!!
    }

    /**
     * 获取 Item API Service 实例
     */
    fun getItemApiService(): ItemApiService {
        if (itemApiServiceInstance == null) {
            synchronized(this) {
                if (itemApiServiceInstance == null) {
                    itemApiServiceInstance = getRetrofit().create(ItemApiService::class.java)
                }
            }
        }
        return itemApiServiceInstance!!
    }

    /**
     * 获取 Help API Service 实例
     */
    fun getHelpApiService(): HelpApiService {
        if (helpApiServiceInstance == null) {
            synchronized(this) {
                if (helpApiServiceInstance == null) {
                    helpApiServiceInstance = getRetrofit().create(HelpApiService::class.java)
                }
            }
        }
        return helpApiServiceInstance!!
    }

    /**
     * 获取 File API Service 实例
     */
    fun getFileApiService(): FileApiService {
        if (fileApiServiceInstance == null) {
            synchronized(this) {
                if (fileApiServiceInstance == null) {
                    fileApiServiceInstance = getRetrofit().create(FileApiService::class.java)
                }
            }
        }
        return fileApiServiceInstance!!
    }

    /**
     * 获取版本信息 API Service 实例
     */
    fun getVersionApiService(): VersionApiService {
        if (versionApiServiceInstance == null) {
            synchronized(this) {
                if (versionApiServiceInstance == null) {
                    versionApiServiceInstance = getRetrofit().create(VersionApiService::class.java)
                }
            }
        }
        return versionApiServiceInstance!!
    }

    /**
     * 获取 Sync API Service 实例（同步）
     */
    fun getSyncApiService(): SyncApiService {
        if (syncApiServiceInstance == null) {
            synchronized(this) {
                if (syncApiServiceInstance == null) {
                    syncApiServiceInstance = getRetrofit().create(SyncApiService::class.java)
                }
            }
        }
        return syncApiServiceInstance!!
    }

    /**
     * 获取 Membership API Service 实例（会员）
     */
    fun getMembershipApiService(): MembershipApiService {
        if (membershipApiServiceInstance == null) {
            synchronized(this) {
                if (membershipApiServiceInstance == null) {
                    membershipApiServiceInstance = getRetrofit().create(MembershipApiService::class.java)
                }
            }
        }
        return membershipApiServiceInstance!!
    }

    /**
     * 获取 Payment API Service 实例（支付）
     */
    fun getPaymentApiService(): PaymentApiService {
        if (paymentApiServiceInstance == null) {
            synchronized(this) {
                if (paymentApiServiceInstance == null) {
                    paymentApiServiceInstance = getRetrofit().create(PaymentApiService::class.java)
                }
            }
        }
        return paymentApiServiceInstance!!
    }

    /**
     * 获取 Group API Service 实例（群组）
     */
    fun getGroupApiService(): GroupApiService {
        if (groupApiServiceInstance == null) {
            synchronized(this) {
                if (groupApiServiceInstance == null) {
                    groupApiServiceInstance = getRetrofit().create(GroupApiService::class.java)
                }
            }
        }
        return groupApiServiceInstance!!
    }

    /**
     * 获取 Schedule API Service 实例（日程）
     */
    fun getScheduleApiService(): ScheduleApiService {
        if (scheduleApiServiceInstance == null) {
            synchronized(this) {
                if (scheduleApiServiceInstance == null) {
                    scheduleApiServiceInstance = getRetrofit().create(ScheduleApiService::class.java)
                }
            }
        }
        return scheduleApiServiceInstance!!
    }

    /**
     * 获取 Location API Service 实例（位置）
     */
    fun getLocationApiService(): LocationApiService {
        if (locationApiServiceInstance == null) {
            synchronized(this) {
                if (locationApiServiceInstance == null) {
                    locationApiServiceInstance = getRetrofit().create(LocationApiService::class.java)
                }
            }
        }
        return locationApiServiceInstance!!
    }

    /**
     * 获取 Category API Service 实例（分类）
     */
    fun getCategoryApiService(): CategoryApiService {
        if (categoryApiServiceInstance == null) {
            synchronized(this) {
                if (categoryApiServiceInstance == null) {
                    categoryApiServiceInstance = getRetrofit().create(CategoryApiService::class.java)
                }
            }
        }
        return categoryApiServiceInstance!!
    }

    // 调用方既用 getXxx() 也用属性写法读取，属性与对应的 getter 取同一个缓存实例
    val okHttpClient: OkHttpClient @JvmName("okHttpClient") get() = getOkHttpClient()
    val authApiService: AuthApiService @JvmName("authApiService") get() = getAuthApiService()
    val alicloudAuthApiService: AlicloudAuthApiService @JvmName("alicloudAuthApiService") get() = getAlicloudAuthApiService()
    val aiApiService: AiApiService @JvmName("aiApiService") get() = getAiApiService()
    val itemApiService: ItemApiService @JvmName("itemApiService") get() = getItemApiService()
    val helpApiService: HelpApiService @JvmName("helpApiService") get() = getHelpApiService()
    val fileApiService: FileApiService @JvmName("fileApiService") get() = getFileApiService()
    val versionApiService: VersionApiService @JvmName("versionApiService") get() = getVersionApiService()
    val membershipApiService: MembershipApiService @JvmName("membershipApiService") get() = getMembershipApiService()
    val groupApiService: GroupApiService @JvmName("groupApiService") get() = getGroupApiService()
    val scheduleApiService: ScheduleApiService @JvmName("scheduleApiService") get() = getScheduleApiService()
    val locationApiService: LocationApiService @JvmName("locationApiService") get() = getLocationApiService()

    /**
     * 获取 Retrofit 实例
     */
    fun getRetrofit(): Retrofit {
        val current = retrofitInstance
        if (current != null) return current
        return synchronized(this) {
            retrofitInstance ?: createRetrofit().also { retrofitInstance = it }
        }
    }

    /**
     * 清理缓存的实例
     */
    fun clearCache() {
        // Clearing under the same lock as the getters keeps a getter from seeing a half-cleared
        // state. Callers that already hold a service keep using the old client.
        synchronized(this) {
            retrofitInstance = null
            okHttpClientInstance = null
            authApiServiceInstance = null
            alicloudAuthApiServiceInstance = null
            aiApiServiceInstance = null
            itemApiServiceInstance = null
            helpApiServiceInstance = null
            fileApiServiceInstance = null
            versionApiServiceInstance = null
            syncApiServiceInstance = null
            membershipApiServiceInstance = null
            paymentApiServiceInstance = null
            groupApiServiceInstance = null
            scheduleApiServiceInstance = null
            locationApiServiceInstance = null
            categoryApiServiceInstance = null
        }
        Log.d(TAG, "网络配置缓存已清理")
    }

    /**
     * 生成请求ID
     */
    private fun generateRequestId(): String {
        // The result looks like "req_<millis>_<n>". n comes from 1000..9999 inclusive, so it
        // always has four digits.
        return "req_${System.currentTimeMillis()}_${(1000..9999).random()}"
    }

    // 脱敏正则：按顺序替换，对命中的敏感片段保留前缀上下文但屏蔽值
    private val redactPatterns: List<Pair<Regex, String>> = listOf(
        // Authorization: Bearer xxx
        Regex("""(?i)(authorization:\s*bearer\s+)\S+""") to "$1<redacted>",
        // JSON 里的 token / password / secret / 验证码
        Regex("""(?i)("(?:access|refresh|verify)?token"\s*:\s*")[^"]+""") to "$1<redacted>",
        Regex("""(?i)("(?:password|appsecret|secret)"\s*:\s*")[^"]+""") to "$1<redacted>",
        Regex("""(?i)("(?:sms)?code"\s*:\s*")\d{4,8}""") to "$1<redacted>",
        // 手机号脱敏：保留前3位和后2位（如 138******56）
        Regex("""(?<!\d)(1\d{2})\d{6}(\d{2})(?!\d)""") to "$1******$2",
    )

    /**
     * The patterns are applied in list order, each to the previous output. For example,
     * "accessToken":"abc" becomes "accessToken":"<redacted>", keeping the captured prefix. The
     * code pattern only masks values of 4 to 8 digits.
     */
    private fun redactSensitive(message: String): String {
        var result = message
        for ((pattern, replacement) in redactPatterns) {
            result = pattern.replace(result, replacement)
        }
        return result
    }

    /**
     * 检查网络连接状态
     */
    fun isNetworkAvailable(context: Context): Boolean {
        // Returns false when there is no active network, when its capabilities are unavailable, or
        // when any exception is thrown; exceptions are logged first. Otherwise it reports whether
        // the network declares internet capability.
        return try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(activeNetwork) ?: return false
            
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            Log.e(TAG, "检查网络状态失败", e)
            false
        }
    }
}
