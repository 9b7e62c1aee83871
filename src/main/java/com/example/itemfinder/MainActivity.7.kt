/*
 * Runs the main screen, which turns speech recognition callbacks and MainViewModel LiveData into
 * UI updates on the voice button, progress view and result card. Continuous listen mode is kept in
 * isListenMode, which restartListenMode and onListeningEnded both read, so that recognition
 * restarts after each round until that flag is cleared. While a query card is being held, a new
 * processing round does not clear it at once: the reset is queued in queryCardBusyResults.
 * observeViewModel needs viewModel and agentProgressView assigned before it is called, because it
 * uses them without checks.
 */
package com.example.itemfinder

import android.util.Log
import android.widget.TextView
import com.example.itemfinder.permission.PermissionManager
import com.example.itemfinder.service.DeferredRender
import com.example.itemfinder.service.DeferredResults
import com.example.itemfinder.service.ResultAutoResetPolicy
import com.example.itemfinder.service.ResultCardState
import com.example.itemfinder.service.SenseVoiceRecognitionManager
import com.example.itemfinder.ui.sheet.ItemEditSheetFragment
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.viewmodel.MainViewModel
import com.example.itemfinder.ui.widget.AgentProgressView
import com.example.itemfinder.ui.widget.VoiceFabLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

class MainActivity : BaseActivity(), ItemEditSheetFragment.GroupOptionsProvider {

    private val TAG = "MainActivity"

    private lateinit var viewModel: MainViewModel
    private lateinit var speechVoiceRecognitionManager: SenseVoiceRecognitionManager
    private lateinit var permissionManager: PermissionManager
    private lateinit var btnVoice: FloatingActionButton
    private lateinit var voiceFabLayout: VoiceFabLayout
    private var voiceResultText: TextView? = null

    private lateinit var agentProgressView: AgentProgressView

    // 是否处于连续聆听模式
    private var isListenMode = false

    private val resultCard = ResultCardState() //结果卡片状态
    private val queryCardBusyResults = DeferredResults<DeferredRender>()       // 查询卡保留期间延后执行的渲染

    private var queryCardReplayPending = false          // 查询卡是否等待回放
    private var queryResultHoldPaused = false           // 查询结果保留是否暂停

    // 聆听模式下重新开始识别；启动失败则退出聆听模式并提示
    private fun restartListenMode() {
        // Does nothing outside listen mode. If the restart throws, the flag is cleared so that
        // onListeningEnded will not try to restart again, and the button goes back to idle.
        if (isListenMode) {
            try {
                speechVoiceRecognitionManager.startListening()
            } catch (e: Exception) {
                Log.e(TAG, "聆听模式重启失败: ${e.message}")
                isListenMode = false
                voiceFabLayout.resetToIdle()
                showError(getString(R.string.error_voice_start_failed))
            }
        }
    }

    // 识别开始
    private fun onListeningStarted() {
        // The button update is posted to the UI thread so it runs there whichever thread delivers
        // this callback.
        runOnUiThread { updateVoiceButtonState(true) }
    }

    // 音量变化
    private fun onVolumeChanged(level: Float) {
        updateVolumeWave(level)
    }

    // 识别结束：非聆听模式回到待机；聆听模式下延迟检查，识别流已结束则自动恢复聆听
    private fun onListeningEnded() {
        // In normal mode a finished round returns the button to idle and runs the handling for a
        // round that ended with no delivered result.
        if (!isListenMode) {
            runOnUiThread {
                updateVoiceButtonState(false)
                onRoundEndedWithoutDelivery()
            }
        } else {
            // After 500 ms isListenMode is checked again, because the user may have left listen
            // mode during the wait. Recognition restarts only if no session is active, so a
            // session that is still running is never started twice.
            btnVoice.postDelayed({
                if (isListenMode) {
                    if (!speechVoiceRecognitionManager.isSessionActive()) {
                        Log.d(TAG, "连续聆听：识别流已结束，自动恢复聆听")
                        speechVoiceRecognitionManager.startListening()
                    }
                }
            }, 500L)
        }
    }

