/*
 * Drives the home screen: it switches among idle, listening, processing and result panels, runs
 * the first-run coach-mark walkthrough, and decides how long a result stays before the screen
 * returns to idle. Each show*State method makes one container visible, hides the other three, sets
 * the fab tip and reports the phase to the renderer once it exists. One main-looper handler and
 * one runnable carry every auto-reset. scheduleAutoReset, holdQueryResult and
 * holdConversationResult replace or cancel that reset, and releaseQueryResultHold clears all hold
 * flags whenever a new state begins. Restored hold values are read once and then set back to null.
 */
package com.example.itemfinder

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.example.itemfinder.service.DeferredRender
import com.example.itemfinder.service.DeferredResults
import com.example.itemfinder.service.LateResultPolicy
import com.example.itemfinder.service.ResultAutoResetPolicy
import com.example.itemfinder.service.ResultCardState
import com.example.itemfinder.ui.home.CoachTarget
import com.example.itemfinder.ui.home.HomePhase
import com.example.itemfinder.ui.home.HomeStyleRenderer
import com.example.itemfinder.ui.sheet.ItemEditSheetFragment
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.viewmodel.MainViewModel
import com.example.itemfinder.ui.widget.CoachMarkOverlay
import com.example.itemfinder.ui.widget.CoachMarkPrefs
import com.example.itemfinder.ui.widget.VoiceFabLayout
import com.example.itemfinder.ui.widget.VoiceFabStatePolicy
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class MainActivity : BaseActivity(), ItemEditSheetFragment.GroupOptionsProvider {

    private companion object

    private val TAG = "MainActivity"

    private lateinit var viewModel: MainViewModel
    private val resultCard = ResultCardState()
    private lateinit var homeRenderer: HomeStyleRenderer
    private lateinit var coachOverlay: CoachMarkOverlay
    private lateinit var recordCard: MaterialCardView
    private var recordCardStack: LinearLayout? = null
    private lateinit var idleContainer: LinearLayout
    private lateinit var listeningContainer: LinearLayout
    private lateinit var processingContainer: LinearLayout
    private lateinit var resultContainer: LinearLayout
    private lateinit var btnResultDismiss: MaterialButton
    private lateinit var voiceInputText: TextView
    /**
     * Bound to the main looper, so showIdleState runs on the UI thread where the views can be
     * changed.
     */
    private val autoResetHandler = Handler(Looper.getMainLooper())
    /**
     * A single runnable instance lets removeCallbacks cancel exactly the pending reset before a
     * new one is posted.
     */
    private val autoResetRunnable = Runnable { showIdleState() }
    /**
     * Default 10-second reset for ordinary results; held query results use
     * ResultAutoResetPolicy.delayMs(true) instead.
     */
    private val AUTO_RESET_DELAY_MS = 10000L
    private lateinit var btnVoice: FloatingActionButton
    private lateinit var btnItemList: View
    private lateinit var btnHelp: View
    /** 语音按钮布局，持有图标、呼吸与处理动画。 */
    private lateinit var voiceFabLayout: VoiceFabLayout
    private lateinit var fabTip: TextView
    /**
     * When true, entering the listening state keeps the heard text, and showing a result leaves
     * the voice button's state alone.
     */
    private var isListenMode = false
    /** 查询/状态卡正在展示。 */
    private var queryCardsOnScreen = false
    private var queryResultHeld = false
    /**
     * Absolute SystemClock.elapsedRealtime time at which the held query card resets; 0 means no
     * query hold.
     */
    private var queryResultDeadline = 0L
    private var queryResultHoldPaused = false
    private var conversationResultHeld = false
    private var conversationResultShownAt = 0L
    /**
     * Null means there is no restored value; the hold methods consume these once and clear them.
     */
    private var restoredQueryResultDeadline: Long? = null
    private var restoredConversationResultHeld: Boolean? = null

    /** 查询卡忙库的回放标记。 */
    private var queryCardReplayPending = false
    /** 查询卡停留期间暂存的忙库结果。 */
    private val queryCardBusyResults = DeferredResults<DeferredRender>()

    private fun showCoachSteps() {
        // 渲染器未就绪时退回以语音按钮为圆形焦点。
        val coachTarget = (if (::homeRenderer.isInitialized) homeRenderer.coachTarget() else null)
            ?: CoachTarget.round(btnVoice)
        val step0 = CoachMarkOverlay.Step(
            target = coachTarget.view,
            title = "按住说一句",
            body = getString(coachTarget.holdBodyRes),
            shape = coachTarget.shape,
            align = CoachMarkOverlay.Placement.ABOVE,
            insetY = coachTarget.insetY
        )
        val step1 = CoachMarkOverlay.Step(
            target = coachTarget.view,
            title = "点一下，连着说",
            body = "要一次记好几样？点一下开始，说完再点一下结束 —— 中间手可以放下。",
            shape = coachTarget.shape,
            align = CoachMarkOverlay.Placement.ABOVE,
            insetY = coachTarget.insetY
        )
        val step2 = CoachMarkOverlay.Step(
            target = btnItemList,
            title = "记下的都在这儿",
            body = "说过的物品会自动分成类，在这里能翻看、修改、删除。",
            shape = CoachMarkOverlay.Shape.CIRCLE,
            align = CoachMarkOverlay.Placement.BELOW
        )
        val step3 = CoachMarkOverlay.Step(
            target = btnHelp,
            title = "忘了就问一声",
            body = "想不起来放哪了，直接问。也可以问点别的。",
            shape = CoachMarkOverlay.Shape.CIRCLE,
            align = CoachMarkOverlay.Placement.BELOW,
            autoAdvance = false
        )
        // Only the last step has autoAdvance set to false, so the walkthrough stays on the help
        // button until the user acts.
        val steps = listOf(step0, step1, step2, step3)
        // 引导期间隐藏 fab_tip，结束或跳过后由 refreshFabTip() 恢复。
        fabTip.visibility = View.INVISIBLE
        coachOverlay.start(steps, object : CoachMarkOverlay.Listener {
            // Only the final step records anything: it marks the guide as seen and the style hint
            // as shown, then restores the hidden fab tip.
            override fun onStepFinished(index: Int, isLast: Boolean) {
                if (!isLast) return
                CoachMarkPrefs.markSeen(this@MainActivity)
                CoachMarkPrefs.markStyleHintShown(this@MainActivity)
                refreshFabTip()
            }
            // Skipping records a separate skipped flag instead of seen, and also restores the fab
            // tip.
            override fun onSkipped() {
                CoachMarkPrefs.markSkipped(this@MainActivity)
                Log.d(TAG, "用户跳过了新手引导")
                refreshFabTip()
            }
        }, 1, steps.size + 1)
    }

    // ── State Machine ──

    private fun showIdleState() {
        releaseQueryResultHold()
        idleContainer.visibility = View.VISIBLE
        listeningContainer.visibility = View.GONE
        processingContainer.visibility = View.GONE
        resultContainer.visibility = View.GONE
        if (::recordCard.isInitialized) recordCard.visibility = View.GONE
        recordCardStack?.visibility = View.GONE
        queryCardsOnScreen = false
        resultCard.reset()
        clearHeardText()
        fabTip.setText(R.string.fab_tip_idle)
        if (::voiceFabLayout.isInitialized) voiceFabLayout.startBreatheAnimation()
        notifyHomePhase(HomePhase.IDLE)
    }

    private fun showListeningState() {
        // Any pending reset is cancelled first, so a result's timer can't pull the screen back to
        // idle while the user speaks.
        cancelAutoReset()
        releaseQueryResultHold()
        updateVolumeWave(0f)
        idleContainer.visibility = View.GONE
        listeningContainer.visibility = View.VISIBLE
        processingContainer.visibility = View.GONE
        resultContainer.visibility = View.GONE
        // 清空上轮残留的识别文本。
        voiceInputText.text = ""

        if (!isListenMode) {
            // 非连续聆听模式下进入聆听时清空回显区。
            clearHeardText()
        }
        fabTip.setText(listeningTipRes())
        notifyHomePhase(HomePhase.LISTENING)
    }

    /**
     * Falls back to the IDLE button state when the fab layout isn't bound yet, so a tip can still
     * be chosen.
     */
    private fun listeningTipRes(): Int {
        val state = if (::voiceFabLayout.isInitialized) voiceFabLayout.state else VoiceFabLayout.State.IDLE
        return when (VoiceFabStatePolicy.listeningTip(isListenMode, state)) {
            VoiceFabStatePolicy.ListeningTip.TAP_TO_END -> R.string.fab_tip_listen_mode
            VoiceFabStatePolicy.ListeningTip.ENTRY_AUTO_END -> R.string.fab_tip_entry_listening
            VoiceFabStatePolicy.ListeningTip.RELEASE_TO_END -> R.string.fab_tip_listening
        }
    }

    private fun showProcessingState() {
        cancelAutoReset()
        releaseQueryResultHold()
        if (::voiceFabLayout.isInitialized) {
            voiceFabLayout.setProcessing(true)
            // Seeds the progress arc from the view model's last agent progress; that value may be
            // null when no progress has arrived yet.
            voiceFabLayout.setProcessingProgress(viewModel.agentProgress.value?.arcFraction)
        }
        idleContainer.visibility = View.GONE
        listeningContainer.visibility = View.GONE
        processingContainer.visibility = View.VISIBLE
        resultContainer.visibility = View.GONE
        fabTip.setText(R.string.fab_tip_processing)
        notifyHomePhase(HomePhase.PROCESSING)
    }

    /**
     * Releases any earlier hold and then posts the default reset. Callers that want a result to
     * stay longer must call holdQueryResult or holdConversationResult after this, because those
     * replace or cancel the reset posted here.
     */
    private fun showResultState() {
        updateVolumeWave(0f)
        showResultAction(null)
        idleContainer.visibility = View.GONE
        listeningContainer.visibility = View.GONE
        processingContainer.visibility = View.GONE
        resultContainer.visibility = View.VISIBLE
        // 每条结果从头读起。
        findViewById<ScrollView>(R.id.result_scroll)?.scrollTo(0, 0)
        fabTip.text = ""
        releaseQueryResultHold()

        // 非连续聆听模式下，结果显示后按钮回到空闲态
        if (!isListenMode) {
            voiceFabLayout.resetToIdle()
            voiceFabLayout.setIcon(R.drawable.ic_mic)
        }

        scheduleAutoReset()
        notifyHomePhase(HomePhase.RESULT)
    }

    /** 通知渲染器本次录音结果及新增（未合并）的物品数。 */
    private fun notifyRecordShown(state: MainViewModel.RecordUndoState) {
        if (!::homeRenderer.isInitialized) return
        // Counts each id once and skips ids that were merged into existing items. For example, ids
        // [a, b, b, c] with c merged gives a, b, c, minus c, which is 2.
        val added = state.ids.distinct().count { it !in state.merged }
        homeRenderer.onRecordShown(state.location, added, state)
    }

    /** 通知渲染器阶段切换。 */
    private fun notifyHomePhase(phase: HomePhase) {
        if (::homeRenderer.isInitialized) homeRenderer.onPhase(phase)
    }

    /**
     * Removing first keeps at most one reset pending, so each call restarts the full 10-second
     * countdown.
     */
    private fun scheduleAutoReset() {
        autoResetHandler.removeCallbacks(autoResetRunnable)
        autoResetHandler.postDelayed(autoResetRunnable, AUTO_RESET_DELAY_MS)
    }

    /**
     * 保持查询结果：按恢复的截止时间（若有）或策略延时安排自动复位，并显示收起按钮。
     */
    private fun holdQueryResult() {
        // Uses elapsedRealtime so deadlines ignore wall-clock changes.
        val now = SystemClock.elapsedRealtime()
        val restoredDeadline = restoredQueryResultDeadline
        restoredQueryResultDeadline = null
        autoResetHandler.removeCallbacks(autoResetRunnable)
        if (restoredDeadline == null) {
            autoResetHandler.postDelayed(autoResetRunnable, ResultAutoResetPolicy.delayMs(true))
            queryResultDeadline = now + ResultAutoResetPolicy.delayMs(true)
        } else {
            // If the restored deadline is 5000 and now is 3000, the reset is posted 2000 ms out.
            // If the deadline has already passed, the value clamps to 0 and the reset fires on the
            // next loop.
            val remaining = (restoredDeadline - now).coerceAtLeast(0)
            autoResetHandler.postDelayed(autoResetRunnable, remaining)
            // Keeps the original absolute deadline rather than now plus remaining, so the card's
            // total lifetime doesn't grow.
            queryResultDeadline = restoredDeadline
        }
        queryResultHeld = true
        btnResultDismiss.visibility = View.VISIBLE
        updateQueryResultHoldPause()
    }

    /**
     * Posts no new reset, so a held conversation result stays until it is dismissed or another
     * state begins.
     */
    private fun holdConversationResult() {
        val restored = restoredConversationResultHeld
        restoredConversationResultHeld = null
        // A restored false means the previous instance had no conversation hold, so the default
        // reset from showResultState is left in place; null or true holds.
        if (restored == false) return
        cancelAutoReset()
        conversationResultHeld = true
        conversationResultShownAt = SystemClock.elapsedRealtime()
        btnResultDismiss.visibility = View.VISIBLE
    }

    /** 解除查询/对话结果的停留；需要时取消查询卡回放并作废挂起的忙库结果。 */
    private fun releaseQueryResultHold() {
        // The conversation hold is always dropped; query-card replay handling depends on the
        // policy decision below.
        conversationResultHeld = false
        val keepQueryCard = ResultAutoResetPolicy.keepQueryCardOnNewRound(
            queryResultHoldPaused,
            queryCardReplayPending
        )
        // When the policy keeps the query card for a new round, the pending replay is cancelled
        // and every busy result parked during the pause is drained and discarded. The count is
        // logged only if something was dropped.
        if (keepQueryCard) {
            cancelQueryCardReplay()
            val discarded = LateResultPolicy.discardAll(queryCardBusyResults.drain())
            if (discarded > 0) {
                Log.d(
                    TAG,
                    "作废 $discarded 条查询卡暂停期挂起的结果：停留被其他路径收起"
                )
            }
        }
        queryResultHeld = false
        // Resets the deadline to 0, matching the no-hold meaning, and clears the pause flag so the
        // next hold starts unpaused.
        queryResultDeadline = 0
        queryResultHoldPaused = false
        // The guard lets this run even when the dismiss button hasn't been bound.
        if (::btnResultDismiss.isInitialized) btnResultDismiss.visibility = View.GONE
    }
}
