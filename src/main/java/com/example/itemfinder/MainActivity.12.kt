/*
 * Runs the home screen: voice input through the recognition manager, a result area, and a held
 * query or conversation result. A held query result stays on screen until a deadline measured on
 * SystemClock.elapsedRealtime, and then autoResetRunnable returns the screen to idle. onStart
 * checks auth and reattaches restored sheets. onResume rebuilds the activity on a theme or
 * home-style change, or else restarts the hold countdown from the time left. onPause and onStop
 * stop listening, onDestroy releases handlers, dialogs and the recognizer, and onSaveInstanceState
 * writes the held state under the companion keys so it survives process death.
 */
package com.example.itemfinder

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.example.itemfinder.auth.AuthStateManager
import com.example.itemfinder.auth.MainAuthGate
import com.example.itemfinder.permission.PermissionManager
import com.example.itemfinder.service.HeldQueryResultCodec
import com.example.itemfinder.service.QueryCardEditRewire
import com.example.itemfinder.service.ResultAutoResetPolicy
import com.example.itemfinder.service.ResultHeading
import com.example.itemfinder.service.SenseVoiceRecognitionManager
import com.example.itemfinder.service.VoiceStartGate
import com.example.itemfinder.ui.home.HomeStyle
import com.example.itemfinder.ui.home.HomeStylePrefs
import com.example.itemfinder.ui.home.HomeStyleRenderer
import com.example.itemfinder.ui.sheet.ItemEditSheetFragment
import com.example.itemfinder.ui.sheet.VisionRecognizeSheetFragment
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.theme.ThemeManager
import com.example.itemfinder.ui.viewmodel.MainViewModel
import com.example.itemfinder.ui.widget.VoiceFabLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

class MainActivity : BaseActivity(), ItemEditSheetFragment.GroupOptionsProvider {
    private val TAG = MainActivity::class.java.simpleName

    // 语音输入区
    private lateinit var voiceFabLayout: VoiceFabLayout
    private lateinit var btnVoice: FloatingActionButton
    /**
     * isListening and isListenMode are always checked together: either one being true makes
     * onPause and onStop call stopListening and makes onResume skip the hold countdown.
     */
    private var isListening = false
    private var isListenMode = false

    // 结果展示区
    private lateinit var voiceResultText: TextView

    // ViewModel
    private lateinit var viewModel: MainViewModel

    // 语音识别
    private lateinit var speechVoiceRecognitionManager: SenseVoiceRecognitionManager

    // 主题管理
    private lateinit var themeManager: ThemeManager

    // 可换首页样式渲染器
    private lateinit var homeStyle: HomeStyle
    private lateinit var homeRenderer: HomeStyleRenderer

    // 权限管理
    private lateinit var permissionManager: PermissionManager

    // 拍照的输出 Uri
    private var pendingCameraUri: Uri? = null

    private var navigatingToLogin = false

    /**
     * One main-looper handler carries both autoResetRunnable and queryCardReplayRunnable, and each
     * is removed by its own reference, so cancelling one leaves the other posted.
     */
    private val autoResetHandler = Handler(Looper.getMainLooper())
    private val autoResetRunnable = Runnable { applyResultResetIfEligible() }
    /**
     * An elapsedRealtime timestamp that only means something while queryResultHeld is true;
     * onSaveInstanceState writes it only then.
     */
    private var queryResultDeadline = 0L
    private var queryResultHeld = false
    /**
     * While true, onResume does not restart the countdown, so the held result stays until
     * released.
     */
    private var queryResultHoldPaused = false
    private var heldQueryCardRestored = false
    /**
     * onResume reschedules a pending replay, and while a result is held a pending replay is saved
     * under the same paused key as a real pause.
     */
    private var queryCardReplayPending = false
    /**
     * Null means nothing was restored; onResume clears both restored values at its end, so they
     * never carry into a later resume.
     */
    private var restoredQueryResultDeadline: Long? = null

    private val queryCardReplayRunnable = Runnable { replayQueryCardAfterLayoutSettles() }

    // true = the shown result is held from a conversation entry.
    private var conversationResultHeld = false
    private var restoredConversationResultHeld: Boolean? = null
    private var restoredQueryCardPaused = false

    // Dialog for editing the heard text.
    private var heardTextEditDialog: AlertDialog? = null

    // Style picker dialog, dismissed in onDestroy.
    private var stylePickerDialog: AlertDialog? = null

    // 语音按钮提示的复原
    private val fabTipHandler = Handler(Looper.getMainLooper())
    /**
     * The isInitialized guard keeps a late run from throwing on the unset lateinit; onDestroy
     * removes this runnable from fabTipHandler.
     */
    private val restoreFabTipRunnable = Runnable {
        if (::btnVoice.isInitialized) btnVoice.contentDescription = "F"
    }

    companion object {
        private const val STATE_PENDING_CAMERA_URI = "pending_camera_uri"
        private const val STATE_CONVERSATION_RESULT_HELD = "conversation_result_held"
        private const val STATE_CONVERSATION_RESULT_TEXT = "conversation_result_text"
        private const val STATE_QUERY_RESULT_JSON = "query_result_json"
        private const val STATE_QUERY_RESULT_PAUSED = "query_result_paused"
        private const val STATE_QUERY_RESULT_DEADLINE = "query_result_deadline"
    }

