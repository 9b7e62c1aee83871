/*
 * Drives a voice search home screen by showing one of the listening, processing or result panels,
 * and refreshFabTip reads which panel is visible to choose the status hint. An intent carrying the
 * start-listening extra begins a session after the microphone check; the extra is removed so a
 * re-delivered intent does not start it again. First-run guidance waits until the dock has been
 * laid out, then shows either a home style picker or the coach steps. Returning users get a
 * one-time snackbar that links to settings. When the dock tip row exists, a touch delegate on the
 * content card widens the dismiss button's hit area.
 */
package com.example.itemfinder

import android.content.Intent
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.example.itemfinder.permission.PermissionManager
import com.example.itemfinder.service.ResultHeading
import com.example.itemfinder.service.SenseVoiceRecognitionManager
import com.example.itemfinder.service.VoiceEntrySourceSlot
import com.example.itemfinder.ui.home.HomeStyle
import com.example.itemfinder.ui.home.HomeStyleIntro
import com.example.itemfinder.ui.home.HomeStylePicker
import com.example.itemfinder.ui.home.HomeStylePrefs
import com.example.itemfinder.ui.home.HomeStyleRenderer
import com.example.itemfinder.ui.sheet.ItemEditSheetFragment
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.widget.CoachMarkOverlay
import com.example.itemfinder.ui.widget.CoachMarkPrefs
import com.example.itemfinder.ui.widget.LandscapeDockFit
import com.example.itemfinder.ui.widget.VisibleOnlyTouchDelegate
import com.example.itemfinder.ui.widget.VoiceFabLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar
import kotlin.math.ceil

class MainActivity : BaseActivity(), ItemEditSheetFragment.GroupOptionsProvider {

    private val TAG = "MainActivity"
    private lateinit var processingContainer: LinearLayout
    private lateinit var resultContainer: LinearLayout
    private lateinit var btnResultDismiss: MaterialButton
    private lateinit var contentCard: MaterialCardView
    private lateinit var listeningContainer: LinearLayout
    private lateinit var voiceFabLayout: VoiceFabLayout
    private lateinit var fabTip: TextView
    private lateinit var voiceResultText: TextView
    private lateinit var speechVoiceRecognitionManager: SenseVoiceRecognitionManager
    private lateinit var permissionManager: PermissionManager
    private lateinit var homeStyle: HomeStyle
    private lateinit var coachOverlay: CoachMarkOverlay
    private var isListening = false
    /**
     * When true, maybeShowHomeStyleHint returns at once, so a recreated activity never shows the
     * upgrade snackbar.
     */
    private var recreatedFromSavedState = false

    private var stylePickerDialog: AlertDialog? = null

    private lateinit var homeRenderer: HomeStyleRenderer

    /**
     * Bound to the main looper, so the delayed tip restore changes fabTip on the UI thread.
     */
    private val fabTipHandler = Handler(Looper.getMainLooper())

    // 到时后按当前状态恢复状态提示
    private val restoreFabTipRunnable = Runnable { refreshFabTip() }

    /**
     * Returns at once on layouts without home_dock_tip_row. Otherwise every global layout of
     * home_dock recomputes the dismiss button's touch area, as long as the button is visible and
     * has been measured.
     */
    private fun setupLandscapeDismissTouch() {
        val row = findViewById<View>(R.id.home_dock_tip_row) ?: return
        val card = contentCard
        // 44dp in pixels; for example, a density of 2.75 gives 121f.
        val factor = 44f * resources.displayMetrics.density
        // These arrays and lastBounds are allocated once and reused by every layout pass.
        val mainLoc = IntArray(2)
        val fabLoc = IntArray(2)
        val lastBounds = Rect()
        findViewById<View>(R.id.home_dock).viewTreeObserver.addOnGlobalLayoutListener {
            val dock = btnResultDismiss
            if (dock.visibility == View.VISIBLE && dock.width != 0) {
                card.getLocationInWindow(mainLoc)
                dock.getLocationInWindow(fabLoc)
                // Both positions are window coordinates, so subtracting the card's position gives
                // offsets local to the card, which is where its touch delegate bounds apply.
                val dockLeft = (fabLoc[0] - mainLoc[0]).toFloat()
                val dockTop = (fabLoc[1] - mainLoc[1]).toFloat()
                // fabLoc is reused for the voice fab only after the dock offsets have been read
                // from it.
                voiceFabLayout.getLocationInWindow(fabLoc)
                val fabTop = (fabLoc[1] - mainLoc[1]).toFloat()
                val vertical = LandscapeDockFit.touchSpan(
                    dockTop,
                    dockTop + dock.height * row.scaleY,
                    factor,
                    0f,
                    fabTop
                )
                val horizontal = LandscapeDockFit.touchSpan(
                    dockLeft,
                    dockLeft + dock.width * row.scaleX,
                    factor,
                    0f,
                    card.width.toFloat()
                )
                // Start edges are truncated and end edges are rounded up, so 120.2 becomes 121 and
                // the rect never shrinks at its far side.
                val bounds = Rect(
                    horizontal.first.toInt(),
                    vertical.first.toInt(),
                    ceil(horizontal.second).toInt(),
                    ceil(vertical.second).toInt()
                )
                // A new delegate is installed only when the bounds have changed or the card has
                // none, which avoids allocating one on every layout.
                if (bounds != lastBounds || card.touchDelegate == null) {
                    lastBounds.set(bounds)
                    // A fresh Rect is passed so the delegate never shares lastBounds, which later
                    // passes overwrite.
                    card.touchDelegate = VisibleOnlyTouchDelegate(Rect(bounds), dock)
                }
            }
        }
    }

