/*
 * Turns OkHttp server-sent events into Frame values sent into a producer channel. Closing the
 * channel, either normally or with a cause, is how the consumer learns the stream has ended.
 */
package com.example.itemfinder.network

import com.example.itemfinder.network.AgentClient.Frame
import java.io.IOException
import kotlinx.coroutines.channels.ProducerScope
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener

/** 把 OkHttp 的 SSE 监听适配到一个 [ProducerScope]，收到的事件往 channel 塞。 */
class AgentClientFrameListener(private val scope: ProducerScope<Frame>) : EventSourceListener() {
    override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
        // trySend never suspends, which suits OkHttp's callback thread. An event without a type is
        // labelled "message", the SSE default.
        if (scope.trySend(Frame(type ?: "message", data)).isFailure) {
            // 塞不进去时带错关闭，让读循环收场。
            scope.close(IOException("事件积压"))
        }
    }

    override fun onClosed(eventSource: EventSource) {
        // 读完正常收尾。
        scope.close()
    }

    override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {
        // Order matters: a non-2xx status wins over any throwable. An IllegalStateException with a
        // successful response counts as a non-event-stream body. Otherwise the throwable is used,
        // or a generic interruption error if it is null.
        val cause = when {
            response != null && !response.isSuccessful -> AgentHttpException(response.code)
            response != null && t is IllegalStateException -> AgentStreamException("响应不是事件流", t)
            else -> t ?: IOException("事件流中断")
        }
        scope.close(cause)
    }
}
