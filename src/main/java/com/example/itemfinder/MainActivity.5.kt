/*
 * Decides when a recognition result is drawn, held or dropped, and when the result view times back
 * to listening or idle. Every render goes through renderOrDefer, which either draws it at once or
 * parks it in one of two DeferredResults queues: one for results that arrive while a query-card
 * sheet or write is busy, one for late results during a listening round. A single main-looper
 * Handler carries both the auto-reset countdown and the delayed replay of the query-card queue.
 * updateQueryResultHoldPause stops the countdown while a sheet is open or queryCardWriting is
 * true. It restarts the countdown afterwards, which also schedules that replay.
 */
package com.example.itemfinder

import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.example.itemfinder.service.DeferredRender
import com.example.itemfinder.service.DeferredResults
import com.example.itemfinder.service.LateResultPolicy
import com.example.itemfinder.service.ResultAutoResetPolicy
import com.example.itemfinder.ui.home.HomeStyleRenderer
import com.example.itemfinder.ui.sheet.ItemEditSheetFragment
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.viewmodel.MainViewModel

class MainActivity : BaseActivity(), ItemEditSheetFragment.GroupOptionsProvider {

    private val TAG = "MainActivity"

    private lateinit var viewModel: MainViewModel
    private lateinit var homeRenderer: HomeStyleRenderer
    private lateinit var listeningContainer: LinearLayout

    private var isListenMode: Boolean = false
    private var isListening: Boolean = false
    /**
     * Holds late results until the current listening round ends; emptied by replayDeferredResults
     * or discardDeferredResults.
     */
    private val deferredResults = DeferredResults<DeferredRender>()
    /**
     * Bound to the main looper, so both runnables posted on it run on the UI thread.
     */
    private val autoResetHandler = Handler(Looper.getMainLooper())
    private val autoResetRunnable = Runnable { onAutoReset() }

    // 查询卡面板开着时到达的识别结果先挂起，等面板关掉后再一次性放出。
    private val queryCardBusyResults = DeferredResults<DeferredRender>()
    /**
     * Set by scheduleQueryCardReplay and cleared when the replay runs or is cancelled;
     * renderOrDefer passes it to keepQueryCardOnNewRound.
     */
    private var queryCardReplayPending: Boolean = false
    private val queryCardReplayRunnable = Runnable { replayQueryCardBusyResults() }
    // 查询结果保持状态：
    private var queryResultHeld: Boolean = false      // 查询结果正在保持显示
    private var queryResultDeadline: Long = 0L        // 倒计时到期的绝对时刻（SystemClock ms）
    private var queryResultHoldPaused: Boolean = false // 当前是否暂停了倒计时
    private var volumeWaveBars: List<View> = emptyList()
    private lateinit var volumeWaveBaseHeights: List<Int>
    private lateinit var volumeWave: LinearLayout

    // 查询卡面板（确认面板 / 定位选择）开着时不刷新结果、不复位，新结果暂缓，关掉面板后一次性放出。
    private fun isQueryCardSheet(f: Fragment): Boolean =
        f.tag == "ItemEditSheet" || f.tag == "LocationPicker"

    /**
     * A sheet already being removed counts as closed, so a dismiss in progress ends the pause.
     */
    private fun isQueryCardSheetOpen(): Boolean =
        supportFragmentManager.fragments.any { isQueryCardSheet(it) && !it.isRemoving }

