/*
 * Runs a list request in two guarded phases, the call and then reading its body, and turns every
 * outcome into a Result, so callers branch on Ok or Failed instead of catching exceptions.
 */
package com.example.itemfinder.data.repository

import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.network.ApiResponse
import com.example.itemfinder.network.ItemDto
import java.io.IOException
import retrofit2.Response

/**
 * 列表类 API 拉取：统一 try / call / `code==200` / data→items(map toItem) 骨架。
 *
 * [call] 返回原始 Response，由本函数读取 body。失败统一为 [Result.Failed]。
 * Cancellation 重新抛出以保留协程结构化语义。
 */
object ListQuery {

    sealed class Result {
        data class Ok(val items: List<Item>) : Result()
        /** [cause] 随 Result 传递而非记录日志。 */
        data class Failed(val reason: String, val cause: Throwable? = null) : Result()
    }

    suspend fun <T : Any> execute(
        call: suspend () -> Response<ApiResponse<T>>,
        items: (T) -> List<ItemDto>,
    ): Result {
        // Cancellation must be caught before Exception, which would otherwise absorb it; an I/O
        // failure is labelled a network error and anything else a parse failure.
        val resp = try {
            call()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: IOException) {
            return Result.Failed("网络异常", e)
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            return Result.Failed("响应解析失败", e)
        }
        return try {
            val body = resp.body()
            // Checks run in order: HTTP status, then a missing body, then the business code. For
            // example, HTTP 200 with body code 401 gives Failed("业务码 401: …").
            when {
                !resp.isSuccessful -> Result.Failed("HTTP ${resp.code()}")
                body == null -> Result.Failed("响应体缺失")
                // A null data field yields Ok with an empty list, not Failed; the items selector
                // and toItem run inside this try, so their errors become Failed too.
                body.code != 200 -> Result.Failed("业务码 ${body.code}: ${body.message}")
                else -> Result.Ok(body.data?.let(items)?.map { it.toItem() } ?: emptyList())
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: IOException) {
            Result.Failed("网络异常", e)
        } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
            Result.Failed("响应解析失败", e)
        }
    }
}
