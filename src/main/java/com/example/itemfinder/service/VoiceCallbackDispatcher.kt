/*
 * Routes speech-recognition callbacks onto the main thread and drops any callback whose session is
 * no longer the newest one, so late output from an older recognition never reaches the UI. Every
 * path ends in dispatchChecked. The suspending deliver switches dispatcher and resumes the caller
 * after the block runs. post launches in the injected scope and returns at once. The listener is
 * read through the closure at delivery time, so a listener replaced or cleared after scheduling is
 * honored. Bundle building, dispatchers and logging are injectable, so the routing can run without
 * Android framework calls.
 */
package com.example.itemfinder.service

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 语音识别回调的线程调度：经会话门闸判定后，在主线程把回调投递给当前 listener。
 *
 * 持有 listener 的「取当前」闭包，每次投递时重新读取；协程调度器可注入。
 */
internal class VoiceCallbackDispatcher(
    private val scope: CoroutineScope,
    private val listener: () -> RecognitionListener?,
    private val main: CoroutineDispatcher = Dispatchers.Main,
    private val mainImmediate: CoroutineDispatcher = Dispatchers.Main.immediate,
    /** 构造携带单段识别文本的 onResults Bundle。 */
    private val resultsBundle: (String) -> Bundle = { text ->
        Bundle().apply {
            putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
        }
    },
    // 日志目的地：默认 Log.d/Log.e。
    private val logDebug: (String) -> Unit = { Log.d(TAG, it) },
    private val logError: (String) -> Unit = { Log.e(TAG, it) },
) {
    private companion object {
        const val TAG = "SenseVoiceRecogMgr"
    }

    /**
     * 门闸回调的挂起式投递：切到主线程（[immediate] 时用 Main.immediate）后，
     * 仅当 [owner] 仍为当前会话才对当前 listener 执行 [block]，否则调 [onStale]。
     */
    suspend fun deliver(
        owner: VoiceSessionGate.Session,
        immediate: Boolean = false,
        onStale: () -> Unit = {},
        block: (RecognitionListener) -> Unit,
    ) {
        // The gate check runs after the thread switch, so a session that was superseded while the
        // switch was pending is still rejected.
        withContext(if (immediate) mainImmediate else main) {
            dispatchChecked(owner, onStale, block)
        }
    }

    /**
     * 门闸回调的异步投递：在 [scope] 中以 Main.immediate 启动，不挂起调用方；
     * 门闸语义同 [deliver]。
     */
    fun post(
        owner: VoiceSessionGate.Session,
        onStale: () -> Unit = {},
        block: (RecognitionListener) -> Unit,
    ) {
        // With Main.immediate, a caller already on the main thread runs the block before post
        // returns. Callers on other threads have it queued.
        scope.launch(mainImmediate) {
            dispatchChecked(owner, onStale, block)
        }
    }

    /**
     * 门闸 → 取当前 listener → 执行 [block]。
     * 会话过期时调 [onStale]；listener 为空时静默跳过。
     */
    private inline fun dispatchChecked(
        owner: VoiceSessionGate.Session,
        onStale: () -> Unit,
        block: (RecognitionListener) -> Unit,
    ) {
        // Staleness is checked before the listener is read, so onStale fires even when no listener
        // is set. A missing listener on a current session calls neither onStale nor the block.
        if (!owner.canDeliver()) { onStale(); return }
        val cb = listener() ?: return
        block(cb)
    }

    /** 通知 UI 已准备好并开始说话。 */
    suspend fun deliverReady(owner: VoiceSessionGate.Session) {
        deliver(owner) {
            logDebug("通知UI线程：准备开始语音识别")
            // onReadyForSpeech receives a null Bundle, so listeners get no parameters here.
            it.onReadyForSpeech(null)
            it.onBeginningOfSpeech()
        }
    }

    /** 向 UI 投递 onError；会话过期时调 [onStale]。 */
    suspend fun deliverError(
        owner: VoiceSessionGate.Session,
        errorCode: Int,
        onStale: () -> Unit = {},
    ) = deliver(owner, onStale = onStale) { it.onError(errorCode) }

    /**
     * 向 UI 投递 onEndOfSpeech；每会话经 [VoiceSessionGate.Session.claimEndOfSpeech]
     * 认领后至多投递一次。
     */
    suspend fun notifyEndOfSpeech(owner: VoiceSessionGate.Session) {
        // The claim is made before the thread switch. If the session becomes stale during the
        // switch, the claim is spent and no onEndOfSpeech is delivered.
        if (!owner.claimEndOfSpeech()) return   // 已认领过或会话已过期
        deliver(owner) {
            logDebug("通知UI线程：语音识别结束")
            it.onEndOfSpeech()
        }
    }

    /**
     * 以 Main.immediate 投递最终结果 onResults；会话过期则记日志丢弃。
     */
    suspend fun deliverResults(owner: VoiceSessionGate.Session, text: String, reason: String) {
        // The immediate dispatcher lets a caller already on the main thread hand over the final
        // result without queuing it behind other posted work.
        deliver(owner, immediate = true, onStale = {
            logDebug("旧会话收尾交付已过期，丢弃（$reason）: $text")
        }) {
            // A listener exception is caught and logged here, so it does not propagate out of
            // deliver into the calling coroutine.
            try {
                it.onResults(resultsBundle(text))
            } catch (e: Exception) {
                logError("发送最终结果到UI时出错（$reason）: ${e.message}")
            }
        }
    }

    /** 异步投递最终结果；会话过期时调 [onStale]。 */
    fun postResults(owner: VoiceSessionGate.Session, text: String, label: String, onStale: () -> Unit) {
        post(owner, onStale) {
            try {
                logDebug("在UI线程发送最终结果（$label）")
                it.onResults(resultsBundle(text))
            } catch (e: Exception) {
                logError("发送最终结果到UI时出错: ${e.message}")
            }
        }
    }

    /** 异步投递部分结果；会话过期时静默丢弃。 */
    fun postPartial(owner: VoiceSessionGate.Session, text: String) {
        post(owner) {
            try {
                it.onPartialResults(resultsBundle(text))
            } catch (e: Exception) {
                logError("发送部分结果到UI时出错: ${e.message}")
            }
        }
    }
}