    /**
     * 查询卡面板开着或写操作进行中时，停倒计时；恢复后重新开始倒计时，并安排补放挂起的结果。
     * 只停倒计时，不清结果。
     */
    private fun updateQueryResultHoldPause() {
        // Skipped during rotation or finishing, so teardown neither stops nor restarts timers.
        if (isChangingConfigurations || isFinishing) return
        // The isInitialized check keeps an early call from throwing on viewModel; a null write
        // flag counts as not writing.
        if (ResultAutoResetPolicy.pauseQueryResultHold(
                queryResultHeld,
                isQueryCardSheetOpen(),
                ::viewModel.isInitialized && viewModel.queryCardWriting.value == true
            )
        ) {
            cancelAutoReset()
            queryResultHoldPaused = true
            // A waiting replay is dropped as well; it is scheduled again only when the pause ends.
            cancelQueryCardReplay()
        } else if (queryResultHoldPaused) {
            queryResultHoldPaused = false
            // 查询卡关完：重新开始倒计时；有挂起的新结果则安排补放。
            val delay = ResultAutoResetPolicy.delayAfterQueryCardBusy()
            // Removing first leaves exactly one countdown queued, even if an earlier one was still
            // posted.
            autoResetHandler.removeCallbacks(autoResetRunnable)
            autoResetHandler.postDelayed(autoResetRunnable, delay)
            // The deadline mirrors the posted delay: elapsedRealtime 10000 plus a delay of 5000
            // gives 15000.
            queryResultDeadline = SystemClock.elapsedRealtime() + delay
            if (!queryCardBusyResults.isEmpty()) scheduleQueryCardReplay()
        }
    }

    private fun scheduleQueryCardReplay() {
        queryCardReplayPending = true
        autoResetHandler.removeCallbacks(queryCardReplayRunnable)
        // Calling again restarts the 3 s wait instead of queueing a second replay.
        autoResetHandler.postDelayed(queryCardReplayRunnable, 3000L)
    }

    private fun replayQueryCardBusyResults(): Boolean {
        // Clearing the runnable and flag first means an early call from dismissResultNow leaves no
        // second replay behind; drain empties the queue before the renders run.
        cancelQueryCardReplay()
        return LateResultPolicy.replayAll(queryCardBusyResults.drain().map { it.render })
    }

    private fun cancelQueryCardReplay() {
        autoResetHandler.removeCallbacks(queryCardReplayRunnable)
        queryCardReplayPending = false
    }

    private fun dismissResultNow() {
        // When a replay was waiting and replayAll returns true, the replayed result stands in for
        // the dismissal; otherwise the view resets at once.
        if (queryCardReplayPending && replayQueryCardBusyResults()) return
        cancelAutoReset()
        onAutoReset()
    }

    /** 倒计时到期：按模式回到聆听或待机状态（正在改识别文字时不复位）。 */
    private fun onAutoReset() {
        // Returning leaves no countdown posted, so the result stays until something else resets
        // it.
        if (isEditingHeardText()) {
            Log.d(TAG, "T-262 改识别文字中，到点不复位")
            return
        }
        val target = ResultAutoResetPolicy.targetAfterTimeout(isListenMode)
        when (target) {
            ResultAutoResetPolicy.Target.LISTENING -> showListeningState()
            ResultAutoResetPolicy.Target.IDLE -> showIdleState()
        }
    }

    private fun cancelAutoReset() {
        autoResetHandler.removeCallbacks(autoResetRunnable)
    }

    /**
     * 渲染一条结果，或按策略先挂起：
     * - 查询卡面板开着 / 写在途 / 等补放，或正在重建查询卡 → 挂到查询卡补放队列；
     * - 聆听中到达上一句结果 → 挂到本轮结束；
     * - 否则直接渲染。
     *
     * [onDiscard]：挂起的这条结果被作废时的清理。
     */
    private fun renderOrDefer(onDiscard: (() -> Unit)? = null, render: () -> Boolean) {
        // Query-card deferral is checked before the listening-round deferral, so each result goes
        // to at most one queue or is drawn now.
        if (ResultAutoResetPolicy.keepQueryCardOnNewRound(queryResultHoldPaused, queryCardReplayPending)) {
            Log.d(TAG, "查询卡面板开着 / 写在途 / 等补放时到达新结果，挂起到补放")
            queryCardBusyResults.add(DeferredRender(render, onDiscard))
        } else if (getRestoringHeldQueryCard()) {
            Log.d(TAG, "重建回放查询卡之前到达新结果，挂起到暂停结束")
            queryCardBusyResults.add(DeferredRender(render, onDiscard))
        } else if (LateResultPolicy.shouldDefer(isListening, isListenMode, listeningContainer.visibility == View.VISIBLE)) {
            Log.d(TAG, "聆听中到达上一句结果，挂起到本轮结束")
            deferredResults.add(DeferredRender(render, onDiscard))
        } else {
            // The Boolean returned by render is ignored on the direct path.
            render()
        }
    }