    override fun onStart() {
        super.onStart()
        // The auth check comes first, and on this path nothing below runs, so restored sheets are
        // not rewired.
        if (MainAuthGate.shouldReturnToLogin(AuthStateManager.getInstance(this).authState.value)) {
            navigateToLogin()
            return
        }
        initSpeechRecognitionIfNeeded()
        // Re-attach callbacks to sheets restored by the fragment manager.
        (supportFragmentManager.findFragmentByTag("vision_recognize_sheet") as? VisionRecognizeSheetFragment)
            ?.let { attachVisionSheetCallbacks(it) }
        // A sheet restored by the fragment manager has no callbacks; the ViewModel decides from
        // the sheet's itemId whether to attach it to the live item, restore the query card edit,
        // or drop the sheet as stale.
        val editSheet = supportFragmentManager.findFragmentByTag("ItemEditSheet") as? ItemEditSheetFragment
        if (editSheet != null) {
            when (val rewire = viewModel.queryCardEditRewire(editSheet.itemId)) {
                is QueryCardEditRewire.Attach -> attachEditSheetCallbacks(editSheet, rewire.item)
                is QueryCardEditRewire.Restore -> viewModel.restoreQueryCardEdit(rewire.itemId)
                QueryCardEditRewire.Stale -> {
                    editSheet.dismissAllowingStateLoss()
                    Toast.makeText(this, R.string.query_card_edit_stale, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Every held value is written only when its hold flag is set, so an absent key means nothing
     * was held.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        pendingCameraUri?.let { outState.putString(STATE_PENDING_CAMERA_URI, it.toString()) }
        // Held result state is saved so it survives process death.
        if (queryResultHeld) outState.putLong(STATE_QUERY_RESULT_DEADLINE, queryResultDeadline)
        if (queryResultHeld && queryResultHoldPaused) outState.putBoolean(STATE_QUERY_RESULT_PAUSED, true)
        // A pending card replay is saved as paused too, so either condition writes PAUSED as true.
        if (queryResultHeld && queryCardReplayPending) {
            outState.putBoolean(STATE_QUERY_RESULT_PAUSED, true)
        }
        if (conversationResultHeld) outState.putBoolean(STATE_CONVERSATION_RESULT_HELD, true)
        if (conversationResultHeld) {
            // The conversation result is saved from the text shown in voiceResultText, not from
            // the ViewModel.
            outState.putString(STATE_CONVERSATION_RESULT_TEXT, voiceResultText.text.toString())
        }
        if (queryResultHeld) {
            // When the encoder returns null (writes in flight or no query result), the deadline is
            // still saved but no JSON is.
            heldQueryResultJson()?.let { outState.putString(STATE_QUERY_RESULT_JSON, it) }
        }
    }

    /**
     * Encodes the held query result together with its replay query cards. Returns null
     * while query card writes are in flight or when no query result is shown.
     */
    private fun heldQueryResultJson(): String? {
        // onSaveInstanceState can call this before the ViewModel is set, so the guard returns null
        // rather than throwing.
        if (!::viewModel.isInitialized) return null
        if (viewModel.queryCardWriting.value == true) return null
        // Prefer ViewModel.renderedResult, fall back to viewModel.processedResult.
        val result = viewModel.renderedResult ?: viewModel.processedResult.value
        // A null result and a non-query result both fail this check.
        if (result?.isQueryResult != true) return null
        // copy builds a new result whose queryCards are the replay list, so the encoded JSON
        // carries the cards to rebuild without changing the ViewModel's object.
        return HeldQueryResultCodec.encode(
            result.copy(queryCards = viewModel.queryCardsForReplay(result))
        )
    }

    /**
     * Activity.startActivity goes through this override too, so any launch from home lets the
     * policy, given whether a query card sheet is open, decide whether to release the hold.
     */
    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        if (ResultAutoResetPolicy.releaseHoldOnLeavingHome(isQueryCardSheetOpen())) {
            releaseQueryResultHold()
        }
        super.startActivityForResult(intent, requestCode, options)
    }

    /**
     * 在 onResume 中检查主题或首页样式是否变化，变化则 recreate；
     * 否则恢复结果保留窗口的倒计时。
     */
    override fun onResume() {
        super.onResume()
        if (navigatingToLogin) return
        // recreate rebuilds the activity, so the rest of the resume work is skipped.
        if (themeManager.isThemeChanged()) {
            recreate()
            return
        }
        if (::homeStyle.isInitialized && HomeStylePrefs.get(this) != homeStyle) {
            recreate()
            return
        }
        if (::homeRenderer.isInitialized) homeRenderer.onResume()
        // These restore-only flags are cleared on every resume.
        restoredQueryCardPaused = false
        heldQueryCardRestored = false
        if (queryCardReplayPending) scheduleQueryCardReplay()
        // 返回首页时，按剩余时间恢复保留窗口的倒计时。
        if (!isListening && !isListenMode) {
            // The policy turns the held flag and deadline into a delay; for example, a returned
            // 8000 posts the reset 8 s later, while zero or less resets to idle at once.
            val remaining = ResultAutoResetPolicy.remainingHoldMsOnResume(
                queryResultHeld,
                queryResultDeadline,
                SystemClock.elapsedRealtime()
            )
            // A paused hold, an open heard-text edit or a held conversation result keeps the
            // result shown with no countdown.
            if (!queryResultHoldPaused && !isEditingHeardText() && !conversationResultHeld) {
                if (remaining > 0) {
                    // The runnable is removed before posting so a second resume cannot queue two
                    // resets.
                    autoResetHandler.removeCallbacks(autoResetRunnable)
                    autoResetHandler.postDelayed(autoResetRunnable, remaining)
                } else {
                    cancelAutoReset()
                    showIdleState()
                }
            }
        }
        restoredQueryResultDeadline = null
        restoredConversationResultHeld = null
        if (permissionManager.hasMicrophonePermission()) prepareVoiceRecognition()
    }

    override fun onPause() {
        super.onPause()
        // 页面离开：移除语音按钮上挂起的回调
        if (::btnVoice.isInitialized) btnVoice.handler?.removeCallbacksAndMessages(null)

        // Leaving the home screen discards deferred results.
        discardDeferredResults("离开主页")
        // Only the replay runnable is removed here; a posted auto-reset stays queued.
        autoResetHandler.removeCallbacks(queryCardReplayRunnable)

        if (isListening || isListenMode) stopListening()
    }

    override fun onStop() {
        super.onStop()
        // Same guard as onPause: stopListening is called only while a listening flag is set.
        if (isListening || isListenMode) {
            stopListening()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cancelAutoReset()
        cancelQueryCardReplay()
        fabTipHandler.removeCallbacks(restoreFabTipRunnable)
        if (::btnVoice.isInitialized) btnVoice.handler?.removeCallbacksAndMessages(null)

        if (::viewModel.isInitialized) {
            // Deletes still pending in the ViewModel are flushed before the activity goes away.
            viewModel.flushPendingDelete()
        }
        if (::voiceFabLayout.isInitialized) {
            voiceFabLayout.stopPulseAnimation()
        }
        if (::homeRenderer.isInitialized) homeRenderer.release()
        stylePickerDialog?.dismiss()
        stylePickerDialog = null
        // The listener is cleared before dismiss, so dismissing during teardown does not run the
        // dialog's dismiss handling.
        heardTextEditDialog?.setOnDismissListener(null)
        heardTextEditDialog?.dismiss()
        heardTextEditDialog = null

        // A failure while releasing the recognizer is logged and swallowed so the rest of
        // destruction is not interrupted.
        try {
            if (::speechVoiceRecognitionManager.isInitialized) {
                speechVoiceRecognitionManager.destroy()
            }
        } catch (e: Exception) {
            Log.e(TAG, "释放语音识别资源失败: ${e.message}")
        }
    }

    /**
     * Asks the recognition manager whether listening may start. When blocked, shows the
     * matching error and returns the button to idle, then returns true; otherwise false.
     */
    private fun rejectVoiceStartIfUnavailable(): Boolean {
        // startBlock returns null when listening may start, and then the elvis returns false with
        // no UI change.
        val reason = speechVoiceRecognitionManager.startBlock() ?: return false
        // The when covers every Block value with no else branch, so adding a new reason stops
        // compilation until it gets a message.
        val messageRes = when (reason) {
            VoiceStartGate.Block.NO_NETWORK -> R.string.error_voice_no_network
            VoiceStartGate.Block.NOT_CONFIGURED -> R.string.error_voice_not_configured
        }
        val msg = getString(messageRes)
        // The flag is cleared and the button reset first, so the failed start leaves no listening
        // state behind.
        isListening = false
        voiceFabLayout.resetToIdle()
        showResultState()
        showPlainResultText()
        applyResultHeading(ResultHeading.ERROR)
        voiceResultText.text = msg
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        return true
    }

    /** 检查语音识别是否可用，可用时复位语音按钮状态 */
    private fun prepareVoiceRecognition() {
        if (!speechVoiceRecognitionManager.isRecognitionAvailable()) {
            Log.w(TAG, "语音识别暂不可用")
            return
        }
        // Passing false sets isListening to false and resets the button unless listen mode is on.
        updateVoiceButtonState(false)
    }

    /** 更新语音按钮状态 */
    private fun updateVoiceButtonState(listening: Boolean) {
        isListening = listening
        // The button goes idle only when neither flag shows listening; in listen mode it keeps its
        // current look.
        if (!listening && !isListenMode) voiceFabLayout.resetToIdle()
    }

    /** 显示错误提示 */
    private fun showError(msg: String) {
        Log.e(TAG, msg)
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        // Old heard text is cleared before the error fills the result area, so the two never show
        // together.
        clearHeardText()
        showResultState()
        applyResultHeading(ResultHeading.ERROR)
        voiceResultText.text = msg
        // This ends any listening state, which is why showError can be called from any point of a
        // recognition session.
        updateVoiceButtonState(false)
    }
}
