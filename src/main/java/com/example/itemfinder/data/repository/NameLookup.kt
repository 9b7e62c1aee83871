/*
 * Turns one injected name-lookup call into a three-way Result. It touches no local storage and
 * keeps no state. execute checks, in order, the HTTP status, whether a body exists, the envelope
 * code and the data field. Every failure, whether returned or thrown, becomes Unknown, so callers
 * can tell "definitely absent" apart from "could not tell". Cancellation is the only exception
 * that escapes.
 */
package com.example.itemfinder.data.repository

import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.network.ApiResponse
import com.example.itemfinder.network.ItemDto
import java.io.IOException
import java.util.concurrent.CancellationException
import retrofit2.Response

/**
 * 按名称查询的响应解析 [execute]：只做 transport / envelope 解析，不碰 Room，
 * 保持无状态可直接单测。
 */
object NameLookup {

    const val LOOKUP_FAILED_REPLY = "查询失败，请检查网络连接后重试"

    /**
     * 一次名称查询的穷举结果。
     *
     * @property Found 命中（2xx + code==200 + data）；[item] 是映射后的 [Item]
     * @property Absent 2xx + code==200 + data=null：查询成功但确无该物
     * @property Unknown 链路异常——业务码非 200 / HTTP 失败 / 响应体缺失 / 网络异常 /
     *   解析异常。**不可**折叠成 [Absent]
     */
    sealed class Result {
        data class Found(val item: Item) : Result()
        object Absent : Result()
        /**
         * cause is set only on the two catch paths; status, missing-body and business-code
         * failures leave it null.
         */
        data class Unknown(val reason: String, val cause: Throwable? = null) : Result()
    }

    /**
     * 执行一次名称查询（注入 [call]）。外层 [Response.isSuccessful] 是所有网络层失败的单一
     * 闸门：非 2xx 立即 [Result.Unknown]，不下钻 [ApiResponse] 信封字段。2xx 下仍须读负载
     * `code`：非 200 业务错同样落 Unknown。2xx + code==200 → data 非空 Found / data=null Absent。
     *
     * [CancellationException] 为协作取消信号——必须在通用 `catch (Exception)` 之前显式
     * `throw`，否则取消被吞。
     */
    suspend fun execute(
        call: suspend () -> Response<ApiResponse<ItemDto>>
    ): Result {
        return try {
            val response = call()
            val body: ApiResponse<ItemDto>? = response.body()
            if (!response.isSuccessful) {
                return Result.Unknown("HTTP ${response.code()}")
            }
            if (body == null) {
                return Result.Unknown("响应体缺失")
            }
            // A 2xx response carrying code 500 still becomes Unknown, with the code and message
            // kept in the reason.
            if (body.code != 200) {
                return Result.Unknown("业务码 ${body.code}: ${body.message}")
            }
            val dto = body.data
            // Only code 200 reaches this line, and a null data field is the only route to Absent;
            // if toItem throws, the generic catch below handles it.
            if (dto != null) Result.Found(dto.toItem()) else Result.Absent
        } catch (e: CancellationException) {
            throw e
        } catch (e: IOException) {
            Result.Unknown("网络异常", e)
        } catch (e: Exception) {
            Result.Unknown("响应解析失败", e)
        }
    }
}