    /** 放出本轮挂起的结果。 */
    private fun replayDeferredResults(): Boolean = LateResultPolicy.replayAll(deferredResults.drain().map { it.render })

    /**
     * 本轮没有结果送达时，按聆听界面是否还在决定：
     * - 还在 → 放出挂起的结果，按策略决定是否回待机；
     * - 已被其他路径收起 → 作废挂起的结果。
     */
    private fun onRoundEndedWithoutDelivery() {
        when (LateResultPolicy.onRoundEndedEmpty(listeningContainer.visibility == View.VISIBLE)) {
            LateResultPolicy.RoundEnd.REPLAY -> {
                // The replay runs first, and the container's visibility is read after it, so both
                // the replay outcome and the state it leaves decide the idle switch.
                if (LateResultPolicy.shouldShowIdleAfterReplay(replayDeferredResults(), listeningContainer.visibility == View.VISIBLE)) {
                    showIdleState()
                }
            }
            LateResultPolicy.RoundEnd.DISCARD -> discardDeferredResults("聆听界面已被其他路径收起")
        }
    }

    /** 作废所有挂起的上一句结果，并记录原因。 */
    private fun discardDeferredResults(reason: String) {
        // The count is logged only when above zero, so an empty queue logs nothing.
        val n = LateResultPolicy.discardAll(deferredResults.drain())
        if (n > 0) Log.d(TAG, "作废 $n 条挂起的上一句结果：$reason")
    }

    /** 按基础高度生成声纹条。 */
    private fun setupVolumeWave() {
        // volumeWaveBaseHeights must already be assigned when volumeWave is, or the loop throws.
        if (!::volumeWave.isInitialized) return
        volumeWave.removeAllViews()
        val d = resources.displayMetrics.density
        val bars = mutableListOf<View>()
        for (h in volumeWaveBaseHeights) {
            val bar = View(this)
            // Each bar is 3 dp wide (at least 1 px) and its base height tall; at density 2.0 a
            // base of 10 gives 6 px by 20 px.
            val lp = LinearLayout.LayoutParams((3 * d).toInt().coerceAtLeast(1), (h * d).toInt()).apply {
                marginStart = (3 * d).toInt()
            }
            bar.layoutParams = lp
            bar.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 2f * d
                setColor(ContextCompat.getColor(bar.context, R.color.recording_active))
                alpha = 191 // 约 75% 不透明
            }
            volumeWave.addView(bar)
            bars.add(bar)
        }
        // Assigned only after every bar is added, so bars and base heights keep matching indexes.
        volumeWaveBars = bars
    }

    /** 声纹条（可见时）高度随音量整体缩放。 */
    private fun updateVolumeWave(amplitude: Float) {
        // Clamped once so the renderer and the bars see the same 0..1 value.
        val a = amplitude.coerceIn(0f, 1f)
        if (::homeRenderer.isInitialized) homeRenderer.onVolume(a)
        if (volumeWaveBars.isEmpty() || volumeWave.visibility != View.VISIBLE) return
        // Amplitude 0 gives 0.6, 0.5 gives 1.05 and 1 gives 1.5.
        val scale = 0.6f + a * 0.9f // 0.6~1.5
        runOnUiThread {
            volumeWaveBars.forEachIndexed { i, bar ->
                val base = volumeWaveBaseHeights[i]
                val lp = bar.layoutParams as LinearLayout.LayoutParams
                // Base 10 at density 2.0 and scale 1.05 gives 21 px; layoutParams is reassigned
                // only on change, which avoids a layout request per volume update.
                val newH = (base * resources.displayMetrics.density * scale).toInt()
                if (lp.height != newH) {
                    lp.height = newH
                    bar.layoutParams = lp
                }
            }
        }
    }

}
