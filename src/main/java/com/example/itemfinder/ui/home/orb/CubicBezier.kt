/*
 * Maps animation progress through a cubic Bézier whose endpoints are fixed at (0,0) and (1,1).
 * getInterpolation solves x(t) = input for t, then returns y(t); inputs outside 0..1 return the
 * endpoints. Control y values above 1, such as SPRING's 1.3, let the output overshoot: at t = 0.7
 * SPRING gives about 1.03.
 */
package com.example.itemfinder.ui.home.orb

import android.view.animation.Interpolator
import kotlin.math.abs

/**
 * 三次贝塞尔插值器。
 * 用牛顿法 + 二分兜底解出 x(t)=input 的 t，再求 y(t)。
 */
class CubicBezier(private val x1: Float, private val y1: Float,
                  private val x2: Float, private val y2: Float) : Interpolator {

    override fun getInterpolation(input: Float): Float {
        if (input <= 0f) return 0f
        if (input >= 1f) return 1f
        return coord(solveT(input), y1, y2)   // 采样 y
    }

    /** 解 x(τ)=input：先牛顿迭代，残差不够小时改用二分。 */
    private fun solveT(input: Float): Float {
        // Starting from t = input is already exact when x(t) is linear.
        var t = input
        repeat(8) {
            val err = coord(t, x1, x2) - input
            if (abs(err) < 1e-5f) return t
            val d = ddx(t)
            // Newton step t ← t − (x(t) − input) / x′(t).
            if (abs(d) >= 1e-6f) t -= err / d    // 斜率接近 0 时不更新
        }
        // Bisection over 0..1 relies on x(t) increasing, which holds when x1 and x2 lie in 0..1; a
        // negative error means t is too small.
        var lo = 0f; var hi = 1f; var mid = input
        repeat(30) {
            val err = coord(mid, x1, x2) - input
            if (abs(err) < 1e-5f) return mid
            if (err < 0) lo = mid else hi = mid
            mid = (lo + hi) / 2f
        }
        return mid
    }

    /**
     * Bernstein form with P0 = 0 and P3 = 1, so only the two control terms and t³ remain; e.g. t =
     * 0.5 with p1 = p2 = 0.25 gives 0.3125.
     */
    private fun coord(t: Float, p1: Float, p2: Float): Float {
        val u = 1 - t
        return 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t
    }

    private fun ddx(t: Float): Float {
        val u = 1 - t
        // Derivative dx/dt, used as the Newton slope.
        return 3 * u * u * x1 + 6 * u * t * (x2 - x1) + 3 * t * t * (1 - x2)
    }

    companion object {
        val SPRING = CubicBezier(0.2f, 1.3f, 0.35f, 1f)
        val EASE = CubicBezier(0.22f, 0.8f, 0.24f, 1f)
        /** CSS 内置 ease = cubic-bezier(.25,.1,.25,1)。 */
        val CSS_EASE = CubicBezier(0.25f, 0.1f, 0.25f, 1f)
        val EASE_IN_OUT = CubicBezier(0.42f, 0f, 0.58f, 1f)
    }
}
