/*
 * Tests whether a touch point falls inside the bottom talk button, padding its height evenly above
 * and below up to a minimum.
 */
package com.example.itemfinder.service

/**
 * 底部说话按钮的触控区命中判定（纯函数，无 Android 依赖）。
 */
object LocationTapZone {

    /**
     * 触点 ([x]/[y], px) 是否落在按钮（水平 [left, right)，垂直 [top, bottom)）的最小
     * 触控区内：横向无扩展；纵向高度不足 [minHeightPx] 时上下各扩展差值的一半，
     * ≥ [minHeightPx] 时即为实际区域。
     */
    fun hits(
        x: Float, y: Float,
        left: Int, top: Int, right: Int, bottom: Int,
        minHeightPx: Int
    ): Boolean {
        if (right <= left || bottom <= top) return false
        if (x < left || x >= right) return false
        // A 30 px button with a 48 px minimum gets an extra of 9, which accepts y from top-9 up to
        // bottom+9.
        val extra = (minHeightPx - (bottom - top)).coerceAtLeast(0) / 2f
        return y >= top - extra && y < bottom + extra
    }
}
