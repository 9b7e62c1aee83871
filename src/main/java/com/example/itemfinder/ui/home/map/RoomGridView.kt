/*
 * Lays out room cells in a two-column grid of equal-height rows. When there are no cells and
 * showEmpty is set, it instead paints a dashed placeholder card with an icon, a title and a hint
 * on its own canvas. bind reuses existing cells by room key and rebuilds the child list only when
 * the result differs. onMeasure sizes every child to half the inner width minus the gap by
 * roomHeightPx, and onLayout places children by index using the same arithmetic. Padding of
 * overscanPx on every side, together with disabled clipping, leaves room for children to draw past
 * the grid.
 */
package com.example.itemfinder.ui.home.map

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.TypedValue
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.example.itemfinder.R

/** 房间容器：2 列网格；空房间时画设计里的 dashed 占位卡（水印 + 标题 + hint）。 */
class RoomGridView(context: Context) : ViewGroup(context) {

    /**
     * Read once at construction and used by dp() for every dp-to-pixel conversion in this view.
     */
    private val density = resources.displayMetrics.density

    /** 四周留白，子项可画到网格之外。 */
    val overscanPx = dp(OVERSCAN_DP).toInt()
    /** 单元格等高。 */
    var roomHeightPx: Int = dp(MapMotion.ROOM_HEIGHT_DP).toInt()
        set(v) {
            // Skipping equal values avoids a needless layout pass. Both onMeasure and onLayout
            // read this height, so any real change must call requestLayout.
            if (field != v) {
                field = v; requestLayout()
            }
        }

    /**
     * Holds the current children in their on-screen order. Only bind replaces it, so it matches
     * what was last added.
     */
    var cells: List<RoomCellView> = emptyList()
        private set

    init {
        // 子项可越出自身边界绘制
        setClipChildren(false)
        // With clipChildren off as well, children may draw into the overscan padding.
        setClipToPadding(false)
        // A ViewGroup skips onDraw by default, and the empty placeholder is painted there.
        setWillNotDraw(false)
        // At density 3, overscanPx is 12dp × 3 = 36px on each side.
        setPadding(overscanPx, overscanPx, overscanPx, overscanPx)
    }

    var showEmpty = false
        set(v) {
            // Returning early keeps repeated assignments from re-announcing or re-laying out.
            if (field == v) return
            field = v
            // 空态是画在父布局上的占位，朗读时要主动说出来
            contentDescription = if (v) {
                "${context.getString(R.string.home_map_empty_title)}，${context.getString(R.string.home_map_empty_hint)}"
            } else null
            // YES makes the combined title and hint description reachable. AUTO returns the view
            // to the default once the placeholder is gone.
            importantForAccessibility = if (v) IMPORTANT_FOR_ACCESSIBILITY_YES
                                         else IMPORTANT_FOR_ACCESSIBILITY_AUTO
            // A layout pass is needed because onMeasure reserves two rows of height for the card;
            // invalidate paints or clears it.
            requestLayout(); invalidate()
        }

