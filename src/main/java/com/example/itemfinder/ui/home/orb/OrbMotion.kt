/*
 * Holds the orb home's pure motion helpers: the orb's pose for each home phase, the greeting for
 * an hour of day, the volume smoothing and the mist's drift periods, swell and back-and-forth
 * easing. No state is kept, so callers pass in every value.
 */
package com.example.itemfinder.ui.home.orb

import androidx.annotation.StringRes
import com.example.itemfinder.R
import com.example.itemfinder.ui.home.HomePhase

/** 光球首页的动效常量与纯函数。 */
object OrbMotion {

    /**
     * Where the orb stands in a phase: [liftDp] above its stage centre and at [scale], or back
     * down at the dock when [atDock] is set.
     */
    data class Pose(val liftDp: Float, val scale: Float, val atDock: Boolean = false)

    /** 三个雾团漂移一个来回的秒数：空闲慢、处理中快。 */
    val MIST_PERIODS_IDLE = floatArrayOf(14f, 17f, 15.5f)
    val MIST_PERIODS_PROCESSING = floatArrayOf(5f, 6f, 5.5f)

    /** 各阶段光球的位置与大小：听写时抬高放大，处理时略收，出结果时回到底部变小。 */
    fun pose(phase: HomePhase): Pose = when (phase) {
        HomePhase.IDLE -> Pose(0f, 1f)
        HomePhase.LISTENING -> Pose(20f, 1.08f)
        HomePhase.PROCESSING -> Pose(20f, 0.92f)
        HomePhase.RESULT -> Pose(0f, 0.56f, atDock = true)
    }

    /** 按小时取问候语：5–11 早上，11–13 中午，13–18 下午，18–23 晚上，其余夜深。 */
    @StringRes
    fun greetingRes(hour: Int): Int = when (hour) {
        in 5..10 -> R.string.home_greet_morning
        in 11..12 -> R.string.home_greet_noon
        in 13..17 -> R.string.home_greet_afternoon
        in 18..22 -> R.string.home_greet_evening
        else -> R.string.home_greet_late_night
    }

    /** 每帧把音量往目标靠：上升快、回落慢。 */
    fun smoothVolume(current: Float, target: Float): Float {
        val k = if (target > current) 0.35f else 0.12f
        return current + (target - current) * k
    }

    /** 说话时雾整体放大，音量 1 时大 12%。 */
    fun mistScale(volume: Float): Float = 1f + 0.12f * volume.coerceIn(0f, 1f)

    /** 周期数 → 0..1..0 往返，两端缓动；cycle 0.5 处到 1。 */
    fun alternateEase(cycle: Float): Float {
        val t = (cycle * 2f) % 2f
        val p = if (t <= 1f) t else 2f - t
        return CubicBezier.EASE_IN_OUT.getInterpolation(p)
    }
}
