/*
 * Sends a best-effort server-side cancel for a run in the background, and lets the next run's
 * event flow wait briefly for that cancel to finish. cancel launches the send in scope and records
 * the job in inFlight. after reads that job and, if it is still active, returns a flow that first
 * joins it. Call cancel before after, or the new run is not ordered behind the cancel.
 */
package com.example.itemfinder.service

import com.example.itemfinder.auth.RequestSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow

/**
 * 服务器侧终止的生命周期编排：立即发出 cancel，并用短上限把后续 run 串行到该 cancel 之后。
 */
class AgentServerCancel(
    private val scope: CoroutineScope,
    private val send: suspend (runId: String?, session: RequestSession?) -> Boolean,
    /** 后续 run 等待仍在飞的 cancel 完成的最长时间（毫秒）。 */
    private val waitMs: Long = WAIT_MS,
) {
    // 最近一次服务器侧终止请求。
    private var inFlight: Job? = null

    /**
     * 在 [scope] 中异步发出对 [runId] 的服务器侧取消；失败被吞（best-effort）。
     * [runId] 为 null 或空白时是空操作。
     */
    fun cancel(runId: String?, session: RequestSession?) {
        if (runId.isNullOrBlank()) return
        inFlight = scope.launch {
            try {
                send(runId, session)
            } catch (e: CancellationException) {
                // Rethrowing keeps coroutine cancellation of scope working, and only ordinary send
                // failures are swallowed.
                throw e
            } catch (_: Exception) {
                // 吞：端侧 best-effort
            }
        }
    }

    /**
     * 返回 [events]，但若之前的 cancel 仍在飞，则先等它完成（有 [waitMs] 上限）。
     */
    fun <T> after(events: Flow<T>): Flow<T> {
        // The job is captured when after is called, not when the flow is collected.
        val prior = inFlight?.takeIf { it.isActive } ?: return events
        return flow {
            // If the cancel takes longer than waitMs, the timeout gives null and the events still
            // follow, so the default delay is at most 3000 ms.
            withTimeoutOrNull(waitMs) { prior.join() }
            emitAll(events)
        }
    }

    companion object {
        const val WAIT_MS = 3_000L
    }
}
