/*
 * Connects the voice floating button to the speech recognizer on the main screen. setupVoiceButton
 * builds a single listener. Its result, partial and error callbacks move to the UI thread with
 * runOnUiThread. They drop anything that arrives while neither isListening nor isListenMode is
 * set, then branch on continuous listen mode. Press start and release run one hold-to-talk round
 * with whole-sentence delivery. Entering listen mode switches the recognizer to sentence-end
 * delivery, and exiting stops it and returns to idle. The held, paused and pending flags and the
 * shown-at timestamp are shared state that ResultAutoResetPolicy reads to decide whether a result
 * card stays on screen or gives way to the listening view.
 */
package com.example.itemfinder

import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.example.itemfinder.permission.PermissionManager
import com.example.itemfinder.service.ResultAutoResetPolicy
import com.example.itemfinder.service.ResultHeading
import com.example.itemfinder.service.SenseVoiceRecognitionManager
import com.example.itemfinder.service.VoiceEntrySourceSlot
import com.example.itemfinder.service.VoiceSessionPolicy
import com.example.itemfinder.ui.sheet.ItemEditSheetFragment
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.viewmodel.MainViewModel
import com.example.itemfinder.ui.widget.VoiceFabLayout
import com.example.itemfinder.util.VoiceTiming
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * Besides hosting the voice controls, the activity implements
 * ItemEditSheetFragment.GroupOptionsProvider for the item edit sheet.
 */
class MainActivity : BaseActivity(), ItemEditSheetFragment.GroupOptionsProvider {

    private val TAG = "MainActivity"
    /**
     * Delay in milliseconds between a listen-mode final result and the check that may switch back
     * to the listening view and restart recognition: 3_000 ms is 3 seconds.
     */
    private val RECORD_UNDO_WINDOW_MS = 3_000L

    // UI 组件
    private lateinit var btnVoice: FloatingActionButton
    private lateinit var listeningContainer: LinearLayout
    private lateinit var voiceResultText: TextView
    private lateinit var voiceInputText: TextView
    private lateinit var voiceFabLayout: VoiceFabLayout
    private lateinit var speechVoiceRecognitionManager: SenseVoiceRecognitionManager

    // 状态
    private var isListening = false
    /** 连续聆听模式 */
    private var isListenMode = false
    /**
     * True while a query result card is held; at the end of the undo window it is OR-ed with
     * conversationResultHeld and passed to the policy as resultHeld.
     */
    private var queryResultHeld = false
    /**
     * Read with queryCardReplayPending by keepQueryCardOnNewRound; when that returns true, a new
     * round leaves the query card in place instead of drawing the heard text.
     */
    private var queryResultHoldPaused = false
    private var queryCardReplayPending = false
    private var conversationResultHeld = false
    /**
     * SystemClock.elapsedRealtime value from when a conversation answer appeared, compared with
     * the current elapsedRealtime for both the final-result grace check and the partial-speech
     * grace check; elapsed time is unaffected by wall-clock changes.
     */
    private var conversationResultShownAt = 0L
    /** 语音入口来源 */
    private val voiceEntrySource = VoiceEntrySourceSlot()

    // 权限管理
    private lateinit var permissionManager: PermissionManager

    // ViewModel
    private lateinit var viewModel: MainViewModel

