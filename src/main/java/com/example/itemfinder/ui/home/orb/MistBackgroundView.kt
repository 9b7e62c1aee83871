/*
 * Paints an animated mist backdrop: a solid background plus three drifting, scaling colored ovals,
 * redrawn frame by frame from onDraw. Each frame measures elapsed time and eases the volume and
 * the listening-color mix toward targets set through phase and setVolume. It then advances each
 * blob's cycle and positions the ovals in an area 1.5 times the view, centered on it. With
 * RenderEffect the ovals are flat colors blurred together; otherwise each gets a cached radial
 * gradient that fades to transparent. Frames continue only while animators are enabled and the
 * window has focus: at display rate while listening or processing, and every 66ms (about 15 fps)
 * otherwise.
 */
package com.example.itemfinder.ui.home.orb

import android.animation.ValueAnimator
import android.app.ActivityManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.example.itemfinder.R
import com.example.itemfinder.ui.home.HomePhase

/**
 * 雾球背景：3 个 blob 各自漂移缩放。
 * API 31+ 且非低内存机器用 RenderEffect 整体模糊，否则用径向渐变近似柔边。
 */
class MistBackgroundView(
    context: Context,
) : View(context) {

    /**
     * Geometry is fixed per blob. cycle accumulates elapsed time in units of the blob's period.
     * color is set in init and rewritten each frame for the middle blob.
     */
    private class Blob(
        val l: Float, val t: Float, val w: Float, val h: Float,
        val dx: Float, val dy: Float, val s: Float,
    ) {
        var cycle = 0f
        var color = 0
    }

    /**
     * 3 个 blob：l/t/w/h 是相对绘制区域的比例，dx/dy 是漂移幅度，s 是缩放终值。
     */
    private val blobs = listOf(
        Blob(0.00f, 0.08f, 0.70f, 0.42f, 0.18f, 0.12f, 1.15f), // mist1
        Blob(0.42f, 0.34f, 0.62f, 0.44f, -0.20f, -0.10f, 0.90f), // mist2
        Blob(0.16f, 0.56f, 0.66f, 0.38f, 0.10f, -0.18f, 1.20f), // mist3
    )

    /** 底色 */
    private val bg = color(R.color.home_orb_bg)

    /** 三色雾，依次给三个 blob；朗读态时 [1] 会向 mistRec 过渡。 */
    private val mist = intArrayOf(
        color(R.color.home_orb_mist1),
        color(R.color.home_orb_mist2),
        color(R.color.home_orb_mist3),
    )

    // ── 朗读态 ──
    private val mistRec = color(R.color.home_orb_mist_rec)
    /**
     * Moves linearly by dt / 1.2 per frame, so a full change takes about 1.2s of frames.
     */
    private var listenMix = 0f   // → mist2 的回色程度，0..1

    /** RenderEffect 只有 API 31+；低内存机器也不开 */
    private val realBlur =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.getSystemService(ActivityManager::class.java)?.isLowRamDevice != true

    init {
        // Blob i starts with mist[i].
        blobs.forEachIndexed { i, b -> b.color = mist[i] }
        if (realBlur) {
            // The blur radius is converted from dp to pixels for the current display.
            val radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, BLUR_RADIUS_DP,
                resources.displayMetrics)
            // The blur applies to the view's whole rendered output, so every oval softens
            // together.
            setRenderEffect(RenderEffect.createBlurEffect(radius, radius, Shader.TileMode.CLAMP))
        }
    }

    // 每个 blob 的 shader 只和 color 有关（中心/半径都在 localMatrix 里），按颜色缓存。
    private val shaders = HashMap<Int, Shader>()

    /**
     * One paint serves all blobs; its color and shader are set fresh for each blob before drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val matrix = Matrix()

    var phase: HomePhase = HomePhase.IDLE
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }

    // 音量可从非 UI 线程写入，onDraw 只读这个值。
    @Volatile
    private var targetVolume = 0f
    /**
     * Smoothed toward targetVolume on the UI thread inside onDraw.
     */
    private var volume = 0f

    /** 上一帧时间；0 表示下一帧重新计时。 */
    private var lastFrameNanos = 0L

    fun setVolume(level: Float) {
        // Out-of-range levels are clamped, e.g. 1.4 becomes 1. Nothing is invalidated here; the
        // value is read on the next frame.
        targetVolume = level.coerceIn(0f, 1f)
    }

    private fun color(res: Int) = ContextCompat.getColor(context, res)

    private fun shaderFor(argb: Int): Shader = shaders.getOrPut(argb) {
        // 颜色过渡时键会很多，超过上限就整体清掉
        if (shaders.size > 64) shaders.clear()
        // 外圈淡到透明
        val soft = ColorUtils.setAlphaComponent(argb, 0)
        // A unit-radius gradient at the origin that stays solid out to 55% of the radius, then
        // fades to transparent at the edge. The local matrix later stretches it to each oval.
        RadialGradient(0f, 0f, 1f, intArrayOf(argb, argb, soft), floatArrayOf(0f, 0.55f, 1f), Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        val now = System.nanoTime()
        // The first frame after a reset uses dt = 0, so blobs do not jump.
        val dt = if (lastFrameNanos == 0L) 0f
                 // 钳到 50ms，长间隔后不跳变
                 else ((now - lastFrameNanos) / 1e9f).coerceIn(0f, 0.05f)
        lastFrameNanos = now
        // 系统关闭动画时只画静帧
        val animatorsEnabled = ValueAnimator.areAnimatorsEnabled()

        canvas.drawColor(bg)

        val w = width.toFloat()
        val h = height.toFloat()
        // On a zero-sized view only the background is drawn.
        if (w <= 0f || h <= 0f) return

        // 只有 LISTENING 跟随音量
        val enc = if (phase == HomePhase.LISTENING) targetVolume else 0f
        // The target is zero outside LISTENING, and disabled animators force the volume to 0.
        volume = if (animatorsEnabled) OrbMotion.smoothVolume(volume, enc) else 0f

        val periods = if (phase == HomePhase.PROCESSING) OrbMotion.MIST_PERIODS_PROCESSING
        else OrbMotion.MIST_PERIODS_IDLE

        // —— 朗读态色彩过渡，约 1.2s 走完 ——
        val recTarget = if (phase == HomePhase.LISTENING) 1f else 0f
        // Example: at dt = 0.016 the step is about 0.0133, so going from 0 to 1 takes about 75
        // frames.
        listenMix = if (animatorsEnabled) {
            val step = dt / 1.2f
            (listenMix + if (recTarget > listenMix) step else -step).coerceIn(0f, 1f)
        } else recTarget
        // The mix is eased before blending, so the middle blob's color changes along the EASE
        // curve rather than linearly.
        blobs[1].color = ColorUtils.blendARGB(mist[1], mistRec, CubicBezier.EASE.getInterpolation(listenMix))

        // The drawing area is 1.5 times the view, offset by −0.25 of each side so it stays
        // centered. Blob fractions refer to this area: for w = 1000, aw = 1500, baseX = −250, and
        // blob 0 gets cw = 1050 with a base cx of 275.
        val aw = w * 1.5f
        val ah = h * 1.5f
        val baseX = -w * 0.25f
        val baseY = -h * 0.25f
        val mistScale = OrbMotion.mistScale(volume)   // 说话时雾球整体放大
        canvas.save()
        // Scaling around the view center enlarges the whole mist while keeping it centered.
        canvas.scale(mistScale, mistScale, w / 2f, h / 2f)
        blobs.forEachIndexed { i, b ->
            if (animatorsEnabled) b.cycle += dt / periods[i]
            val phase = if (animatorsEnabled) OrbMotion.alternateEase(b.cycle) else 0f
            val cw = b.w * aw
            val ch = b.h * ah
            val cx = baseX + b.l * aw + cw / 2f + b.dx * cw * phase
            val cy = baseY + b.t * ah + ch / 2f + b.dy * ch * phase
            // For example, with s = 1.15 and phase 0.5, sf is 1.075.
            val sf = 1f + (b.s - 1f) * phase   // 缩放在 1 与 s 之间往返
            // Separate horizontal and vertical radii keep each oval's aspect ratio while scaling.
            val r = cw / 2f * sf
            val r2 = ch / 2f * sf

            if (realBlur) {
                paint.shader = null; paint.color = b.color
            } else {
                // 无实时模糊时的兜底：中心/半径折进 localMatrix，shader 按颜色复用
                val shader = shaderFor(b.color)
                // Scaling then translating maps the unit gradient onto this oval's radii and
                // center.
                matrix.setScale(r, r2); matrix.postTranslate(cx, cy)
                shader.setLocalMatrix(matrix)
                paint.shader = shader
            }
            // 椭圆，宽高各按 blob 比例
            canvas.drawOval(cx - r, cy - r2, cx + r, cy + r2, paint)
        }
        canvas.restore()

        // Without focus or with animators disabled, the frame chain stops here.
        if (animatorsEnabled && hasWindowFocus()) {
            // 听写/处理中满帧刷新，空闲时降低帧率
            if (phase != HomePhase.LISTENING && phase != HomePhase.PROCESSING) {
                postInvalidateDelayed(IDLE_FRAME_MS)
                return
            }
            postInvalidateOnAnimation()
            return
        }
        // 不再续帧；下次重绘时重新计时
        lastFrameNanos = 0L
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            // The refocus redraw restarts the self-rescheduling frame chain.
            invalidate()  // 回到前台后重新开始续帧
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // A reattached view starts timing afresh instead of measuring the detached gap.
        lastFrameNanos = 0L
    }

    companion object {
        private const val BLUR_RADIUS_DP = 78.80834f
        private const val IDLE_FRAME_MS = 66L
    }
}