    /**
     * True while the fab or dock still awaits layout. It is always false without the tip row, so
     * the coach mark never waits there.
     */
    private fun landscapeDockFitPending(): Boolean {
        if (findViewById<View>(R.id.home_dock_tip_row) == null) return false
        return voiceFabLayout.isLayoutRequested ||
            findViewById<View>(R.id.home_dock).isLayoutRequested
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // After setIntent, `intent` returns this one, and both maybeShowCoachMark and
        // maybeShowHomeStyleHint check it.
        setIntent(intent)
        handleVoiceEntryIntent(intent)
    }

    private val voiceEntrySource = VoiceEntrySourceSlot()

    /**
     * The source is recorded before the extras are removed, so this same Intent object cannot
     * trigger listening twice. The start is posted to run after the current message.
     */
    private fun handleVoiceEntryIntent(intent: Intent?) {
        if (intent == null || !intent.getBooleanExtra("com.example.itemfinder.extra.START_LISTENING", false)) return
        voiceEntrySource.mark(intent.getStringExtra("com.example.itemfinder.extra.VOICE_SOURCE"))
        intent.removeExtra("com.example.itemfinder.extra.START_LISTENING")
        intent.removeExtra("com.example.itemfinder.extra.VOICE_SOURCE")
        window.decorView.post { startVoiceFromEntry() }
    }

    /**
     * Without microphone permission, a toast is shown and permission is requested, and nothing
     * else happens. If starting throws, the listening flag, sentence-end delivery and fab state
     * are rolled back and an error result is shown.
     */
    private fun startVoiceFromEntry() {
        clearHeardText()
        if (!permissionManager.hasMicrophonePermission()) {
            Toast.makeText(this, R.string.permission_required, Toast.LENGTH_SHORT).show()
            permissionManager.requestMicrophonePermission()
            return
        }
        if (rejectVoiceStartIfUnavailable()) return
        try {
            isListening = true
            voiceFabLayout.enterEntryListening()
            showListeningState()
            speechVoiceRecognitionManager.setDeliverOnSentenceEnd(true)
            speechVoiceRecognitionManager.startListening()
        } catch (e: Exception) {
            Log.e(TAG, "常驻入口启动语音识别失败: ${e.message}")
            isListening = false
            speechVoiceRecognitionManager.setDeliverOnSentenceEnd(false)
            voiceFabLayout.resetToIdle()
            showResultState()
            applyResultHeading(ResultHeading.ERROR)
            voiceResultText.text = getString(R.string.error_voice_start_failed)
        }
    }

