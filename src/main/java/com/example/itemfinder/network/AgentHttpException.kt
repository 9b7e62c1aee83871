/*
 * An IOException subtype that keeps the HTTP status code.
 */
package com.example.itemfinder.network

import java.io.IOException

/** 非 2xx 响应；[retryable] 为 5xx 或 408 时可重试。 */
class AgentHttpException(val code: Int) : IOException("agent 请求失败: HTTP $code") {
    /**
     * Example: 503 and 408 are retryable; 404 and 429 are not.
     */
    val retryable: Boolean get() = code >= 500 || code == 408
}