    private fun setupVoiceButton() {
        // One listener serves both hold-to-talk and continuous mode, so every callback re-reads
        // isListening and isListenMode after switching to the UI thread rather than capturing them
        // when the listener is built.
        val listener = speechVoiceRecognitionManager.createDefaultListener(
            onResult = { results ->
                if (results.isNotEmpty()) {
                    // Only the first candidate is used; an empty list leaves the UI untouched.
                    val recognizedText = results[0]
                    Log.d(TAG, "收到最终识别结果: $recognizedText")

                    runOnUiThread {
                        // 检查是否还在监听状态，如果已经停止则丢弃结果
                        if (!isListening && !isListenMode) {
                            Log.w(TAG, "丢弃识别结果，当前不在监听状态")
                            return@runOnUiThread
                        }

                        // 持续监听模式：结果交给 ViewModel
                        if (isListenMode) {
                            val nowElapsed = SystemClock.elapsedRealtime()
                            // Inside the grace window after a conversation answer appears, the
                            // whole sentence is dropped rather than sent to the ViewModel; the
                            // restart timer below is still posted either way.
                            if (ResultAutoResetPolicy.dropFinalResultInConversationGrace(
                                    conversationResultHeld = conversationResultHeld,
                                    isListenMode = isListenMode,
                                    conversationResultShownAtElapsedMs = conversationResultShownAt,
                                    nowElapsedMs = nowElapsed
                                )
                            ) {
                                Log.d(TAG, "对话回答上屏 3 秒内，丢弃整句识别结果: $recognizedText")
                            } else {
                                // When the policy keeps the query card, only the heard text is
                                // cleared; otherwise the recognized sentence replaces the card.
                                // Both cases send the text with isCommand = false.
                                if (!ResultAutoResetPolicy.keepQueryCardOnNewRound(
                                        queryResultHoldPaused = queryResultHoldPaused,
                                        queryCardReplayPending = queryCardReplayPending
                                    )
                                ) {
                                    showResultState()
                                    applyResultHeading(ResultHeading.DONE)
                                    voiceResultText.text = recognizedText
                                    showHeardText(recognizedText)
                                } else {
                                    clearHeardText()
                                }
                                viewModel.processVoiceInput(
                                    recognizedText,
                                    voiceEntrySource.consumeFromList(),
                                    isCommand = false
                                )
                            }
                            // 持续监听模式下：不停止识别，等撤回窗口结束后再处理
                            btnVoice.postDelayed({
                                // The posted block re-checks isListenMode because the user may
                                // have left the mode meanwhile. For example, a result at t=0 runs
                                // this at t=3000 ms, and if listen mode was exited at t=1000
                                // nothing happens.
                                if (isListenMode) {
                                    // 撤回窗口结束时按策略决定是否切回听写界面
                                    val shouldShowListening = ResultAutoResetPolicy.switchToListeningAtUndoWindowEnd(
                                        resultHeld = queryResultHeld || conversationResultHeld,
                                        alreadyListening = listeningContainer.visibility == View.VISIBLE
                                    )
                                    if (shouldShowListening) showListeningState()
                                    // 识别流仍在运行时不再重复启动
                                    if (!speechVoiceRecognitionManager.isSessionActive()) {
                                        speechVoiceRecognitionManager.startListening()
                                    } else {
                                        Log.d(TAG, "撤回窗口结束：识别流仍在运行，不重启")
                                    }
                                }
                            }, RECORD_UNDO_WINDOW_MS)

                            return@runOnUiThread
                        }

                        // Hold-to-talk path: earlier deferred results are discarded before the new
                        // sentence is drawn and handed to the ViewModel.
                        discardDeferredResults("本轮已交付新的一句")
                        // 显示"已完成"提示
                        showResultState()
                        applyResultHeading(ResultHeading.DONE)
                        voiceResultText.text = recognizedText
                        showHeardText(recognizedText)

                        // 传递给 ViewModel 解析
                        viewModel.processVoiceInput(
                            recognizedText,
                            voiceEntrySource.consumeFromList()
                        )

                        // 恢复按钮状态
                        updateVoiceButtonState(false)

                        // isListenMode is always false here because the listen-mode branch
                        // returned above, so stopping depends on deliverOnSentenceEnd and an
                        // active session. The flag is then reset to whole-sentence delivery.
                        if (VoiceSessionPolicy.shouldStopAfterDelivery(
                                continuousListenMode = isListenMode,
                                deliverOnSentenceEnd = speechVoiceRecognitionManager.deliverOnSentenceEnd,
                                sessionActive = speechVoiceRecognitionManager.isSessionActive()
                            )
                        ) {
                            Log.d(TAG, "常驻入口：句末已交付，结束识别流")
                            speechVoiceRecognitionManager.stopListening()
                            speechVoiceRecognitionManager.deliverOnSentenceEnd = false
                        }
                    }
                }
            },
            onPartial = { partialResults ->
                if (partialResults.isNotEmpty()) {
                    // Only the first partial candidate is shown; an empty list is ignored.
                    val partialText = partialResults[0]
                    Log.d(TAG, "收到部分识别结果: $partialText")

                    runOnUiThread {
                        // 检查是否还在监听状态，如果已经停止则丢弃结果
                        if (!isListening && !isListenMode) {
                            Log.w(TAG, "丢弃部分识别结果，当前不在监听状态")
                            return@runOnUiThread
                        }

                        // A blank partial still overwrites voiceInputText below but never triggers
                        // a view reset.
                        if (partialText.isNotBlank()) {
                            if (!ResultAutoResetPolicy.keepQueryCardOnNewRound(
                                    queryResultHoldPaused = queryResultHoldPaused,
                                    queryCardReplayPending = queryCardReplayPending
                                )
                            ) {
                            // New speech resets to the listening view if a query result is held,
                            // or if a conversation result is held and its grace period has passed.
                            // The time check runs only when the conversation
                            // switchToListeningOnSpeech call returns true, because &&
                            // short-circuits.
                            val resetByNewSpeech =
                                ResultAutoResetPolicy.switchToListeningOnSpeech(queryResultHeld, isListenMode) ||
                                (ResultAutoResetPolicy.switchToListeningOnSpeech(conversationResultHeld, isListenMode) &&
                                    ResultAutoResetPolicy.conversationSpeechGraceElapsed(
                                        conversationResultShownAt,
                                        SystemClock.elapsedRealtime()
                                    ))
                            if (resetByNewSpeech) {
                                    showListeningState()
                                }
                            }
                        }
                        // 显示部分结果
                        voiceInputText.text = partialText
                    }
                }
            },
            onError = { error ->
                val errorMsg = speechVoiceRecognitionManager.getErrorMessage(error)
                Log.e(TAG, "语音识别错误: 代码=$error, 信息=$errorMsg")

                runOnUiThread {
                    // 检查是否还在监听状态，如果已经停止则忽略错误
                    if (!isListening && !isListenMode) {
                        Log.w(TAG, "忽略错误回调，当前不在监听状态")
                        return@runOnUiThread
                    }

                    // In listen mode the error is not shown; onErrorRetry runs 500 ms later from a
                    // post on btnVoice.
                    if (isListenMode) {
                        // 持续监听模式：延迟 500ms 后再处理
                        btnVoice.postDelayed({
                            onErrorRetry(this@MainActivity)
                        }, 500)
                    } else {
                        // A failed hold round discards deferred results, resets the button and
                        // shows the not-understood text with ResultHeading.NONE.
                        discardDeferredResults("本轮识别出错")

                        // 停止监听
                        updateVoiceButtonState(false)

                        // 显示错误提示
                        showResultState()
                        applyResultHeading(ResultHeading.NONE)
                        voiceResultText.text = getString(R.string.error_not_understood)
                    }
                }
            },
            onSpeechStart = { onSpeechStart(this) },
            onSpeechEnd = { onSpeechEnd(this) },
            onRmsChanged = { rmsdB -> onRmsChanged(this, rmsdB) }
        )
        
        // The listener is registered before the press callbacks are attached, so no press can call
        // startListening before it is in place.
        speechVoiceRecognitionManager.setRecognitionListener(listener)
        
        // 设置按压交互回调
        voiceFabLayout.setCallback(object : VoiceFabLayout.Callback {
            // Each press clears the entry source and the heard text before the permission check,
            // so a denied press also starts from a clean display.
            override fun onPressStart() {
                voiceEntrySource.clear()
                clearHeardText()
                // 检查麦克风权限
                if (permissionManager.hasMicrophonePermission()) {
                    // When rejectVoiceStartIfUnavailable returns true, the press ends here without
                    // setting isListening or changing the view.
                    if (rejectVoiceStartIfUnavailable()) return

                    try {
                        // If anything here throws, isListening is reset and the button returns to
                        // idle, so the screen does not stay in the listening state without a
                        // session.
                        VoiceTiming.start()
                        isListening = true
                        showListeningState()
                        // 单次按住：整句交付
                        speechVoiceRecognitionManager.deliverOnSentenceEnd = false
                        speechVoiceRecognitionManager.startListening()
                    } catch (e: Exception) {
                        isListening = false
                        Log.e(TAG, "启动语音识别失败: ${e.message}")
                        // 恢复默认状态
                        voiceFabLayout.resetToIdle()
                        showResultState()
                        applyResultHeading(ResultHeading.ERROR)
                        voiceResultText.text = getString(R.string.error_voice_start_failed)
                    }
                } else {
                    // 权限不足时恢复默认状态
                    voiceFabLayout.resetToIdle()
                    // Without microphone permission, isListening is never set. The card explains
                    // the need, the permission request is made and a short toast is shown.
                    showResultState()
                    applyResultHeading(ResultHeading.NONE)
                    voiceResultText.text = getString(R.string.permission_mic_needed)
                    permissionManager.requestMicrophonePermission()
                    Toast.makeText(this@MainActivity, R.string.permission_required, Toast.LENGTH_SHORT).show()
                }
            }
            
            override fun onCoachHint() {
                // The coach hint stays up 2500 ms, longer than the 1500 ms busy tip below.
                showFabTipTemporarily(getString(R.string.voice_coach_hint), 2500L)
            }

            override fun onPressWhileProcessing() {
                showFabTipTemporarily(getString(R.string.fab_tip_busy), 1500L)
            }

            override fun onPressRelease() {
                // Release only stops recording; the final sentence still arrives through onResult.
                // If stopping throws, updateVoiceButtonState(false) is called directly so the
                // button does not stay pressed.
                try {
                    // 单次按住：松手即停录
                    speechVoiceRecognitionManager.stopListening()
                } catch (e: Exception) {
                    Log.e(TAG, "停止语音识别失败: ${e.message}")
                    updateVoiceButtonState(false)
                }
            }
            
            override fun onEnterListenMode() {
                // The flag is set first so callbacks arriving afterwards take the continuous
                // branch; deferred results are replayed last, after the listening view is shown.
                isListenMode = true
                // 持续监听：句末即交付
                speechVoiceRecognitionManager.deliverOnSentenceEnd = true
                Log.d(TAG, "进入连续聆听模式（交付模式=句末交付）")
                showListeningState()
                replayDeferredResults()
            }
            
            override fun onExitListenMode() {
                // Both mode flags are cleared before stopping, so later callbacks no longer take
                // the listen-mode branch or see sentence-end delivery. A failed stop is only
                // logged, and the UI still returns to idle.
                isListenMode = false
                speechVoiceRecognitionManager.deliverOnSentenceEnd = false
                Log.d(TAG, "退出聆听模式（交付模式=整句交付）")
                // 停止监听
                try {
                    speechVoiceRecognitionManager.stopListening()
                } catch (e: Exception) {
                    Log.e(TAG, "停止语音识别失败: ${e.message}")
                }
                
                // 更新按钮状态（恢复为默认状态）
                updateVoiceButtonState(false)
                // 回到空闲状态
                showIdleState()
            }
        })
    }

}
