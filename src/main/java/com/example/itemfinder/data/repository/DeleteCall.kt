/*
 * Runs a caller-supplied Retrofit delete call and reduces its outcome to Ok or Failed with a
 * reason string. Thrown exceptions become a network failure, except cancellation, which is
 * rethrown. A 404 whose error body carries code 4001 counts as Ok, so deleting an already-missing
 * item succeeds.
 */
package com.example.itemfinder.data.repository

import com.example.itemfinder.network.ApiResponse
import com.google.gson.Gson
import java.util.concurrent.CancellationException
import retrofit2.Response

/**
 * 远程删除调用的统一结果分类。
 */
object DeleteCall {

    sealed class Result {
        object Ok : Result()
        data class Failed(val reason: String, val cause: Throwable? = null) : Result()
    }

    /** "物品不存在"业务码。 */
    private const val ITEM_NOT_FOUND = 4001

    /**
     * 执行一次远端删除调用，返回统一 [Result]。
     *
     * 决策表：
     * - 网络异常 → Failed("网络异常", cause)
     * - HTTP 2xx + body.code == 200 → Ok
     * - HTTP 404 + error body.code == 4001 → Ok（业务幂等）
     * - 其他（HTTP 非 2xx / body.code 非 200）→ Failed
     */
    suspend fun execute(call: suspend () -> Response<ApiResponse<Void>>): Result {
        val response = try {
            call()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return Result.Failed("网络异常", e)
        }

        if (!response.isSuccessful) {
            if (response.code() == 404 && errorCode(response) == ITEM_NOT_FOUND) {
                return Result.Ok
            }
            return Result.Failed("HTTP ${response.code()}")
        }

        val body = response.body()
        // A null body also falls through to Failed.
        if (body?.code == 200) return Result.Ok

        return Result.Failed("业务错误: code=${body?.code}, ${body?.message}")
    }

    /** 解析 Retrofit Response 的 errorBody，提取业务码。 */
    private fun errorCode(response: Response<*>): Int? {
        return try {
            // A missing or unparsable error body gives null, so that 404 ends as Failed.
            val raw = response.errorBody()?.string() ?: return null
            Gson().fromJson(raw, ApiResponse::class.java)?.code
        } catch (_: Exception) {
            null
        }
    }
}
