/*
 * Bridges OkHttp's asynchronous callback to a coroutine waiting for the full response body as a
 * string.
 */
package com.example.itemfinder.network

import java.io.IOException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * 单次拿完整文本：非 2xx 记为 [AgentHttpException]，成功时读出完整响应体；
 * 关闭响应（归还连接池）后再恢复协程。
 */
class AgentClientFetchAvailabilityCallback(private val cont: CancellableContinuation<String>) : Callback {
    /**
     * A transport failure with no response resumes with the IOException unchanged.
     */
    override fun onFailure(call: Call, e: IOException) {
        cont.resumeWith(Result.failure(e))
    }

    override fun onResponse(call: Call, response: Response) {
        val result: Result<String> = response.use { r ->
            if (!r.isSuccessful) {
                // The body is not read here; the exception carries only the status code.
                Result.failure<String>(AgentHttpException(r.code))
            } else {
                try {
                    // A missing body becomes an empty string, so success never carries null.
                    Result.success(r.body?.string().orEmpty())
                } catch (e: IOException) {
                    Result.failure<String>(e)
                }
            }
        }
        // Resuming after use has closed the response means the continuation never sees an open
        // body.
        cont.resumeWith(result)
    }
}
