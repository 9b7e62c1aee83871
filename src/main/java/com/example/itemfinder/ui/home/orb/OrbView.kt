/*
 * Paints the orb behind the home's voice button: a soft glow out to the view's edge and a shaded
 * sphere of the button's size in the middle. The sphere breathes slowly while idle, swells with
 * the smoothed microphone volume while listening and pulses faster while processing. Frames are
 * requested from onDraw only while animators are enabled and the window has focus.
 */
package com.example.itemfinder.ui.home.orb

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.example.itemfinder.R
import com.example.itemfinder.ui.widget.VoiceFabLayout
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

/** 光球：按钮背后的发光球体。 */
class OrbView(context: Context) : View(context) {

    private val orb = color(R.color.home_orb_orb)
    private val orb2 = color(R.color.home_orb_orb2)
    private val orb3 = color(R.color.home_orb_orb3)
    private val hi = color(R.color.home_orb_orb_hi)

    private val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val spherePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /** 球体半径（px），由 OrbFabLook 按按钮尺寸设定。 */
    var sphereRadiusPx = 0f

    private var appearance = VoiceFabLayout.Appearance.IDLE
    @Volatile
    private var targetVolume = 0f
    private var volume = 0f
    private val startedAt = SystemClock.uptimeMillis()

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private fun color(id: Int) = ContextCompat.getColor(context, id)

    fun setVolume(level: Float) {
        targetVolume = level.coerceIn(0f, 1f)
    }

    fun setAppearance(appearance: VoiceFabLayout.Appearance) {
        this.appearance = appearance
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        val animate = ValueAnimator.areAnimatorsEnabled()
        val t = if (animate) (SystemClock.uptimeMillis() - startedAt) / 1000f else 0f
        val target = if (appearance == VoiceFabLayout.Appearance.LISTENING) targetVolume else 0f
        volume = if (animate) OrbMotion.smoothVolume(volume, target) else 0f
        // Breathing: 4 s per cycle at rest, 1.2 s while processing.
        val period = if (appearance == VoiceFabLayout.Appearance.PROCESSING) 1.2f else 4f
        val breathe = (sin(2 * PI * t / period).toFloat() + 1f) / 2f
        val cx = w / 2f
        val cy = h / 2f
        val edge = min(w, h) / 2f
        val base = if (sphereRadiusPx > 0f) sphereRadiusPx else edge * 0.55f
        val r = (base * (1f + 0.03f * breathe + 0.15f * volume)).coerceAtMost(edge)

        glowPaint.shader = RadialGradient(
            cx, cy, edge,
            intArrayOf(ColorUtils.setAlphaComponent(orb, (90 + 60 * volume).toInt()), ColorUtils.setAlphaComponent(orb, 0)),
            floatArrayOf(r / edge, 1f), Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, edge, glowPaint)

        // The highlight sits up and to the left, so the sphere reads as lit from there.
        spherePaint.shader = RadialGradient(
            cx - r * 0.35f, cy - r * 0.4f, r * 1.45f,
            intArrayOf(hi, orb, orb2, orb3), floatArrayOf(0f, 0.35f, 0.75f, 1f), Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, r, spherePaint)

        if (animate && hasWindowFocus()) postInvalidateOnAnimation()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) invalidate()
    }
}
