/*
 * Runs a suspending request, retries it after transient failures with a growing pause, and wraps
 * the outcome in NetworkResult. executeWithRetry drives the loop and asks shouldRetry about each
 * caught exception. When it gives up, it passes the last exception to handleException, which
 * builds a NetworkError with a code, a detail message and a short user-facing message. The object
 * keeps no mutable state between calls.
 */
package com.example.itemfinder.network

import android.util.Log
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import retrofit2.HttpException

/**
 * 统一错误处理器
 */
object NetworkErrorHandler {
    private const val TAG = "NetworkErrorHandler"

    /**
     * Counts retries after the first attempt, so the defaults allow up to 4 calls in total.
     */
    private const val MAX_RETRY_COUNT = 3
    private const val RETRY_DELAY_MS = 1000L

    /**
     * 执行网络请求并处理错误
     */
    suspend fun <T> executeWithRetry(
        maxRetries: Int = MAX_RETRY_COUNT,
        retryDelay: Long = RETRY_DELAY_MS,
        operation: suspend () -> T
    ): NetworkResult<T> {
        var lastException: Exception? = null
        var currentRetry = 0

        // With maxRetries = 3, the body runs at most 4 times: attempt numbers 0 to 3.
        while (currentRetry <= maxRetries) {
            try {
                val result = operation()
                return NetworkResult.Success(result)
            } catch (e: Exception) {
                // Coroutine cancellation is rethrown at once, so it is neither retried nor turned
                // into an Error result.
                if (e is CancellationException) {
                    throw e
                }

                lastException = e
                Log.w(TAG, "请求失败，尝试次数: ${currentRetry + 1}/${maxRetries + 1}", e)

                // Retry only while attempts remain and the failure looks transient; otherwise stop
                // and report this exception.
                if (currentRetry < maxRetries && shouldRetry(e)) {
                    // The counter is raised before the wait, so the pauses grow linearly: 1000,
                    // 2000, then 3000 ms with the defaults.
                    currentRetry++
                    delay(retryDelay * currentRetry)
                } else {
                    break
                }
            }
        }

        // Only the most recent failure decides the reported error.
        return NetworkResult.Error(handleException(lastException!!))
    }

    /**
     * 判断是否应该重试
     */
    private fun shouldRetry(exception: Exception): Boolean {
        // 取消请求不重试
        if (exception.javaClass == IOException::class.java && exception.message == "Canceled") {
            // Only a plain IOException whose message is exactly "Canceled" reaches this line;
            // subclasses skip the check.
            return false
        }

        // SocketTimeoutException and UnknownHostException are IOExceptions, so the IOException
        // branch would cover them too. HttpException is not an IOException, so 503 is retried and
        // 404 is not.
        return when (exception) {
            // 超时可以重试
            is SocketTimeoutException -> true

            // 网络连接失败可以重试
            is UnknownHostException -> true

            // IO异常可以重试
            is IOException -> true

            // HTTP错误中的5xx可以重试
            is HttpException -> {
                val code = exception.code()
                code in 500..599
            }

            else -> false
        }
    }

    /**
     * 处理异常并转换为NetworkError
     */
    private fun handleException(exception: Exception): NetworkError {
        // A 500 gets SERVER_ERROR, while 502 or 503 fall to HTTP_ERROR with the status code in the
        // message. Other IOExceptions end as UNKNOWN_ERROR.
        return when (exception) {
            is UnknownHostException -> NetworkError(
                code = "NETWORK_UNAVAILABLE",
                message = "网络连接不可用，请检查网络设置",
                userMessage = "网络连接失败"
            )

            is SocketTimeoutException -> NetworkError(
                code = "TIMEOUT",
                message = "请求超时，请稍后重试",
                userMessage = "连接超时"
            )

            is HttpException -> {
                when (exception.code()) {
                    401 -> NetworkError(
                        code = "UNAUTHORIZED",
                        message = "认证失败，请重新登录",
                        userMessage = "认证已过期"
                    )
                    403 -> NetworkError(
                        code = "FORBIDDEN",
                        message = "访问被拒绝",
                        userMessage = "访问权限不足"
                    )
                    404 -> NetworkError(
                        code = "NOT_FOUND",
                        message = "请求的资源不存在",
                        userMessage = "服务暂时不可用"
                    )
                    500 -> NetworkError(
                        code = "SERVER_ERROR",
                        message = "服务器内部错误",
                        userMessage = "服务器繁忙，请稍后重试"
                    )
                    else -> NetworkError(
                        code = "HTTP_ERROR",
                        message = "HTTP错误: ${exception.code()}",
                        userMessage = "网络请求失败"
                    )
                }
            }

            else -> NetworkError(
                code = "UNKNOWN_ERROR",
                message = exception.message ?: "未知错误",
                userMessage = "操作失败，请稍后重试"
            )
        }
    }
}