    /**
     * Pre-draw returns true so drawing is never cancelled. The listener stays registered until
     * layout is no longer pending, then removes itself, so showCoachMark runs once.
     */
    private fun maybeShowCoachMark() {
        if (CoachMarkPrefs.hasSeen(this)) return
        // 由入口意图启动时不弹引导
        if (intent?.getBooleanExtra("com.example.itemfinder.extra.START_LISTENING", false) == true) return
        // 等横屏底栏布局完成后再显示引导
        coachOverlay.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    if (landscapeDockFitPending()) return true
                    coachOverlay.viewTreeObserver.removeOnPreDrawListener(this)
                    showCoachMark()
                    return true
                }
            }
        )
    }

    /**
     * 临时把状态提示换成 [text]，[durationMs] 后自动换回当前态的文案。
     */
    private fun showFabTipTemporarily(text: String, durationMs: Long) {
        // The pending restore is dropped first so repeated calls restart the timer; with 3000ms,
        // calls one second apart revert three seconds after the second call.
        fabTipHandler.removeCallbacks(restoreFabTipRunnable)
        fabTip.text = text
        fabTip.visibility = View.VISIBLE
        fabTipHandler.postDelayed(restoreFabTipRunnable, durationMs)
    }

    /**
     * This guard covers calls made before fabTip is bound. Priority runs processing, then result,
     * then listening, then idle; the result state leaves the tip blank but visible.
     */
    private fun refreshFabTip() {
        if (!::fabTip.isInitialized) return
        val tipRes = when {
            processingContainer.visibility == View.VISIBLE -> R.string.fab_tip_processing
            resultContainer.visibility == View.VISIBLE -> {
                fabTip.text = ""
                fabTip.visibility = View.VISIBLE
                return
            }
            listeningContainer.visibility == View.VISIBLE -> listeningTipRes()
            else -> R.string.fab_tip_idle
        }
        fabTip.setText(tipRes)
        fabTip.visibility = View.VISIBLE
    }

    /**
     * HomeStyleIntro decides, from whether a style was already picked, between the picker and the
     * coach steps.
     */
    private fun showCoachMark() {
        if (HomeStyleIntro.shouldPick(CoachMarkPrefs.hasPickedStyle(this))) {
            showHomeStylePicker()
        } else {
            showCoachSteps()
        }
    }

    /**
     * The tip is made INVISIBLE while the dialog is open. Choosing a style marks it picked and
     * recreates the activity if HomeStylePrefs.set returns true; skipping marks the guide skipped
     * and restores the tip.
     */
    private fun showHomeStylePicker() {
        fabTip.visibility = View.INVISIBLE
        stylePickerDialog = HomeStylePicker.show(
            this,
            homeStyle,
            1,
            5,
            { style ->
                stylePickerDialog = null
                CoachMarkPrefs.markStylePicked(this)
                if (HomeStylePrefs.set(this, style)) {
                    recreate()                 // 立即按新风格重建
                } else {
                    showCoachSteps()           // 未切换，回退原引导
                }
            },
            {
                stylePickerDialog = null
                CoachMarkPrefs.markSkipped(this)
                Log.d(TAG, "用户跳过了新手引导（选风格）")
                refreshFabTip()
            }
        )
    }

    /**
     * 老用户（已看过引导，但从未显式选过风格）：
     * 弹一次"风格已升级，去设置"提示（Snackbar + Action）。
     */
    private fun maybeShowHomeStyleHint() {
        // The four preference flags are handed to HomeStyleIntro, which decides whether the hint
        // applies.
        if (recreatedFromSavedState) return
        // 从常驻入口启动时跳过升级提示
        if (intent?.getBooleanExtra("com.example.itemfinder.extra.START_LISTENING", false) == true) return
        if (!HomeStyleIntro.shouldShowUpgradeHint(
                CoachMarkPrefs.hasSeen(this),
                CoachMarkPrefs.hasShownStyleHint(this),
                CoachMarkPrefs.hasPickedStyle(this),
                HomeStylePrefs.hasChosen(this)
            )
        ) return

        // post 到布局后再弹
        voiceFabLayout.post {
            // The posted block may run after the activity has finished, so the block bails out in
            // that case.
            if (isFinishing || isDestroyed) return@post
            // Marked before showing, so the hint appears at most once even if the snackbar is
            // never seen to the end.
            CoachMarkPrefs.markStyleHintShown(this)
            // The snackbar shows for 6000 ms above the undo anchor. Its action opens
            // SettingsActivity, and it is styled only if homeRenderer has been initialised.
            Snackbar.make(
                findViewById<View>(android.R.id.content),
                R.string.home_style_upgrade_hint,
                6000
            ).setAnchorView(undoSnackbarAnchor()).setAction(R.string.home_style_upgrade_action) {
                startActivity(Intent(this, SettingsActivity::class.java))
            }.also { snackbar ->
                if (::homeRenderer.isInitialized) homeRenderer.styleUndoBar(snackbar)
            }.show()
        }
    }

}
