/*
 * Draws a round-capped stroked arc in the primary colour and spins it with an endless linear
 * animator, while a second, short animator eases how much of the circle the arc covers. [start]
 * shows the view and launches the spin, and [setProgress] only retargets the sweep. [stop] cancels
 * both animators and resets rotation and sweep, so the next start begins from 12 o'clock with the
 * indeterminate quarter arc. Both animators write fields that [onDraw] reads, and they call
 * invalidate on every frame.
 */
package com.example.itemfinder.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import com.example.itemfinder.R

/**
 * A rotating primary-coloured arc spinner. It shows itself in [start] and hides
 * itself in [stop].
 */
// Marked IMPORTANT_FOR_ACCESSIBILITY_NO (set at runtime in init) so TalkBack
// never focuses it.
class ProcessingArcView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /**
     * Current spin angle in degrees, from 0 to 360, written by the spin animator.
     */
    private var rotationDeg = 0f
    /**
     * Null until start and after stop; start checks it so it never launches a second spin.
     */
    private var animator: ValueAnimator? = null

    // Fraction of the circle the arc covers (0f..1f). The indeterminate arc
    // uses SWEEP_FRACTION; reported progress eases it up toward
    // MAX_SWEEP_FRACTION.
    private var sweepFraction = SWEEP_FRACTION
    private var sweepAnimator: ValueAnimator? = null

    private val arcPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The stroke width is given in dp and converted to pixels with the screen density.
        strokeWidth = resources.displayMetrics.density * STROKE_DP
        strokeCap = Paint.Cap.ROUND
        color = ContextCompat.getColor(context, R.color.primary)
    }
    private val rect = RectF()

    init {
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Inset by half the stroke so the stroke's outer edge stays inside the view bounds.
        val inset = arcPaint.strokeWidth / 2f
        rect.set(inset, inset, width - inset, height - inset)
        canvas.save()
        // Rotate the open arc around the view centre (degrees clockwise), which
        // spins the gap — the classic "processing" indicator.
        canvas.rotate(rotationDeg, width / 2f, height / 2f)
        // Start at 12 o'clock (-90° in Canvas's clockwise-from-3-o'clock space)
        // and sweep clockwise by the current arc fraction. Indeterminate
        // (no progress yet) sweeps SWEEP_FRACTION; reported progress eases up toward
        // MAX_SWEEP_FRACTION, so the arc reads as a % progress
        // without filling to a closed ring.
        canvas.drawArc(rect, -90f, sweepFraction * 360f, false, arcPaint)
        canvas.restore()
    }

    /** Show the arc and begin the smooth indeterminate spin. Idempotent. */
    fun start() {
        // Visibility is set before the running check, so calling start while spinning still
        // re-shows a hidden view.
        visibility = VISIBLE
        animator?.let { if (it.isRunning) return }
        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = SPIN_DURATION_MS
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                rotationDeg = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    /**
     * Drive the arc from overall progress. A null [fraction] returns to the
     * indeterminate SWEEP_FRACTION arc. A rising fraction eases the sweep
     * from SWEEP_FRACTION toward MAX_SWEEP_FRACTION; a falling one is ignored.
     * Keeps spinning regardless; only the sweep changes.
     */
    fun setProgress(fraction: Float?) {
        val target = sweepFor(fraction)
        // Skips restarting the animator when the target is already reached.
        if (target == sweepFraction) return
        // Progress never makes the arc shrink.
        if (fraction != null && target < sweepFraction) return
        // The new animator starts from the current sweep, which may be mid-animation, so
        // retargeting never jumps. A null fraction passes the guard above and can shrink the arc
        // back to SWEEP_FRACTION.
        sweepAnimator?.cancel()
        sweepAnimator = ValueAnimator.ofFloat(sweepFraction, target).apply {
            duration = SWEEP_ANIM_MS
            addUpdateListener {
                sweepFraction = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    private fun sweepFor(fraction: Float?): Float = if (fraction == null) {
        SWEEP_FRACTION
    } else {
        val clamped = fraction.coerceIn(0f, 1f)
        // Example: fraction 0.5 gives 0.25 + 0.5 * 0.6 = 0.55, a 198-degree arc.
        SWEEP_FRACTION + clamped * (MAX_SWEEP_FRACTION - SWEEP_FRACTION)
    }

    /** Cancel the spin and hide the arc. Idempotent. */
    fun stop() {
        animator?.cancel()
        animator = null
        sweepAnimator?.cancel()
        sweepAnimator = null
        sweepFraction = SWEEP_FRACTION
        rotationDeg = 0f
        visibility = GONE
        invalidate()
    }

    companion object {
        private const val SWEEP_FRACTION = 0.25f
        private const val MAX_SWEEP_FRACTION = 0.85f
        private const val SPIN_DURATION_MS = 1050L
        private const val SWEEP_ANIM_MS = 300L
        private const val STROKE_DP = 3f
    }
}
