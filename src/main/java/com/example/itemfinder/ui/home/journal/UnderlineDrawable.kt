/*
 * Draws a wavy underline that grows from left to right as progress rises. onBoundsChange scales
 * the fixed two-curve path into the current bounds and hands it to the PathMeasure. draw then
 * copies the leading part of that measured path into the reused partial path and strokes it.
 * Bounds must be set before any progress shows, and every write to progress requests a redraw.
 */
package com.example.itemfinder.ui.home.journal

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

/**
 * 标题手写下划线 —— 从左到右的渐显描边（未显示的那段不画，像画笔还没到）。
 *
 * 把一条 `Path.cubicTo` 波浪线缩放进视图盒，并按进度 [progress] 用 [PathMeasure] 切出已画出的前段来绘制。
 *
 * 说明：
 *  - 改 [progress] 会重绘；progress<=0 → 不画；线在 progress 到 [PATH_UNITS]/[DASH]（≈0.76）时整条显现
 *  - 路径按 200×10 的 viewBox 定义，x=2 处起笔、x=198 处收笔
 */
class UnderlineDrawable(context: Context, color: Int) : Drawable() {

    /**
     * The value is not clamped. Anything at or below 0 hides the line, and anything from about
     * 0.76 up shows all of it, so a 0→1 animation finishes early.
     */
    var progress: Float = 0f
        set(value) {
            field = value
            invalidateSelf()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = context.dp(JournalMotion.UNDERLINE_STROKE_DP)
        strokeCap = Paint.Cap.ROUND
    }

    // 按 viewBox（200×10）缩放后的路径
    private val path = Path()
    private val partial = Path()
    private val measure = PathMeasure()

    override fun onBoundsChange(bounds: Rect) {
        // Each box unit maps to sx by sy pixels. For example, 400×20 bounds give sx = sy = 2, so
        // the start point lands at left+4, top+12.
        val sx = bounds.width() / 200f
        val sy = bounds.height() / 10f
        fun xOf(v: Float) = bounds.left + v * sx
        fun yOf(v: Float) = bounds.top + v * sy
        path.reset()
        path.moveTo(xOf(2f), yOf(6f))
        path.cubicTo(xOf(40f), yOf(2f), xOf(80f), yOf(9f), xOf(120f), yOf(5f))
        path.cubicTo(xOf(160f), yOf(1f), xOf(180f), yOf(3f), xOf(198f), yOf(6f))
        // With forceClosed false, the open stroke is measured as drawn. Until this runs, the
        // measure holds no path and draw shows nothing.
        measure.setPath(path, false)
    }

    /**
     * Worked example: progress 0.5 gives 130 units, which is 130/197 ≈ 66% of the measured length.
     * Progress 1 gives 260, which is capped at 197, the whole line.
     */
    override fun draw(canvas: Canvas) {
        // progress<=0 → 整条都不画
        if (progress <= 0f) return
        if (bounds.isEmpty) return
        partial.reset()
        // progress 换算成已画长度，超过 PATH_UNITS 后封顶（整条显现）
        val effective = (progress * DASH).coerceAtMost(PATH_UNITS)
        // 画「起点 → 已画到的长度」这一段
        measure.getSegment(0f, measure.length * (effective / PATH_UNITS), partial, /* startWithMoveTo */ true)
        canvas.drawPath(partial, paint)
    }

    override fun setAlpha(alpha: Int) {}
    override fun setColorFilter(colorFilter: ColorFilter?) {}
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    private companion object {
        /** progress 到已画长度的换算系数；progress 超过 [PATH_UNITS]/[DASH] 后封顶到 [PATH_UNITS]。 */
        const val DASH = 260f
        // 整条线对应的长度单位，给进度换算用
        const val PATH_UNITS = 197f
    }
}