    /** 复用：按 key 对齐旧 cell。 */
    fun bind(rooms: List<HomeRoom>): List<RoomCellView> {
        // Cells whose room is null all map to the single null key, so at most one of them can be
        // reused.
        val old = cells.associateBy { it.room?.key }
        // Each room takes the old cell with the same key, or a fresh one. It is always rebound
        // with its new index, so content and position index stay current even when no views are
        // re-added.
        val new = rooms.mapIndexed { idx, room ->
            (old[room.key] ?: RoomCellView(context)).apply { bind(room, idx) }
        }
        // List equality compares the cell instances in order. If the same cells return in the same
        // order, the children stay attached; otherwise all views are removed and re-added in the
        // new order, and unmatched old cells are dropped.
        if (new != cells) {
            removeAllViews(); new.forEach { addView(it) }; cells = new
        }
        return cells
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The spec size is used whatever the spec mode, and the overscan padding is excluded from
        // the grid width.
        val inner = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val gap = dp(MapMotion.GRID_GAP_DP).toInt()
        // Integer division; e.g. an inner width of 300px with a 36px gap gives cells of (300 − 36)
        // / 2 = 132px.
        val cellW = (inner - gap) / MapMotion.COLUMNS
        for (i in 0 until childCount) {
            getChildAt(i).measure(
                MeasureSpec.makeMeasureSpec(cellW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(roomHeightPx, MeasureSpec.EXACTLY),
            )
        }
        // Row count comes from MapMotion.rows so that height follows that helper rather than plain
        // arithmetic here.
        val rowCount = MapMotion.rows(childCount)
        val contentH = when {
            // Example: 3 rows of 384px with 36px gaps give 3 × 384 + 2 × 36 = 1224px.
            rowCount > 0 -> rowCount * roomHeightPx + (rowCount - 1) * gap
            // With no children, the empty card still reserves two rows and one gap; otherwise only
            // the padding remains.
            showEmpty -> roomHeightPx * 2 + gap
            else -> 0
        }
        setMeasuredDimension(inner + paddingLeft + paddingRight,
            contentH + paddingTop + paddingBottom)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val gap = dp(MapMotion.GRID_GAP_DP).toInt()
        // Recomputed from the actual width, so it equals the measured cell width when the parent
        // keeps the measured size.
        val cellW = (width - paddingLeft - paddingRight - gap) / MapMotion.COLUMNS
        for (i in 0 until childCount) {
            // Children fill rows left to right; e.g. index 3 lands in column 1, row 1, at left =
            // paddingLeft + cellW + gap.
            val col = i % MapMotion.COLUMNS
            val row = i / MapMotion.COLUMNS
            val left = paddingLeft + col * (cellW + gap)
            val top = paddingTop + row * (roomHeightPx + gap)
            getChildAt(i).layout(left, top, left + cellW, top + roomHeightPx)
        }
    }

    // ── 空房间占位（canvas：dashed 框 + 水印 + 标题 + hint）──

    private val ink = ContextCompat.getColor(context, R.color.home_map_ink)
    private val ink2 = ContextCompat.getColor(context, R.color.home_map_ink2)
    /**
     * The dashes are 6dp on and 5dp off, in ink2 at 45% alpha (0.45 × 255 → 114).
     */
    private val dashPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = dp(1.5f)
        pathEffect = DashPathEffect(floatArrayOf(dp(6f), dp(5f)), 0f)
        color = ColorUtils.setAlphaComponent(ink2, (0.45f * 255).toInt())
    }
    private val titlePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 17f,
            resources.displayMetrics)
        typeface = Typeface.create(Typeface.DEFAULT, 600, false)   // weight 600
        color = ink
    }
    private val hintPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f,
            resources.displayMetrics)
        color = ink2
    }
    /**
     * Reused on every draw so onDraw does not allocate a rectangle per frame.
     */
    private val emptyBox = RectF()

    override fun onDraw(canvas: Canvas) {
        // The placeholder shows only when requested and when no cells are attached.
        if (!showEmpty || childCount > 0) return
        // Insetting by half the stroke width keeps the whole dashed stroke inside the padded area.
        val stroke = dashPaint.strokeWidth / 2
        emptyBox.set(paddingLeft + stroke, paddingTop + stroke,
            width - paddingRight - stroke, height - paddingBottom - stroke)
        val rad = dp(26f)
        canvas.drawRoundRect(emptyBox, rad, rad, dashPaint)

        val inset = dp(24f)

        // 内容整体垂直居中到卡片
        val iconDrawable = ContextCompat.getDrawable(context, R.drawable.ic_map_home)?.mutate()
        val iconSize = dp(30f).toInt()
        // Both text blocks wrap to the card width minus 24dp on each side. The width is kept at
        // least 1 so StaticLayout always gets a positive width.
        val wrap = (emptyBox.width() - 2 * inset).toInt().coerceAtLeast(1)

        // The title and the hint are laid out centered within the wrap width, and the hint uses
        // 1.3× line spacing.
        val tLayout = StaticLayout.Builder
            .obtain(context.getString(R.string.home_map_empty_title), 0,
                    context.getString(R.string.home_map_empty_title).length, titlePaint, wrap)
            .setAlignment(Layout.Alignment.ALIGN_CENTER).build()
        val hLayout = StaticLayout.Builder
            .obtain(context.getString(R.string.home_map_empty_hint), 0,
                    context.getString(R.string.home_map_empty_hint).length, hintPaint, wrap)
            .setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(0f, 1.3f).build()

        val iconGap = dp(12f)
        val titleTop = iconSize + iconGap
        // The block height stacks the icon, a 12dp gap, the title, 6dp and the hint. Starting y at
        // centerY − totalH / 2 centers the whole block: at density 3 with a 60px title and 120px
        // hint, totalH = 90 + 36 + 60 + 18 + 120 = 324, so a card centered at 400 starts at y =
        // 238.
        val totalH = iconSize + iconGap + tLayout.height + dp(6f) + hLayout.height
        var y = emptyBox.centerY() - totalH / 2f

        iconDrawable?.let {
            // The icon is centered on the full view width, which is also the card's center because
            // the padding is symmetric.
            val l = (width - iconSize) / 2
            it.setBounds(l, y.toInt(), l + iconSize, y.toInt() + iconSize)
            // The tint goes onto the mutated copy, so the shared drawable state loaded for this
            // resource is not changed.
            it.setTint(ink2)
            it.draw(canvas)
        }
        y += titleTop
        canvas.save()
        // StaticLayout draws at the origin, so the canvas is moved to the text box's top-left.
        // save/restore stops the shift from carrying over to the hint.
        canvas.translate(emptyBox.left + inset, y)
        tLayout.draw(canvas)
        canvas.restore()
        // Moves past the title plus a 6dp gap to the top of the hint.
        y += tLayout.height + dp(6f)
        canvas.save()
        canvas.translate(emptyBox.left + inset, y)
        hLayout.draw(canvas)
        canvas.restore()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The placeholder geometry depends on the view size, so a resize forces a repaint.
        super.onSizeChanged(w, h, oldw, oldh); invalidate()
    }

    private fun dp(v: Float) = v * density

    private companion object {
        const val OVERSCAN_DP = 12f
    }
}
