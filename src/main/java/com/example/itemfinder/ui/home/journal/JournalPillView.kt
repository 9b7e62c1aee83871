/*
 * Draws a voice button as one rounded rect whose height and corner radius follow a single 0..1
 * listen fraction. setAppearance starts or snaps four separate animators (shape, label fade, wave
 * fade and whole-view alpha). Each update writes a field and invalidates, so onDraw and the
 * outline provider always read the same state. While the waveform is visible, a TimeAnimator ticks
 * every frame, advancing clockMs and easing volume toward targetVolume, which setVolume may write
 * from another thread. release cancels every animator and the clock.
 */
package com.example.itemfinder.ui.home.journal

import android.annotation.SuppressLint
import android.animation.TimeAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.ViewOutlineProvider
import android.view.animation.Interpolator
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.example.itemfinder.R
import com.example.itemfinder.ui.home.orb.CubicBezier
import com.example.itemfinder.ui.widget.VoiceFabLayout

// The recording pill: an accent rounded rect that morphs from the resting
// pill (mic + label) to the taller listening state with a live waveform.
@SuppressLint("ViewConstructor")
class JournalPillView(context: Context, label: String, private val labelTypeface: Typeface) :
    View(context) {
    private val accent = ContextCompat.getColor(context, R.color.home_journal_accent)
    private val onAccent = ContextCompat.getColor(context, R.color.home_journal_on_accent)
    private val text = label

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = accent }
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = onAccent }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = onAccent
        typeface = labelTypeface
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, JournalMotion.PILL_LABEL_SP, context.resources.displayMetrics)
        letterSpacing = JournalMotion.PILL_LABEL_LETTER_SPACING
    }
    private val icon = ContextCompat.getDrawable(context, R.drawable.ic_journal_mic)!!
        .mutate().apply { setTint(onAccent) }

    private val rect = RectF()
    /**
     * 0 at rest and 1 when fully listening; height() and radius() interpolate on it, e.g. at 0.5
     * the pill is 76dp tall with a 32dp radius.
     */
    private var listen = 0f
    private var labelAlpha = 1f
    private var waveAlpha = 0f
    private var listening = false
    /**
     * Elapsed time of the current clock run, passed to waveBar; it starts again from zero whenever
     * a new clock is created.
     */
    private var clockMs = 0L

    /**
     * volume is read and written only on clock ticks and in stopClock, while targetVolume is
     * Volatile so a value stored by setVolume on another thread is visible to the next tick.
     */
    private var volume = 0f

    @Volatile
    private var targetVolume = 0f

    private var morph: ValueAnimator? = null
    private var labelFade: ValueAnimator? = null
    private var waveFade: ValueAnimator? = null
    private var fade: ValueAnimator? = null
    private var clock: TimeAnimator? = null

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // Uses the same geometry as onDraw so the shadow follows the morph; the morph update calls
        // invalidateOutline because a View's outline is otherwise kept until its size changes.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                geometry()
                outline.setRoundRect(
                    rect.left.toInt(), rect.top.toInt(), rect.right.toInt(), rect.bottom.toInt(),
                    radius()
                )
            }
        }
        // Accent-tinted spot shadow only; the ambient shadow is switched off.
        elevation = context.dp(12f)
        outlineSpotShadowColor = ColorUtils.setAlphaComponent(accent, (JournalMotion.PILL_SHADOW_ALPHA * 255).toInt())
        outlineAmbientShadowColor = Color.TRANSPARENT
    }

    fun setAppearance(appearance: VoiceFabLayout.Appearance, animate: Boolean) {
        // Only LISTENING counts as listening; PROCESSING keeps the resting shape and label but
        // fades the whole view to 0.7 alpha.
        listening = appearance == VoiceFabLayout.Appearance.LISTENING
        morph = animateTo(morph, listen, if (listening) 1f else 0f, JournalMotion.PILL_MORPH_MS, CubicBezier.SPRING, animate) {
            listen = it
            invalidateOutline()
        }
        labelFade = animateTo(labelFade, labelAlpha, if (listening) 0f else 1f, JournalMotion.PILL_LABEL_FADE_MS, CubicBezier.CSS_EASE, animate) {
            labelAlpha = it
        }
        waveFade = animateTo(waveFade, waveAlpha, if (listening) 1f else 0f, JournalMotion.PILL_WAVE_FADE_MS, CubicBezier.CSS_EASE, animate) {
            waveAlpha = it
        }
        val dim = if (appearance == VoiceFabLayout.Appearance.PROCESSING) JournalMotion.PILL_PROCESSING_ALPHA else 1f
        fade = animateTo(fade, alpha, dim, 450, CubicBezier.CSS_EASE, animate) { alpha = it }
        // After leaving LISTENING the clock must keep running until the wave has faded out, so it
        // is stopped here only when waveAlpha was snapped straight to 0; otherwise the tick
        // listener stops it once the fade ends.
        if (listening) {
            startClock()
        } else if (waveAlpha <= 0f) {
            stopClock()
        }
    }

    // Scales the pill down slightly while pressed.
    fun press(down: Boolean) {
        val target = if (down) JournalMotion.PILL_PRESSED_SCALE else 1f
        animate().scaleX(target).scaleY(target).setDuration(JournalMotion.PILL_PRESS_MS)
            .setInterpolator(CubicBezier.SPRING).start()
    }

    /**
     * Only stores the target; the drawn volume catches up on clock ticks, so a value set while the
     * clock is stopped has no visible effect until listening starts.
     */
    fun setVolume(level: Float) {
        targetVolume = level
    }

    fun release() {
        listOf(morph, labelFade, waveFade, fade).forEach { it?.cancel() }
        stopClock()
    }

    /**
     * Cancels any running animator first so two never drive the same field. It then either applies
     * the end value at once and returns null (animate false, value already there, or system
     * animations off), or returns a new animator starting from the current value. Callers store
     * the result so their next call can cancel it.
     */
    private inline fun animateTo(
        running: ValueAnimator?,
        from: Float,
        to: Float,
        duration: Long,
        interpolator: Interpolator,
        animate: Boolean,
        crossinline apply: (Float) -> Unit
    ): ValueAnimator? {
        running?.cancel()
        if (!animate || from == to || !ValueAnimator.areAnimatorsEnabled()) {
            apply(to)
            invalidate()
            return null
        }
        return ValueAnimator.ofFloat(from, to).setDuration(duration).apply {
            this.interpolator = interpolator
            addUpdateListener {
                apply(it.animatedValue as Float)
                invalidate()
            }
            start()
        }
    }

    private fun startClock() {
        // Repeated LISTENING calls keep the existing clock, so clockMs keeps counting instead of
        // resetting.
        if (clock != null) return
        clock = TimeAnimator().also { anim ->
            anim.setTimeListener { _, totalTime, _ ->
                clockMs = totalTime
                volume = JournalMotion.smoothVolume(volume, targetVolume)
                // Stops itself once the pill has left listening and the wave fade has reached
                // zero; stopClock also zeroes volume, so the next run starts from silence.
                if (!listening && waveAlpha <= 0f) stopClock()
                invalidate()
            }
            anim.start()
        }
    }

    private fun stopClock() {
        clock?.cancel()
        clock = null
        volume = 0f
    }

    /**
     * At rest 68dp tall with a 34dp radius, a full stadium shape; when listening 84dp with a 30dp
     * radius, so the corners flatten slightly.
     */
    private fun height() = context.dp(JournalMotion.PILL_HEIGHT_DP + listen * (JournalMotion.PILL_LISTEN_HEIGHT_DP - JournalMotion.PILL_HEIGHT_DP))
    private fun radius() = context.dp(JournalMotion.PILL_RADIUS_DP + listen * (JournalMotion.PILL_LISTEN_RADIUS_DP - JournalMotion.PILL_RADIUS_DP))

    private fun geometry() {
        // Full-width pill shape, centered vertically in the view.
        val height = height()
        rect.set(0f, (this.height - height) / 2f, width.toFloat(), (this.height + height) / 2f)
    }

    override fun onDraw(canvas: Canvas) {
        geometry()
        val radius = radius()
        canvas.drawRoundRect(rect, radius, radius, fill)

        // The icon, gap and label are centered together as one group horizontally and on the
        // pill's center vertically.
        if (labelAlpha > 0f) {
            val iconSize = context.dp(JournalMotion.PILL_ICON_DP).toInt()
            val gap = context.dp(JournalMotion.PILL_ICON_GAP_DP)
            val textWidth = labelPaint.measureText(text)
            val contentWidth = iconSize + gap + textWidth
            val left = (width - contentWidth) / 2f
            val centerY = rect.centerY()
            icon.setBounds(
                left.toInt(), (centerY - iconSize / 2f).toInt(),
                left.toInt() + iconSize, (centerY + iconSize / 2f).toInt()
            )
            icon.alpha = (255 * labelAlpha).toInt()
            icon.draw(canvas)
            labelPaint.alpha = (255 * labelAlpha).toInt()
            // Shifting by half of ascent+descent centers the text's glyph box on centerY.
            val baseline = centerY - (labelPaint.fontMetrics.ascent + labelPaint.fontMetrics.descent) / 2f
            canvas.drawText(text, left + iconSize + gap, baseline, labelPaint)
        }

        if (waveAlpha > 0f) {
            // 38 waveform bars spread across the pill between the side insets.
            val inset = context.dp(JournalMotion.WAVE_INSET_DP)
            val span = width - 2 * inset
            // Each bar owns one pitch-wide slot, is 40% of it wide and starts 30% in, so it sits
            // centered in its slot; e.g. a 360px view with a 24px inset gives a 312px span, an
            // 8.2px pitch and 3.3px bars.
            val pitch = span / JournalMotion.WAVE_BARS
            val barWidth = pitch * 0.4f
            // Bars may grow up to the current pill height, so their reach grows with the morph.
            val maxHeight = rect.height()
            val minHeight = context.dp(JournalMotion.WAVE_MIN_BAR_DP)
            bar.alpha = (waveAlpha * JournalMotion.WAVE_ALPHA * 255).toInt()
            repeat(JournalMotion.WAVE_BARS) { i ->
                val height = JournalMotion.waveBar(i, clockMs.toFloat(), volume, maxHeight, minHeight)
                val top = rect.centerY() - height / 2f
                val left = inset + i * pitch + pitch * 0.3f
                canvas.drawRoundRect(left, top, left + barWidth, top + height,
                    barWidth / 2f, barWidth / 2f, bar)
            }
        }
    }
}