    private fun checkMicrophonePermission() {
        try {
            // 检查voiceResultText是否已初始化
            if (voiceResultText == null) {
                Log.e(TAG, "voiceResultText尚未初始化")
                return
            }

            if (permissionManager.hasMicrophonePermission()) {
                Log.d(TAG, "麦克风权限已授予，无需请求")
            } else {
                // 引导页刚请求过麦克风权限则不再追问
                if (intent?.getBooleanExtra("onboarding_mic_already_asked", false) == true) {
                    Log.d(TAG, "引导页刚请求过麦克风权限，启动时不再追问")
                } else {
                    // 请求麦克风权限
                    permissionManager.requestMicrophonePermission()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "检查麦克风权限时发生异常: ${e.message}")
        }
    }

    private fun observeViewModel() {

        // 取消 Agent 运行成功后回到待机
        agentProgressView.setOnCancel {
            // Returns to the idle state only when cancelAgentRun reports true.
            if (viewModel.cancelAgentRun()) showIdleState()
        }
        // Agent 运行进度：驱动进度视图、处理中文案和按钮进度弧
        viewModel.agentProgress.observe(this) { progress ->
            agentProgressView.render(progress)
            // A null progress or headline falls back to the default processing label. A null
            // arcFraction is passed to the button unchanged.
            findViewById<TextView>(R.id.processing_label).text =
                progress?.headline ?: getString(R.string.processing_label)
            // This observer can fire before voiceFabLayout is assigned, so it is touched only once
            // initialized. The same guard appears in the processing observer below.
            if (::voiceFabLayout.isInitialized) voiceFabLayout.setProcessingProgress(progress?.arcFraction)
        }

        // 处理中状态：恢复保留的查询卡时只切按钮；需保留查询卡时把重置延后；否则正常进入处理态
        viewModel.isProcessing.observe(this) { processing ->
            when {
                // Branch order matters. While a held card is being restored, processing=true only
                // switches the button, so the restore cannot queue or apply a reset.
                processing && restoringHeldQueryCard -> {
                    if (::voiceFabLayout.isInitialized) voiceFabLayout.setProcessing(true)
                }
                // When the policy keeps the card, the reset is wrapped in a DeferredRender and
                // queued rather than run. For example, with the hold paused, a new round leaves
                // the card on screen until the queue runs.
                ResultAutoResetPolicy.keepQueryCardOnNewRound(queryResultHoldPaused, queryCardReplayPending) && processing -> {
                    queryCardBusyResults.add(DeferredRender({ resultCard.reset(); false }))
                    if (::voiceFabLayout.isInitialized) voiceFabLayout.setProcessing(true)
                }
                processing -> {
                    // The card state is reset before the processing view is shown.
                    resultCard.reset()
                    showProcessingState()
                }
                else -> {
                    // When processing ends, only the button leaves its processing state, and the
                    // card is left as it is.
                    if (::voiceFabLayout.isInitialized) voiceFabLayout.setProcessing(false)
                }
            }
        }

        // 语音查询物品结果
        viewModel.queriedItems.observe(this) { event ->
            val items = event.getContentIfNotHandled()
            // A consumed event, a null list or an empty list renders nothing.
            if (items != null && items.isNotEmpty()) {
                // The block marks the card as shown and then draws the items. It goes through
                // renderOrDefer and is not run directly.
                renderOrDefer { resultCard.onCardShown(); showQueryCards(items); false }
            }
        }
        // The observers below each pass their value to a handler of the same name.
        viewModel.queriedItemId.observe(this) { event -> onQueriedItemId(event) }
        viewModel.recordUndoSettled.observe(this) { event -> onRecordUndoSettled(event) }
        viewModel.recordUndone.observe(this) { event -> onRecordUndone(event) }
        viewModel.processedResult.observe(this) { result -> onProcessedResult(result) }

        // 错误提示
        viewModel.errorMessage.observe(this) { error -> onErrorMessage(error) }

        viewModel.recordUndo.observe(this) { event -> onRecordUndo(event) }
        viewModel.queryCardEditFailed.observe(this) { event -> onQueryCardEditFailed(event) }
        viewModel.queryCardItemEditFailed.observe(this) { event -> onQueryCardItemEditFailed(event) }
        viewModel.queryCardWriting.observe(this) { writing -> onQueryCardWriting(writing) }
        viewModel.queryCardImageNotSaved.observe(this) { event -> onQueryCardImageNotSaved(event) }
        viewModel.queryCardEditRestored.observe(this) { event -> onQueryCardEditRestored(event) }
        viewModel.showUndoSnackbar.observe(this) { event -> onShowUndoSnackbar(event) }

        // 智能体二次确认
        viewModel.agentConfirm.observe(this) { pending -> onAgentConfirm(pending) }

        viewModel.visionResult.observe(this) { event -> onVisionResult(event) }
        viewModel.visionMessage.observe(this) { event -> onVisionMessage(event) }
        viewModel.staleRoundNotice.observe(this) { event -> onStaleRoundNotice(event) }
        viewModel.deleteCancelled.observe(this) { event -> onDeleteCancelled(event) }
    }
}
