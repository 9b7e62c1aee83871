/*
 * A FrameLayout that turns touches on its floating action button into a three-state recording
 * interaction, and drives the matching icon, tint, scale and ring animations. Touch events flow
 * through handleFabTouch. It consults VoiceFabStatePolicy, moves state between IDLE, PRESSING and
 * LISTEN_MODE, and reports each transition through Callback. One pool of three ring views serves
 * both the idle breathing and the recording pulse; startRings always clears it through
 * stopPulseAnimation before restarting. An installed Look takes over icons and backgrounds, and
 * the built-in tint, rings and processing arc are then skipped. The isProcessing flag lays a busy
 * appearance over any state and, when cleared, decides which appearance to restore.
 */
package com.example.itemfinder.ui.widget

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

import com.example.itemfinder.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * 语音主按钮套件：把"录音 / 呼吸 / 处理提示 / 录音态图标"这套交互收进一个可复用控件；
 * 状态判定住在 [VoiceFabStatePolicy]。
 *
 * 外观由可选的 [Look] 注入（无 Look 时走内置着色与环形动画）。
 * 呼吸环为 accent 色、脉冲环为录音红——共用同一套环形池与缩放曲线，换的只是色相、幅度与节奏。
 *
 * 状态机：
 * - [State.IDLE]：呼吸光效，等待按下。
 * - [State.PRESSING]：按住中；按下 < 300ms 抬手视为 tap（进免提），否则视为 press-to-talk（抬手即结束）。
 * - [State.LISTEN_MODE]：录音中（脉冲环），再次按下即结束。
 *
 * AI 忙碌（[setProcessing]）：脉冲停掉、换处理图标；无 Look 时在 FAB 外圈画处理进度弧。
 */
class VoiceFabLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Once installLook sets it, it is never cleared. Every appearance method tests it to choose
     * between Look callbacks and built-in tinting.
     */
    private var look: Look? = null
    /** 无 Look 时处理中显示的自建进度弧（懒建）。 */
    private var processingArc: ProcessingArcView? = null

    /**
     * PRESSING lasts only while the finger that went down in IDLE stays down. LISTEN_MODE outlives
     * the lift and ends at the next down.
     */
    enum class State { IDLE, PRESSING, LISTEN_MODE }

    /** 框架给 Look 的语义化外观。 */
    enum class Appearance { IDLE, LISTENING, PROCESSING }

    /** 把 FAB 外观交给宿主定制的接口：换皮 = 写一个 Look。 */
    interface Look {
        /** 装入时调用一次，拿到容器与 FAB，可在此调整 FAB 自身的尺寸/摆放。 */
        fun onInstall(layout: VoiceFabLayout, fab: FloatingActionButton)

        /** 按下时的缩放目标。 */
        val pressedScale: Float get() = 0.85f

        /** 外观变更回调（装入时与每次外观切换各调一次）：换底色等在此完成。 */
        fun onAppearance(appearance: Appearance)

        /** 原始图标 id → 主题图标 id 的映射。默认原样。 */
        fun iconFor(@DrawableRes res: Int): Int = res
    }

    /**
     * Every call goes through a safe call. With no callback the widget still animates but reports
     * nothing.
     */
    var callback: Callback? = null
    /** 宿主替换 FAB 图标的图标映射（可选）；与 [Look] 互斥，装了 Look 时图标走 [Look.iconFor]。 */
    var iconMap: ((Int) -> Int)? = null
        set(value) {
            // 图标翻译只准有一条路：不允许 iconMap 与 Look 共存。
            check(look == null) {
                "装了 Look 就不能再设 iconMap（图标归 Look.iconFor）"
            }
            field = value
            // 图标映射变更时重刷当前图标。
            setIcon(iconRes)
        }
    /** 最近一次设置的原始图标 id（映射前）。 */
    private var iconRes: Int = R.drawable.ic_mic

    /** 装外观：只能装一次，且不能与 [iconMap] 共存。装入后按当前状态立即刷新图标与外观。 */
    fun installLook(look: Look) {
        // Together with the iconMap setter, whichever of the two is set first wins, and the other
        // throws IllegalStateException.
        check(this.look == null) { "VoiceFabLayout 的外观只能装一次" }
        // 图标翻译只准有一条路：装了 iconMap 就不能再装 Look。
        check(iconMap == null) { "装了 iconMap 就不能再装 Look（Look.iconFor 认的是原始图标 id）" }
        this.look = look
        // Built-in rings and the arc are stopped here because startRings and setProcessing skip
        // built-in drawing once look is set. Anything already running would otherwise stay beside
        // the Look's own drawing.
        stopPulseAnimation()
        processingArc?.stop()
        look.onInstall(this, fab)
        // The icon follows the derived appearance, not iconRes. For example, installing during
        // processing shows ic_sparkle even if ic_stop was set last. PRESSING and LISTEN_MODE both
        // map to LISTENING.
        val appearance = currentAppearance()
        setIcon(when (appearance) {
            Appearance.IDLE -> R.drawable.ic_mic
            Appearance.LISTENING -> R.drawable.ic_stop
            Appearance.PROCESSING -> R.drawable.ic_sparkle
        })
        look.onAppearance(appearance)
    }
    /** 设置 FAB 图标（原始资源 id），经 iconMap 或 Look.iconFor 映射后再交给 FAB。 */
    fun setIcon(@DrawableRes icon: Int) {
        // The raw id is kept before mapping so the iconMap setter can re-apply it.
        iconRes = icon
        // The two checks keep iconMap and look from both being set, so only one translation
        // applies: the iconMap result, or look.iconFor of the untouched id.
        val mapped = iconMap?.invoke(icon) ?: icon
        fab.setImageResource(look?.iconFor(mapped) ?: mapped)
    }

    /** 当前展示外观。 */
    private fun currentAppearance(): Appearance = when {
        // Processing outranks the state, so a busy LISTEN_MODE widget reports PROCESSING.
        isProcessing -> Appearance.PROCESSING
        state == State.IDLE -> Appearance.IDLE
        else -> Appearance.LISTENING
    }

    /**
     * Outside code can read the state but cannot write it. Only touch handling and the public
     * entry methods move it.
     */
    var state: State = State.IDLE
        private set

    /** AI 处理中：禁点击并显示处理态（详见 [setProcessing]）。 */
    private var isProcessing: Boolean = false

    /** 处理进度（null 表示不定进度）；仅在处理中且无 Look 时交给自建弧。 */
    fun setProcessingProgress(fraction: Float?) {
        // Calls made before setProcessing(true), or with a Look installed, are dropped and not
        // stored for later.
        if (isProcessing && look == null) processingArc?.setProgress(fraction)
    }

    /**
     * These are bound in onFinishInflate. Any use before then, such as setting iconMap, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fab: FloatingActionButton
    private lateinit var slideTrack: View
    private lateinit var slideHint: LinearLayout
    private lateinit var slideText: TextView
    // 三层环，错峰启动形成明暗递进。
    private lateinit var pulseRings: List<View>

    /**
     * Marks a down that started PRESSING. An UP without it returns false and leaves state alone.
     * This covers the down that ended LISTEN_MODE and a down rejected while processing.
     */
    private var isTrackingTouch = false
    private var touchDownAt = 0L
    private var touchStartX = 0f
    private var touchStartY = 0f

    /**
     * Holds every running ring set, whichever effect started it, so stopPulseAnimation can cancel
     * them all at once.
     */
    private val pulseAnimators = mutableListOf<AnimatorSet>()

    override fun onFinishInflate() {
        super.onFinishInflate()
        // List order matters: the index sets each ring's start delay, and rings at or past
        // activeCount are hidden.
        pulseRings = listOf(
            findViewById(R.id.fab_pulse_ring),
            findViewById(R.id.fab_pulse_ring_2),
            findViewById(R.id.fab_pulse_ring_3),
        )
        fab = findViewById(R.id.btn_voice)
        slideTrack = findViewById(R.id.slide_track)
        slideHint = findViewById(R.id.slide_hint)
        slideText = findViewById(R.id.slide_text)

        // 上滑提示初始隐藏。
        slideTrack.alpha = 0f
        // INVISIBLE keeps the hint views' layout space while they are not drawn.
        slideTrack.visibility = INVISIBLE
        slideHint.alpha = 0f
        slideHint.visibility = INVISIBLE

        // Returning true for DOWN is what makes the framework deliver the later UP or CANCEL to
        // this listener.
        fab.setOnTouchListener { _, event -> handleFabTouch(event) }
    }

    /**
     * Only DOWN, UP and CANCEL are handled. MOVE and other actions fall through to false.
     */
    private fun handleFabTouch(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // LISTEN_MODE 时按下即结束录音。
                if (state == State.LISTEN_MODE) {
                    // This down does not set isTrackingTouch, so its matching UP is ignored rather
                    // than read as a new tap.
                    exitListenMode()
                    return true
                }
                // AI 忙碌时拒绝进入 PRESSING（禁止录音启动）。
                if (!VoiceFabStatePolicy.canStartPress(isProcessing)) {
                    rejectPressWhileProcessing()
                    return true
                }
                touchStartX = event.rawX
                touchStartY = event.rawY
                // uptimeMillis is monotonic and ignores wall-clock changes, so the press duration
                // measured at UP stays valid.
                touchDownAt = SystemClock.uptimeMillis()
                isTrackingTouch = true
                enterPressingState()
                return true
            }
            // CANCEL is handled like UP, so a short cancelled press also enters LISTEN_MODE.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!isTrackingTouch) return false
                isTrackingTouch = false
                // Example: down at 1000 ms and up at 1250 gives 250 < 300, so the press enters
                // LISTEN_MODE. Up at 1400 gives 400, which ends as a hold with onPressRelease and
                // IDLE.
                val duration = SystemClock.uptimeMillis() - touchDownAt

                // If resetToIdle or enterEntryListening changed the state while the finger was
                // down, this UP only clears tracking.
                if (state == State.PRESSING) {
                    if (duration < TAP_THRESHOLD_MS) {
                        // Tap：进 LISTEN_MODE，松手保持录音（再次按下才退出）。
                        enterListenMode()
                    } else {
                        // Hold：视为 press-and-talk，松开即结束。
                        if (!isProcessing) resetFabAppearance()
                        // onPressRelease runs before state becomes IDLE, so a callback reading
                        // state still sees PRESSING.
                        callback?.onPressRelease()
                        state = State.IDLE
                    }
                }
                // LISTEN_MODE 不在此处理——等待后续按下触发 exit。
                return true
            }
        }
        // With false, the FAB's own onTouchEvent still receives these events.
        return false
    }

    /** AI 处理中拒绝 PRESSING：触觉反馈提示，不进入录音状态。 */
    private fun rejectPressWhileProcessing() {
        // This is the only feedback for a press made while processing; state and appearance stay
        // as they are.
        fab.performHapticFeedback(HapticFeedbackConstants.REJECT)
        callback?.onPressWhileProcessing()
    }

    private fun enterPressingState() {
        // State must be PRESSING before showCoachMarkIfNeeded, whose policy check requires it.
        state = State.PRESSING
        fab.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
        applyPressingAppearance()
        callback?.onPressStart()
        showCoachMarkIfNeeded()
    }

    private fun applyPressingAppearance() {
        // The shrink is 0.85 unless a Look overrides pressedScale.
        fab.animate()
            .scaleX(look?.pressedScale ?: 0.85f).scaleY(look?.pressedScale ?: 0.85f)
            .setDuration(100).start()
        setIcon(R.drawable.ic_stop)
        // The plain return inside let leaves the enclosing method. With a Look, its onAppearance
        // replaces both the red tint and the pulse rings.
        look?.let {
            it.onAppearance(Appearance.LISTENING)
            return@applyPressingAppearance
        }
        fab.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.recording_active))
        // startRings stops the breathing rings first, so the pulse replaces them instead of
        // stacking.
        startPulseAnimation()
    }

    private fun enterListenMode() {
        state = State.LISTEN_MODE
        fab.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
        applyListenAppearance()
        callback?.onEnterListenMode()
    }

    private fun applyListenAppearance() {
        if (isProcessing) return
        // Undoes the press shrink, since LISTEN_MODE is entered after the finger lifts.
        fab.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
        setIcon(R.drawable.ic_stop)
        look?.let {
            it.onAppearance(Appearance.LISTENING)
            return@applyListenAppearance
        }
        fab.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.recording_active))
        stopPulseAnimation()
        // A restart gives all three rings their staggered delays again, starting from ring 0.
        startPulseAnimation()
    }

    /**
     * 外部入口跳过 IDLE+按下 序列、直接进入 LISTEN_MODE 外观。
     * 与 Tap 路径不同，不触发 onEnterListenMode() 回调；录音由调用方自行启动。
     */
    fun enterEntryListening() {
        // Unlike a tap, this path skips haptics and onEnterListenMode, and isTrackingTouch is left
        // unchanged.
        state = State.LISTEN_MODE
        applyListenAppearance()
    }

    /** 退出录音模式 → 回 IDLE；AI 忙碌期间保持处理态外观。 */
    private fun exitListenMode() {
        // The state becomes IDLE even during processing. When processing ends,
        // stateAfterProcessing then yields IDLE and resetToIdle restores the mic and the
        // breathing.
        state = State.IDLE
        // AI 忙碌时不得显示 IDLE 待命态。
        if (!isProcessing) resetFabAppearance()
        // This fires whether or not processing is active.
        callback?.onExitListenMode()
    }

    private fun resetFabAppearance() {
        // Breathing is not restarted here; resetToIdle does that after calling this.
        fab.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
        setIcon(R.drawable.ic_mic)
        stopPulseAnimation()
        look?.let {
            it.onAppearance(Appearance.IDLE)
            return@resetFabAppearance
        }
        fab.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(context, R.color.accent))
    }

    // ── 呼吸光效 ──
    /** 大而轻的两层环、错峰往返；LISTEN_MODE 或处理中不启动。 */
    fun startBreatheAnimation() {
        // The policy only blocks LISTEN_MODE, so PRESSING may still breathe. Processing is guarded
        // here instead.
        if (!VoiceFabStatePolicy.canBreathe(state) || isProcessing) return
        // Two rings run, the second starting 1700 ms later. Each grows from 1 to 1.3 while alpha
        // goes from 0.3 to 0.1 over 3400 ms, then reverses, so one full breath takes 6800 ms.
        startRings(
            durationMs = VoiceFabLayout.BREATHE_DURATION_MS, staggerMs = VoiceFabLayout.BREATHE_STAGGER_MS,
            maxScale = 1.3f, fromAlpha = 0.3f, toAlpha = 0.1f,
            activeCount = 2, reverse = true, ringColorRes = R.color.accent,
        )
    }

    // ── 录音脉冲 ──
    fun startPulseAnimation() {
        // Three rings start at 0, 650 and 1300 ms. Each grows from 1 to 1.8 while fading from 0.5
        // to 0 over 1900 ms. With no reverse, each then snaps back and grows again.
        startRings(
            durationMs = VoiceFabLayout.PULSE_DURATION_MS, staggerMs = VoiceFabLayout.PULSE_STAGGER_MS,
            maxScale = VoiceFabLayout.PULSE_MAX_SCALE, fromAlpha = 0.5f, toAlpha = 0.0f,
            activeCount = 3, reverse = false, ringColorRes = R.color.recording_active,
        )
    }

    /**
     * This is the single ring engine: breathing and pulse differ only in the arguments passed.
     */
    private fun startRings(
        durationMs: Long, staggerMs: Long, maxScale: Float,
        fromAlpha: Float, toAlpha: Float,
        activeCount: Int, reverse: Boolean, @ColorRes ringColorRes: Int,
    ) {
        // Any earlier effect's sets are cancelled and the ring views hidden before new ones start.
        stopPulseAnimation()
        // 装了 Look 时不画内置环。
        look?.let { return }

        val ringColor = ContextCompat.getColor(context, ringColorRes)
        // Example: 2 dp at density 2.75 is 5.5, truncated to 5 px. At density 0.4 the result 0.8
        // truncates to 0, which coerceAtLeast lifts to 1.
        val strokePx = (RING_STROKE_DP * resources.displayMetrics.density).toInt().coerceAtLeast(1)

        pulseRings.forEachIndexed { index, ring ->
            if (index >= activeCount) { ring.visibility = GONE; return@forEachIndexed }
            ring.visibility = VISIBLE
            ring.scaleX = 1.0f; ring.scaleY = 1.0f; ring.alpha = fromAlpha

            // mutate() 让本环独立着色，避免污染共享的 drawable。
            (ring.background?.mutate() as? GradientDrawable)?.setStroke(strokePx, ringColor)

            val scaleX = ObjectAnimator.ofFloat(ring, "scaleX", 1.0f, maxScale)
            val scaleY = ObjectAnimator.ofFloat(ring, "scaleY", 1.0f, maxScale)
            val alpha = ObjectAnimator.ofFloat(ring, "alpha", fromAlpha, toAlpha)

            for (anim in listOf(scaleX, scaleY, alpha)) {
                anim.repeatCount = ValueAnimator.INFINITE
                if (reverse) anim.repeatMode = ValueAnimator.REVERSE  // 呼吸：去程扩、回程收
                // The delay sits on each animator, so the stagger applies once before the first
                // run. The infinite repeats then stay offset by that amount.
                anim.startDelay = index * staggerMs
            }

            val set = AnimatorSet().apply {
                playTogether(scaleX, scaleY, alpha)
                // The set's duration overrides each child's duration.
                duration = durationMs
                interpolator = AccelerateDecelerateInterpolator()
            }
            set.start()
            // The sets repeat forever, so one left out of this list could never be cancelled by
            // stopPulseAnimation.
            pulseAnimators.add(set)
        }
    }

    fun stopPulseAnimation() {
        // cancel is what ends the infinite repeats. Clearing the list keeps already-cancelled sets
        // from piling up.
        for (set in pulseAnimators) set.cancel()
        pulseAnimators.clear()
        pulseRings.forEach { it.visibility = GONE }
    }

    /** 宿主调用：回到 IDLE 状态并恢复呼吸。AI 忙时不恢复外观。 */
    fun resetToIdle() {
        // The state is forced to IDLE even when busy. Later, setProcessing(false) takes its IDLE
        // branch and calls this again to restore the appearance.
        state = State.IDLE
        if (isProcessing) return
        resetFabAppearance()
        startBreatheAnimation()
    }

    /** 当前是否处于 LISTEN_MODE。 */
    fun isInListenMode(): Boolean = state == State.LISTEN_MODE

    /**
     * AI 处理中：停脉冲、换处理中图标、禁点击；无 Look 时底色换主色并在 FAB 外圈开自建进度弧。
     * 处理结束后按当前状态回到录音态或 IDLE。
     */
    fun setProcessing(processing: Boolean) {
        // Repeated calls with the same value do nothing, so the arc is never restarted mid-run.
        if (isProcessing == processing) return
        isProcessing = processing
        if (processing) {
            // 处理中：停脉冲、开弧
            stopPulseAnimation()
            // Undoes the press shrink in case processing starts while the FAB is held.
            fab.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
            setIcon(R.drawable.ic_sparkle)
            // The touch listener still receives events when the FAB is not clickable. Presses
            // during processing are therefore rejected in handleFabTouch.
            fab.isClickable = false
            look?.let {
                it.onAppearance(Appearance.PROCESSING)
                return@setProcessing
            }
            // 无 Look：底色换主色
            fab.backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(context, R.color.primary))
            // The arc is built on first use and reused after that.
            ensureProcessingArc().start()
        } else {
            // 完成：停弧。处理期间若录音壳已开（长按/免提），回录音态；IDLE 才回呼吸 idle。
            processingArc?.stop()
            fab.isClickable = true
            // The policy returns the current state unchanged. If processing ends while the FAB is
            // still held, the red pressed look and pulse come back.
            when (VoiceFabStatePolicy.stateAfterProcessing(state)) {
                State.LISTEN_MODE -> applyListenAppearance()
                State.PRESSING -> applyPressingAppearance()
                State.IDLE -> resetToIdle()
            }
        }
    }

    /** 处理中自建弧懒建。 */
    private fun ensureProcessingArc(): ProcessingArcView {
        // Only one arc is ever added to the layout.
        processingArc?.let { return it }
        val density = resources.displayMetrics.density
        val fabSize = resources.getDimensionPixelSize(R.dimen.fab_size)
        val margin = (6 * density).toInt() // 弧与 FAB 之间的间距
        // Example: a 168 px fab_size at density 3 gives an 18 px margin and a 204 px centred
        // square.
        val size = fabSize + 2 * margin
        val arc = ProcessingArcView(context)
        arc.layoutParams = LayoutParams(size, size, Gravity.CENTER)
        // Index 0 is drawn first, so the arc sits beneath the rings and the FAB.
        addView(arc, 0) // idx 0：叠 FAB/脉冲之下
        this.processingArc = arc
        return arc
    }

    /** 进入 PRESSING 时，前 3 次提示上滑 CoachHint（次数持久化计数）。 */
    private fun showCoachMarkIfNeeded() {
        // The hint is only counted for a press that actually reached PRESSING.
        if (!VoiceFabStatePolicy.shouldShowCoachHint(state)) return
        val prefs = context.getSharedPreferences("voice_fab_prefs", Context.MODE_PRIVATE)
        val shown = prefs.getInt("voice_fab_coach_count", 0)
        // The count is stored before the callback runs and persists in private preferences. After
        // the shows at counts 0, 1 and 2, the stored 3 stops any further hints.
        if (shown < 3) {
            prefs.edit().putInt("voice_fab_coach_count", shown + 1).apply()
            callback?.onCoachHint()
        }
    }

    /**
     * Only the four release and mode methods must be implemented; the last two default to doing
     * nothing.
     */
    interface Callback {
        fun onPressStart()
        fun onPressRelease()
        fun onEnterListenMode()
        fun onExitListenMode()
        /** AI 忙碌时再次按下主 FAB（不进入 PRESSING）。 */
        fun onPressWhileProcessing() {}
        /** 进入 PRESSING 且尚未提示满 3 次时触发上滑 CoachHint。 */
        fun onCoachHint() {}
    }

    companion object {
        /**
         * The comparison is strict, so a press of exactly 300 ms counts as a hold.
         */
        private const val TAP_THRESHOLD_MS = 300L
        private const val PULSE_DURATION_MS = 1900L
        private const val PULSE_STAGGER_MS = 650L
        /** 脉冲环最大放大倍率。 */
        const val PULSE_MAX_SCALE = 1.8f
        private const val BREATHE_DURATION_MS = 3400L
        private const val BREATHE_STAGGER_MS = 1700L
        private const val RING_STROKE_DP = 2f
    }
}
