/*
 * Bridges an OkHttp callback to a coroutine awaiting a Reply that holds the status code and body
 * text.
 */
package com.example.itemfinder.network

import com.example.itemfinder.network.AgentClient.Reply
import java.io.IOException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class AgentClientPostJsonCallback(private val cont: CancellableContinuation<Reply>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Only transport failures land here; HTTP error statuses arrive through onResponse.
        cont.resumeWith(Result.failure(e))
    }

    override fun onResponse(call: Call, response: Response) {
        // 读完全部字节并关流（归还连接池）后再恢复协程。
        val result: Result<Reply> = response.use { r ->
            try {
                // Non-2xx statuses still succeed here, so the caller must inspect the code. A
                // missing body becomes an empty string.
                Result.success(Reply(r.code, r.body?.string().orEmpty()))
            } catch (e: IOException) {
                Result.failure<Reply>(e)
            }
        }
        cont.resumeWith(result)
    }
}
