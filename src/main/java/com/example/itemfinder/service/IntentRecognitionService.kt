/*
 * Sends the user's text to the server-side recognizer and maps its reply to an IntentResult,
 * throwing IOException on any HTTP or business failure so the caller decides what to do. Both
 * entry points run on the IO dispatcher and end in the same fromResponse call with currentUser and
 * guessCategory.
 */
package com.example.itemfinder.service

import android.util.Log

import com.example.itemfinder.network.IntentResultResponse
import com.example.itemfinder.network.NetworkConfig

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 意图识别服务（后端 AI 引擎封装）。
 *
 * 识别在服务端进行：若服务端 AI 识别失败，将抛出 [IOException] 由调用方处理。
 *
 * 注意：[processRecognizedIntent] 仅处理服务端返回结果，不触发任何本地回退。
 */
class IntentRecognitionService {

    suspend fun recognizeIntentOnline(text: String): IntentResult = withContext(Dispatchers.IO) {
        val response = NetworkConfig.aiApiService.recognizeIntent(text)
        // A non-2xx status fails before the body is read.
        if (!response.isSuccessful) {
            Log.e(TAG, "服务端AI识别请求失败，状态码: ${response.code()}")
            throw IOException("AI 识别请求失败: HTTP ${response.code()}")
        }
        val body = response.body()
        // HTTP success is not enough: a missing body, a code other than 200, or null data also
        // counts as failure. The message falls back to a default text when the body or its message
        // is null.
        if (body == null || body.code != 200 || body.data == null) {
            val msg = body?.message ?: "未知错误"
            Log.e(TAG, "服务端AI识别业务错误: code=${body?.code}, msg=$msg")
            throw IOException("AI 识别业务错误: $msg")
        }
        fromResponse(body.data, text, currentUser, ::guessCategory)
    }

    /**
     * 将服务端返回结果映射为 IntentResult（服务端为唯一识别来源）。
     */
    suspend fun processRecognizedIntent(
        recognized: IntentResultResponse,
        userInput: String
    ): IntentResult = withContext(Dispatchers.IO) {
        // Takes a result already received, so no network request happens here, only the mapping.
        fromResponse(recognized, userInput, currentUser, ::guessCategory)
    }

    companion object {
        private const val TAG = "IntentRecognitionService"
    }
}
