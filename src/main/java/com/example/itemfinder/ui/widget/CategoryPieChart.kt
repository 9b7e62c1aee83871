/*
 * Draws a square pie chart of category counts on a Canvas and turns taps on a wedge into slice
 * callbacks. setSlices stores the slices, caches their total and accessibility summary, and
 * triggers a redraw. onDraw and hitTest share the same angle layout, so the wedge under a finger
 * is the one hitTest reports. onTouchEvent tracks the pressed wedge across down, move, up and
 * cancel, darkening it while held and firing the listener only when the finger lifts on the wedge
 * it went down on. The companion supplies palette colours, partly resolved from the current theme,
 * so legends and wedges can share them.
 */
package com.example.itemfinder.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.example.itemfinder.R

/**
 * 按分类分布的饼图，纯 Canvas 自绘。
 *
 * 从 -90°（12 点方向）起顺时针逐扇区绘制，sweep 按 计数/总数 分配：
 *  - 多扇区时每个扇区之间留 [GAP_DEGREES] 空隙；单扇区时不留。
 *  - 手指按住的扇区（[pressedIndex]）颜色变暗，作为按压反馈。
 *
 * [contentDescription] 报出各扇区计数；点中扇区经 [OnSliceClickListener] 回调。
 */
class CategoryPieChart @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** 单个扇区的渲染数据：名字、计数（决定角度）、颜色。 */
    data class Slice(
        val name: String,
        val count: Int,
        val color: Int,
        /** true 表示这是聚合出的「其他」扇区。 */
        val isOthers: Boolean = false
    )

    /** 扇区点击回调；slice 为被点中的扇区。 */
    fun interface OnSliceClickListener {
        fun onSliceClick(slice: Slice)
    }

    companion object {
        const val GAP_DEGREES = 2.0f
        const val MAX_CHART_CATEGORIES = 5
        const val SINGLE_SLICE_GAP = 0.0f

        /**
         * Fixed colours indexed modulo their count, so index 15 reuses the first entry.
         */
        private val PALETTE = intArrayOf(
            R.color.chart_1,
            R.color.chart_2,
            R.color.chart_3,
            R.color.chart_4,
            R.color.chart_5,
            R.color.chart_6,
            R.color.chart_7,
            R.color.chart_8,
            R.color.chart_9,
            R.color.chart_10,
            R.color.chart_11,
            R.color.chart_12,
            R.color.chart_13,
            R.color.chart_14,
            R.color.chart_15
        )

        /** 色板每轮前几个槽位改读当前主题的这些属性；值是属性 id，非色资源 id。 */
        private val THEMED_SLOT_ATTRS = intArrayOf(
            com.google.android.material.R.attr.colorPrimary,
            com.google.android.material.R.attr.colorSecondary,
            com.google.android.material.R.attr.colorAccent
        )

        /** 槽位对应的主题属性；该槽位不走主题时返回 null。 */
        internal fun themedSlotAttr(index: Int): Int? =
            THEMED_SLOT_ATTRS.getOrNull(index % PALETTE.size)

        /**
         * 按序号取色板颜色：主题槽位解析主题属性，解析失败或结果不是颜色时
         * 回退到 [PALETTE] 固定色。
         */
        fun paletteColor(context: Context, index: Int): Int {
            val attr = themedSlotAttr(index)
            if (attr != null) {
                val value = TypedValue()
                if (context.theme.resolveAttribute(attr, value, true)) {
                    // An attribute that resolved to neither a resource reference nor an inline
                    // colour int cannot serve as a colour, so the fixed palette entry for the same
                    // slot is returned.
                    if (value.resourceId == 0 &&
                        value.type !in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT
                    ) {
                        return ContextCompat.getColor(context, PALETTE[index % PALETTE.size])
                    }
                    // A non-zero resource id means the attribute points at a colour resource,
                    // which is then loaded by id.
                    if (value.resourceId != 0) {
                        return ContextCompat.getColor(context, value.resourceId)
                    }
                    // Remaining case: the type is an inline colour, and data holds the ARGB value
                    // directly.
                    return value.data
                }
            }
            // Reached for non-themed slots and when the theme does not define the attribute.
            return ContextCompat.getColor(context, PALETTE[index % PALETTE.size])
        }

        fun paletteSize(): Int = PALETTE.size

        /** 「其他」聚合扇区的颜色。 */
        fun othersColorOf(context: Context): Int =
            ContextCompat.getColor(context, R.color.chart_others)
    }

    private var listener: OnSliceClickListener? = null

    /** 所有扇区计数之和。 */
    private var total: Int = 0

    private val slicePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    /** 复用的扇区外接矩形，onDraw 中不再分配。 */
    private val arcRect = RectF()

    private var slices: List<Slice> = emptyList()

    /** 按压中的扇区索引；-1 = 无按压。 */
    private var pressedIndex: Int = -1

    /** 本次手势按下时的扇区索引；-1 = 无。 */
    private var downIndex: Int = -1

    /**
     * Resets any press, because an old pressedIndex could point at a different or missing slice in
     * the new list.
     */
    fun setSlices(newSlices: List<Slice>) {
        slices = newSlices
        total = newSlices.sumOf { it.count }
        pressedIndex = -1
        downIndex = -1
        // A zero total gets no description because nothing is drawn for it.
        contentDescription = if (total == 0) null else buildDescription(newSlices, total)
        invalidate()
    }

    fun setOnSliceClickListener(l: OnSliceClickListener?) {
        listener = l
    }

    /** 无障碍摘要：报出总数与各扇区计数，而不依赖颜色。 */
    private fun buildDescription(slices: List<Slice>, total: Int): String {
        val parts = slices.joinToString("，") { "${it.name} ${it.count} 件" }
        return "共 $total 件，按分类：$parts"
    }

    /**
     * Uses the smaller offered size so the chart is square, raised to the suggested minimum height
     * if that is larger.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // 正方形：取两维短边。
        val size = minOf(
            MeasureSpec.getSize(widthMeasureSpec),
            MeasureSpec.getSize(heightMeasureSpec)
        ).coerceAtLeast(suggestedMinimumHeight)
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // An empty list or zero total draws nothing, which also keeps the sweep division below
        // away from a zero total.
        if (total <= 0 || slices.isEmpty()) return

        // Null when padding leaves no room; the arc rect is the largest padded square anchored at
        // the top-left padding corner.
        val basis = drawnSide() ?: return
        arcRect.set(
            paddingLeft.toFloat(),
            paddingTop.toFloat(),
            paddingLeft.toFloat() + basis,
            paddingTop.toFloat() + basis
        )

        // 单扇区时不设空隙（否则圆周留豁）；多扇区时先扣掉空隙再按比例分 sweep。
        val hasGap = slices.size > 1
        // With counts 1, 1 and 2 (total 4), the gaps take 6°, leaving 354°, so the sweeps are
        // 88.5°, 88.5° and 177°; starting at -90° they cover -90..-1.5, 0.5..89 and 91..268, and
        // the final gap brings the angle to 270°, i.e. back to -90°.
        val gapTotal = if (hasGap) GAP_DEGREES * slices.size else 0f
        val usable = 360f - gapTotal

        var startAngle = -90f
        slices.forEachIndexed { index, slice ->
            val sweep = if (total == 0) 0f else slice.count * usable / total
            slicePaint.color =
                if (index == pressedIndex) dim(slice.color) else slice.color  // 按压变暗
            canvas.drawArc(arcRect, startAngle, sweep, true, slicePaint)
            // The gap follows every slice, including the last, so sweeps plus gaps add up to
            // exactly 360°.
            startAngle += sweep + if (hasGap) GAP_DEGREES else SINGLE_SLICE_GAP
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false when there is nothing drawn lets the event reach views underneath.
        if (total <= 0 || slices.isEmpty()) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val hit = hitTest(event.x, event.y)
                if (hit < 0) return false  // 未按在扇区上，不消费事件
                pressedIndex = hit
                downIndex = hit
                invalidate()
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val hit = hitTest(event.x, event.y)
                // Sliding off the wedge that went down sets pressedIndex to -1, and sliding back
                // restores it; the gesture stays consumed either way.
                val shown = if (hit == downIndex) hit else -1
                if (shown != pressedIndex) {
                    pressedIndex = shown
                    invalidate()
                }
                return true
            }

            MotionEvent.ACTION_UP -> {
                val hit = hitTest(event.x, event.y)
                // Captured before the reset so the click check can still compare against the wedge
                // that went down.
                val pressed = pressedIndex
                pressedIndex = -1
                invalidate()
                // 抬起时仍在按下的同一扇区上才算点击。
                if (hit >= 0 && hit == pressed) {
                    // performClick runs before the listener so the view's standard click handling
                    // and accessibility click event happen for every slice tap.
                    performClick()
                    listener?.onSliceClick(slices[hit])
                }
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                pressedIndex = -1
                invalidate()
                return true
            }

            else -> return super.onTouchEvent(event)
        }
    }

    override fun performClick(): Boolean {
        // Always reports the click as handled, whether or not a plain click listener is set.
        super.performClick()
        return true
    }

    /**
     * 返回 (x, y) 落在的扇区索引；在圆外或不在任何扇区上时返回 -1。
     * 角度以 12 点方向为 0°、顺时针增长，与 onDraw 的 -90° 起始角一致。
     */
    private fun hitTest(x: Float, y: Float): Int {
        // Uses the same padded square as onDraw, so the hit circle matches the drawn circle.
        val side = drawnSide() ?: return -1
        val radius = side / 2f
        val cx = paddingLeft + radius
        val cy = paddingTop + radius
        val dx = (x - cx).toDouble()
        val dy = (y - cy).toDouble()
        if (Math.hypot(dx, dy).toFloat() > radius) return -1

        // atan2 measures from 3 o'clock with y pointing down, so adding 90° puts 12 o'clock at 0°;
        // in the 1, 1, 2 example a point straight above the centre gives 0° (first wedge) and a
        // point straight left gives 270° (third wedge).
        var angle = Math.toDegrees(Math.atan2(dy, dx)).toFloat()
        angle += 90f  // 旋转到 12 点 = 0°
        if (angle < 0f) angle += 360f

        val hasGap = slices.size > 1
        val gapTotal = if (hasGap) GAP_DEGREES * slices.size else 0f
        val usable = 360f - gapTotal
        var start = 0f
        slices.forEachIndexed { index, slice ->
            val sweep = slice.count * usable / total
            if (angle >= start && angle < start + sweep) return index
            start += sweep + if (hasGap) GAP_DEGREES else SINGLE_SLICE_GAP
        }
        return -1
    }

    /** 扣除 padding 后可用的正方形边长；无可用空间时返回 null。 */
    private fun drawnSide(): Float? {
        val side = minOf(
            width - paddingLeft - paddingRight,
            height - paddingTop - paddingBottom
        ).toFloat()
        if (side <= 0f) return null
        return side
    }

    /** 按序号取色板颜色，供图例与扇区共用。 */
    fun colorFor(index: Int): Int =
        paletteColor(context, index)

    /** 「其他」聚合扇区的颜色。 */
    fun othersColor(): Int = othersColorOf(context)

    /** 按压变暗：RGB 各乘 0.82，结果完全不透明。 */
    private fun dim(color: Int): Int {
        // Each channel is scaled and truncated, e.g. 200 becomes 164; alpha is forced to 0xff
        // instead of being carried over.
        val r = ((color shr 16 and 0xff) * 0.82f).toInt()
        val g = ((color shr 8 and 0xff) * 0.82f).toInt()
        val b = ((color and 0xff) * 0.82f).toInt()
        return (r shl 16) or 0xff000000.toInt() or (g shl 8) or b
    }
}
