/*
 * Runs one streaming speech-recognition session. It marks the session ready, builds an audio
 * source and request parameters, then loops over streamCall attempts, turning each result into
 * either a partial preview or final text for the UI. If an attempt made with a vocabulary fails,
 * VocabularyFallback may allow one retry without it, replaying the same audio. The outcome updates
 * the shared vocabularyDisabled flag and the vocabularyDisableGate streak on
 * SenseVoiceRecognitionManager. Every path ends in finishRecognition under NonCancellable, which
 * receives whichever Recognition instance is current.
 */
package com.example.itemfinder.service

import android.speech.SpeechRecognizer
import android.util.Log
import com.alibaba.dashscope.audio.asr.recognition.Recognition
import com.alibaba.dashscope.audio.asr.recognition.RecognitionParam
import com.alibaba.dashscope.audio.asr.recognition.RecognitionResult
import com.alibaba.dashscope.exception.ApiException
import com.example.itemfinder.BuildConfig
import com.example.itemfinder.util.VoiceTiming
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * 录音处理协程：执行 streamCall 并分发识别结果。
 *
 * 带热词表识别失败时，由 [VocabularyFallback] 判定是否去掉 vocabulary_id 重试一次；
 * 去掉热词表后连续识别正常达到阈值时暂停带热词表，暂停到期后重新试探。
 * 无论成功与否，最后都在 [NonCancellable] 上下文中收尾。
 */
