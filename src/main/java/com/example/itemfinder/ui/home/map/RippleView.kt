/*
 * Draws the rings that spread out behind the map home's voice button. Three rings, offset by
 * MapMotion.RIPPLE_OFFSETS, grow from the button's radius and fade; the period is slow while idle
 * and fast while listening, when the whole group also swells with the microphone volume. OFF or
 * suppressed draws nothing. Frames are requested from onDraw only while rings show, animators are
 * enabled and the window has focus.
 */
package com.example.itemfinder.ui.home.map

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.example.itemfinder.R

/** 语音按钮背后的扩散波纹。[radiusPx] 为按钮半径。 */
@SuppressLint("ViewConstructor")
class RippleView(context: Context, private val radiusPx: Float) : View(context) {

    enum class Mode { IDLE, LISTENING, OFF }

    /** 正方形绘制区的边长：够最大一圈波纹画下。 */
    val boxPx: Int = (2f * radiusPx * MapMotion.RIPPLE_TO_SCALE).toInt() + 2

    private var mode = Mode.OFF
    private var suppressed = false
    @Volatile
    private var targetVolume = 0f
    private var volume = 0f
    private var startedAt = 0L

    private val accent = ContextCompat.getColor(context, R.color.home_map_accent)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = MapMotion.RIPPLE_STROKE_DP * resources.displayMetrics.density
    }

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isClickable = false
    }

    fun setMode(mode: Mode) {
        if (this.mode == mode) return
        this.mode = mode
        startedAt = SystemClock.uptimeMillis()
        invalidate()
    }

    /** 结果卡展示时压住波纹。 */
    fun setSuppressed(suppressed: Boolean) {
        if (this.suppressed == suppressed) return
        this.suppressed = suppressed
        invalidate()
    }

    fun setVolume(level: Float) {
        targetVolume = level.coerceIn(0f, 1f)
    }

    override fun onDraw(canvas: Canvas) {
        if (mode == Mode.OFF || suppressed) return
        val animate = ValueAnimator.areAnimatorsEnabled()
        val period = if (mode == Mode.LISTENING) MapMotion.RIPPLE_LISTEN_MS else MapMotion.RIPPLE_IDLE_MS
        val elapsed = if (animate) SystemClock.uptimeMillis() - startedAt else 0L
        // Volume eases toward its target each frame; idle rings ignore it.
        val target = if (mode == Mode.LISTENING) targetVolume else 0f
        volume += (target - volume) * 0.2f
        val group = if (mode == Mode.LISTENING) MapMotion.rippleGroupScale(volume) else 1f
        val cx = width / 2f
        val cy = height / 2f
        for (offset in MapMotion.RIPPLE_OFFSETS) {
            val phase = ((elapsed.toFloat() / period) + offset) % 1f
            val (scale, alpha) = MapMotion.rippleRing(phase)
            val r = (radiusPx * scale * group).coerceAtMost(boxPx / 2f - paint.strokeWidth)
            paint.color = ColorUtils.setAlphaComponent(accent, (255 * alpha).toInt())
            canvas.drawCircle(cx, cy, r, paint)
        }
        if (animate && hasWindowFocus()) postInvalidateOnAnimation()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) invalidate()
    }
}
