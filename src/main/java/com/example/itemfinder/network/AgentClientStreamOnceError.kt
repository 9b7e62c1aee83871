/*
 * Always throws, so callers can use it where a value is expected.
 */
package com.example.itemfinder.network

import com.example.itemfinder.network.AgentClient.Dropped
import java.util.concurrent.CancellationException

/**
 * 把单次流的失败判个生死：取消、会话轮换、流级故障和不可重试的 HTTP 错误原样上抛；
 * 其余包成 [Dropped]，表示链路断了、值得再试。
 */
internal fun streamOnceError(e: Throwable): Nothing = when {
    e is CancellationException -> throw e
    e is SessionChangedException -> throw e
    e is AgentStreamException -> throw e
    // Example: HTTP 503 or 408 is retryable and falls through to Dropped, while HTTP 404 is
    // rethrown as is.
    e is AgentHttpException && !e.retryable -> throw e
    else -> throw Dropped(e)
}