internal suspend fun CoroutineScope.startRecordingProcess(
    manager: SenseVoiceRecognitionManager,
    session: VoiceSessionGate.Session,
    stopSignal: CountDownLatch,
    doneSignal: CountDownLatch
) {
    val sessionId = session.id
    var recognition = Recognition()
    // The manager's reference is replaced again on retry, so it always points at the instance
    // currently streaming.
    manager.currentRecognition = recognition

    try {
        manager.ui.deliverReady(session)

        val vocabularyId = BuildConfig.DASHSCOPE_VOCABULARY_ID

        // 热词表暂停到期后，本次会话重新带上试探
        if (SenseVoiceRecognitionManager.vocabularyDisabled &&
            SenseVoiceRecognitionManager.vocabularyDisableGate.reprobeDue()
        ) {
            // Clearing the flag before useVocabulary is computed makes this session probe with the
            // vocabulary again; another rescued failure can raise the streak and disable it once
            // more.
            SenseVoiceRecognitionManager.vocabularyDisabled = false
            Log.w(manager.TAG, "热词表关闭已满 10 分钟，本次会话重新带上试探: $vocabularyId")
        }
        // 单次会话内决定是否带热词表：未配置或已被暂停则本次不带
        var useVocabulary = vocabularyId.isNotEmpty() && !SenseVoiceRecognitionManager.vocabularyDisabled

        Log.d(manager.TAG, "创建音频数据源 (session=$sessionId)")
        val rawAudioSource = manager.createAudioSource(sessionId, stopSignal, doneSignal)
        // 带热词表时包装为可重放的音频源，供去掉热词表后的重试使用
        val replayableAudio = VocabularyFallback.replayableAudio(rawAudioSource, useVocabulary)

        Log.d(manager.TAG, "初始化千问SenseVoice识别参数")
        var recognitionParam = buildRecognitionParam(manager, vocabularyId, useVocabulary)

        Log.d(manager.TAG, "开始流式语音识别 (session=$sessionId)")

        var streamError: Exception? = null
        var gotAnyResult = false

        // A 10-character key "abcdefghij" logs as "abcd****ghij"; keys of 8 characters or fewer
        // log as "****", and a null key logs "null".
        val maskedKey = manager.apiKey?.let {
            if (it.length > 8) "${it.substring(0, 4)}****${it.substring(it.length - 4)}" else "****"
        }
        Log.d(manager.TAG, "使用API密钥: $maskedKey, 模型: paraformer-realtime-v2")

        var requestStartTime = System.currentTimeMillis()
        Log.d(manager.TAG, "开始调用阿里云SenseVoice streamCall API...")
        // Counts retries made; its current value is handed to forAttempt for each attempt and
        // incremented before the retry continues.
        val retryCheck = AtomicInteger(0)
        // 会话开始时是否请求了热词表（重试后 useVocabulary 会变为 false）
        val vocabularyRequested = useVocabulary

        StreamAttempt@
        while (true) {
            try {
                // 每次尝试重新累计文本、未完段与分段计数
                val accumulated = StringBuilder()
                var partialText = ""
                var segmentIndex = 0
                val sourceFlowForAttempt = VocabularyFallback.forAttempt(replayableAudio, retryCheck, retryCheck.get())
                recognition
                    .streamCall(recognitionParam, sourceFlowForAttempt)
                    .blockingForEach { result: RecognitionResult ->
                        if (!gotAnyResult) {
                            // gotAnyResult is not reset between attempts, but requestStartTime is,
                            // so a retry that produces the first result measures latency from the
                            // retry.
                            val latency = System.currentTimeMillis() - requestStartTime
                            VoiceTiming.record("asr_first", latency)
                            Log.d(manager.TAG, "收到首次响应，耗时: ${latency}ms")
                        }
                        gotAnyResult = true
                        val text = result.sentence.text

                        // 已不是当前会话的迟到结果，丢弃
                        if (!session.canDeliver()) {
                            Log.d(
                                manager.TAG,
                                "旧会话迟到结果，丢弃 (session=$sessionId, current=${manager.sessions.currentId()}): $text"
                            )
                            return@blockingForEach
                        }

                        // Read per result, so the delivery mode follows the manager's setting even
                        // if it changes mid-stream.
                        val continuousMode = manager.deliverOnSentenceEnd
                        if (result.isSentenceEnd) {
                            VoiceTiming.mark("asr_final")
                            Log.d(manager.TAG, "收到句子结束段: $text (mode=${if (continuousMode) "连续" else "按住"})")
                            if (continuousMode) {
                                // 连续模式：每句单独交付
                                segmentIndex += 1
                                // The segment number is copied to a val so the expiry callback
                                // logs the number as it was at post time.
                                val idx = segmentIndex
                                manager.ui.postResults(session, text, "连续模式·第${idx}段") {
                                    Log.d(manager.TAG, "旧会话第${idx}段到达主线程时已过期，丢弃 (session=$sessionId)")
                                }
                            } else {
                                // 按住模式：并入累计缓冲，只发预览，终稿在流结束时交付
                                manager.appendSegment(accumulated, text)
                                val partial = accumulated.toString()
                                Log.d(manager.TAG, "句末段补发预览: $partial")
                                manager.sendPartialPreview(session, partial)
                            }
                            // Cleared so the tail delivered at stream end holds only text after
                            // the last sentence end.
                            partialText = ""
                        } else {
                            partialText = text
                            val partials =
                                if (continuousMode) text else "$accumulated$text"
                            Log.d(manager.TAG, "收到部分识别结果: $partials")
                            manager.sendPartialPreview(session, partials)
                        }
                    }

                // Zero means either hold mode throughout or continuous mode with no sentence end;
                // in the latter, accumulated is empty and fullText is just partialText.
                if (segmentIndex == 0) {
                    // 未按句交付过：把累计文本与尾部未完段作为一次终稿交付
                    val fullText = "$accumulated$partialText"
                    if (fullText.isNotBlank()) {
                        Log.d(manager.TAG, "流结束，交付累计全文: $fullText")
                        manager.deliverFinalText(session, fullText, "累计全文")
                    } else {
                        Log.w(manager.TAG, "流结束但累计文本为空，不交付空结果")
                    }
                } else if (partialText.isNotBlank()) {
                    Log.d(manager.TAG, "连续模式流结束，交付尾部未完段: $partialText")
                    manager.deliverFinalText(session, partialText, "尾部未完段")
                }

                // 去掉热词表后识别正常：累计连续次数，达到阈值则暂停带热词表
                val rescuedWithoutVocab = vocabularyRequested && !useVocabulary && gotAnyResult
                // The streak grows only when the retry without vocabulary produced results;
                // otherwise 0 is passed to shouldDisable.
                val rescueStreak =
                    if (rescuedWithoutVocab) SenseVoiceRecognitionManager.vocabularyDisableGate.onRescuedWithoutVocabulary()
                    else 0
                if (vocabularyRequested && !useVocabulary) {
                    if (SenseVoiceRecognitionManager.vocabularyDisableGate.shouldDisable(rescueStreak)) {
                        SenseVoiceRecognitionManager.vocabularyDisabled = true
                        Log.w(manager.TAG, "连续 $rescueStreak 次去掉热词表后识别正常，暂停带 vocabulary_id: $vocabularyId")
                    } else if (rescuedWithoutVocab) {
                        Log.w(
                            manager.TAG,
                            "去掉热词表后识别正常（连续第 $rescueStreak 次），下次会话仍带 vocabulary_id: $vocabularyId"
                        )
                    }
                } else if (useVocabulary) {
                    // A clean success with the vocabulary resets the gate's streak.
                    SenseVoiceRecognitionManager.vocabularyDisableGate.reset()
                    Log.d(manager.TAG, "带热词表识别完成，热词表生效中: $vocabularyId")
                }
                Log.d(manager.TAG, "流式识别完成 (session=$sessionId)")
                break
            } catch (e: Exception) {
                streamError = e
                Log.e(manager.TAG, "流式识别出错: ${e.javaClass.simpleName} - ${e.message}")
                // Both tests are plain substring checks on the exception message, and the network
                // test also accepts three socket exception types.
                val noValidAudio = e.message?.contains("NO_VALID_AUDIO_ERROR") == true
                val networkError = e.message?.contains("network") == true ||
                    e.message?.contains("connect") == true ||
                    e.message?.contains("timeout") == true ||
                    e is SocketException ||
                    e is ConnectException ||
                    e is SocketTimeoutException
                // The last argument requires the session to still be deliverable, the coroutine
                // active, and the session not cancelled.
                val canRetryWithoutVocab = VocabularyFallback.shouldRetryWithoutVocabulary(
                    useVocabulary,
                    gotAnyResult,
                    networkError,
                    noValidAudio,
                    e is ApiException,
                    session.canDeliver() && isActive && manager.cancelledSession != sessionId
                )
                if (canRetryWithoutVocab) {
                    Log.w(
                        manager.TAG,
                        "带热词表 $vocabularyId 的识别失败，去掉 vocabulary_id 重试一次 (session=$sessionId): ${e.message}"
                    )
                    retryCheck.incrementAndGet()
                    try {
                        // Errors from stopping the failed instance are ignored because it is
                        // discarded and replaced just below.
                        recognition.stop()
                    } catch (_: Exception) {
                    }
                    useVocabulary = false
                    recognitionParam = buildRecognitionParam(manager, vocabularyId, false)
                    recognition = Recognition()
                    manager.currentRecognition = recognition
                    // Checked after the replacement so the finally block finishes the new
                    // instance; streamError stays set, so no end-of-speech notice is sent.
                    if (manager.cancelledSession == sessionId) {
                        Log.d(manager.TAG, "重试前会话已取消，不再发起 (session=$sessionId)")
                        break@StreamAttempt
                    }
                    requestStartTime = System.currentTimeMillis()
                    streamError = null
                    continue@StreamAttempt
                }
                if (noValidAudio) {
                    // 未收到有效音频按正常结束处理
                    Log.d(manager.TAG, "未收到有效音频数据（用户未说话或快速松手），正常结束")
                    // Clearing the error lets the end-of-speech notification still go out, as in a
                    // normal finish.
                    streamError = null
                } else {
                    // 去掉热词表后仍是 API 错误，说明失败与热词表无关
                    if (vocabularyRequested && !useVocabulary && e is ApiException) {
                        // The failure happened without the vocabulary, so the rescue streak is
                        // reset instead of counting toward disabling it.
                        SenseVoiceRecognitionManager.vocabularyDisableGate.reset()
                    }
                    // Network-classified failures map to ERROR_NETWORK; every other failure maps
                    // to ERROR_SERVER.
                    val errorCode = if (networkError) SpeechRecognizer.ERROR_NETWORK else SpeechRecognizer.ERROR_SERVER
                    manager.ui.deliverError(session, errorCode) {
                        Log.d(manager.TAG, "旧会话流错误，不通知 UI (session=$sessionId)")
                    }
                }
                break@StreamAttempt
            }
        }

        if (!gotAnyResult && streamError == null) {
            Log.w(manager.TAG, "整个识别过程未收到任何结果")
        }
        // streamError is null only after a successful stream or a no-valid-audio ending.
        if (streamError == null) {
            manager.ui.notifyEndOfSpeech(session)
        }
    } catch (e: Exception) {
        // Reached for failures outside the attempt loop, such as from deliverReady,
        // createAudioSource or buildRecognitionParam; these are reported as ERROR_CLIENT.
        Log.e(manager.TAG, "录音处理流程异常: ${e.message}", e)
        Log.e(manager.TAG, "通知UI线程：语音识别出错")
        manager.ui.deliverError(
            session,
            SpeechRecognizer.ERROR_CLIENT
        )
    } finally {
        // 无论成功与否都在不可取消的上下文中收尾
        withContext(NonCancellable) {
            // recognition holds the latest instance, including one created for a retry.
            manager.finishRecognitionProcess(sessionId, recognition)
        }
    }
}

/**
 * Builds a PCM, 16000 Hz request with Chinese and English language hints and semantic punctuation
 * off. vocabulary_id is added only when withVocabulary is true, and the retry path always passes
 * false.
 */
private fun buildRecognitionParam(
    manager: SenseVoiceRecognitionManager,
    vocabularyId: String,
    withVocabulary: Boolean
): RecognitionParam {
    val builder = RecognitionParam.builder()
        .apiKey(manager.apiKey ?: "YOUR_DASHSCOPE_API_KEY")
        .model("paraformer-realtime-v2")
        .format("pcm")
        .sampleRate(16000)
        .parameter("language_hints", arrayOf("zh", "en"))
        .parameter("semantic_punctuation_enabled", AsrSegmentationParams.SEMANTIC_PUNCTUATION_ENABLED)
        .parameter("max_sentence_silence", AsrSegmentationParams.MAX_SENTENCE_SILENCE_MS)
    if (withVocabulary) {
        builder.parameter("vocabulary_id", vocabularyId)
        Log.d(manager.TAG, "启用热词表: $vocabularyId")
    }
    return builder.build()
}
