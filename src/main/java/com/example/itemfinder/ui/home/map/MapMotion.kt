/*
 * Holds shared constants and pure frame functions for the map home screen's motion and layout. The
 * frame functions clamp progress to 0..1 and return transforms that animators apply on each frame.
 * Sizes are in dp or sp, and callers convert them. The layout helpers fit the room grid's row
 * heights to the available space.
 */
package com.example.itemfinder.ui.home.map

import com.example.itemfinder.ui.home.HomeDockSpacing
import com.example.itemfinder.ui.home.orb.CubicBezier

/** Timings, sizes and curves for the map home screen. */
object MapMotion {
    const val HIT_SCALE = 1.04f
    const val WAKE_SCALE = 1.035f
    const val WAKE_LIFT_DP = 6f
    const val WAKE_STROKE_DP = 2f
    const val RESULT_SATURATION = 0.8f
    const val RESULT_BLUR_DP = 1.5f

    const val FAB_BOTTOM_DP = 18f
    const val FAB_BOTTOM_LIFTED_DP = 34f
    const val FAB_DP = 84f
    const val FAB_ICON_DP = 32f
    /**
     * End value of the FAB processing pulse in MapFabLook, which shrinks to 0.9 and back.
     */
    const val FAB_PULSE_SCALE = 0.9f
    const val FAB_PULSE_MS = 1200L
    const val RIPPLE_IDLE_MS = 3200L
    const val RIPPLE_LISTEN_MS = 1600L
    const val RIPPLE_BASE_SCALE = 0.75f
    const val RIPPLE_VOLUME_SCALE = 0.9f
    const val RIPPLE_TO_SCALE = 2.6f
    const val RIPPLE_FROM_ALPHA = 0.55f
    const val RIPPLE_STROKE_DP = 2f

    const val SWEEP_MS = 1300L
    const val SWEEP_STAGGER_MS = 90L

    const val DIM_MS = 400L
    const val DIM_SATURATION = 0.5f
    const val DIM_ALPHA = 0.78f

    const val EMERGE_QUERY_DELAY_MS = 380L
    const val EMERGE_MS = 620L
    const val EMERGE_RECORD_TAIL_MS = 650L
    const val EMERGE_FROM_ALPHA = 0.2f
    val EMERGE_CURVE = CubicBezier(0.2f, 1.1f, 0.3f, 1.0f)
    const val ROOM_MOVE_MS = 550L
    const val ROOM_COLOR_MS = 450L
    const val PIN_DROP_MS = 750L
    const val PIN_STAGGER_MS = 260L
    const val COUNT_AFTER_PIN_MS = 520L
    /**
     * Tail plus one stagger per pin: with MAX_PINS of 2 this gives 650 + 260 * 2 = 1170 ms.
     */
    fun recordEmergeDelayMs(pins: Int): Long =
        EMERGE_RECORD_TAIL_MS + PIN_STAGGER_MS * pins
    const val BUMP_MS = 500L
    const val ROOM_HEIGHT_DP = 128f
    const val ROOM_MIN_HEIGHT_DP = 96f
    const val PIN_FALL_DP = 240f
    val PIN_CURVE = CubicBezier(0.3f, 1.5f, 0.5f, 1f)
    private val EASE_OUT = CubicBezier(0f, 0f, 0.58f, 1f)

    const val BOB_MS = 7000L
    const val BOB_DP = 3f
    const val BOB_STAGGER_MS = 1100L
    const val LIVE_RISE_MS = 500L
    const val LIVE_FADE_MS = 300L
    const val LIVE_RISE_DP = 12f

    /**
     * Matches the divisor of 2 that rows uses.
     */
    const val COLUMNS = 2
    const val MAX_PINS = 2
    const val GRID_SIDE_DP = 18f
    private const val SAFE_TOP = 47f
    /**
     * Evaluates to 47 + 56 = 103 dp.
     */
    const val GRID_TOP_DP = SAFE_TOP + 56f
    const val HEADER_START_DP = 22f
    const val HEADER_TOP_DP = 9f
    const val HEADER_END_DP = 10f
    const val ICONS_TOP_DP = 2f
    const val ICON_BUTTON_DP = 44f
    const val TITLE_SP = 30f
    const val TITLE_LETTER_SPACING = 0.02f
    const val STATS_SP = 14f
    const val STATS_TOP_DP = 2f
    const val LIVE_SIDE_DP = HEADER_START_DP
    const val PIN_TOP_DP = 12f
    const val PIN_END_DP = 14f
    const val PIN_NEXT_END_DP = 40f
    const val PIN_DP = 30f
    const val ROOM_RADIUS_DP = 26f
    const val GRID_GAP_DP = 12f
    const val GRID_LIVE_SCALE = 0.96f
    const val GRID_LIVE_LIFT_DP = 6f
    const val GRID_MOVE_MS = 600L
    const val ROOM_PAD_TOP_DP = 16f
    const val ROOM_PAD_H_DP = 16f
    const val ROOM_PAD_BOTTOM_DP = 14f
    const val ROOM_ICON_DP = 30f
    const val ROOM_NAME_SP = 17f
    const val ROOM_COUNT_TOP_DP = 1f
    const val ROOM_COUNT_SP = 13f

    private const val SAFE_BOTTOM = 34f
    /**
     * Evaluates to 34 + 80 = 114 dp.
     */
    const val TIP_BOTTOM_DP = SAFE_BOTTOM + 80f
    /**
     * Not const because it calls a function, so it is computed when MapMotion is first
     * initialized.
     */
    val TIP_BOTTOM_LIFTED_DP = HomeDockSpacing.tipBottomDp(TIP_BOTTOM_DP, 118f)
    const val LIVE_BOTTOM_DP = SAFE_BOTTOM + 128f
    /**
     * Lifts the live bottom by the same amount the tip is lifted, keeping their 162 - 114 = 48 dp
     * gap.
     */
    val LIVE_BOTTOM_LIFTED_DP = TIP_BOTTOM_LIFTED_DP - TIP_BOTTOM_DP + LIVE_BOTTOM_DP
    const val UNDO_BOTTOM_DP = SAFE_BOTTOM + 88f
    const val UNDO_BOTTOM_LIFTED_DP = 138f
    /**
     * Evaluates to 34 + 115 = 149 dp.
     */
    const val CARD_TOP_DP = SAFE_BOTTOM + 115f
    const val CARD_SIDE_DP = 18f
    const val CARD_RADIUS_DP = 26f
    const val CARD_PAD_H_DP = 20f
    const val CARD_PAD_TOP_DP = 20f
    const val CARD_PAD_BOTTOM_DP = 18f

    const val LABEL_SP = 13f
    const val LABEL_LETTER_SPACING = 0.08f
    const val SAY_SP = 21f
    const val SAY_LINE_HEIGHT = 1.45f
    const val SAY_TOP_DP = 6f
    const val BUBBLE_PAD_H_DP = 18f
    const val BUBBLE_PAD_V_DP = 14f
    const val BUBBLE_RADIUS_DP = 22f
    const val BUBBLE_TAIL_RADIUS_DP = 6f

    val RIPPLE_OFFSETS = floatArrayOf(0f, 0.33437502f, 0.66562504f)

    data class PinFrame(
        /** Up-negative translation relative to the final slot. */
        val dy: Float,
        val sx: Float,
        val sy: Float,
        val alpha: Float,
    )

    /** 0..1: falls with squash over the first 70 percent, then the y-scale rebounds from 82 to 100 percent. */
    fun pinFrame(t: Float): PinFrame {
        // While eased progress e runs 0 to 1 over the first 70 percent, dy rises from -240 dp to
        // 0, x-scale grows from 0.8 to 1 and y-scale from 0.8 to 0.82. The last 30 percent only
        // lifts the y-scale, and alpha fades in over the first 45 percent.
        val p = t.coerceIn(0f, 1f)
        val fall = if (p <= 0.7f) {
            val e = PIN_CURVE.getInterpolation(p / 0.7f)
            Triple(-PIN_FALL_DP * (1f - e), lerp(0.8f, 1f, e), lerp(0.8f, 0.82f, e))
        } else {
            val e = PIN_CURVE.getInterpolation((p - 0.7f) / 0.3f)
            Triple(0f, 1f, lerp(0.82f, 1f, e))
        }
        val alpha = if (p >= 0.45f) 1f else PIN_CURVE.getInterpolation(p / 0.45f)
        return PinFrame(fall.first, fall.second, fall.third, alpha)
    }

    fun bumpFrame(t: Float): Pair<Float, Float> {
        val p = t.coerceIn(0f, 1f)
        // Intensity rises over the first 40 percent on the SPRING curve and falls back over the
        // remaining 60 percent.
        val intensity = if (p <= 0.4f) {
            CubicBezier.SPRING.getInterpolation(p / 0.4f)
        } else {
            1f - CubicBezier.SPRING.getInterpolation((p - 0.4f) / 0.6f)
        }
        // Returns an offset of -6 times intensity and a scale from 1 to 1.25; at peak intensity 1
        // this is (-6, 1.25).
        return -6f * intensity to lerp(1f, 1.25f, intensity)
    }

    fun rippleRing(phase: Float): Pair<Float, Float> {
        // A ring grows from scale 1 to 2.6 while alpha fades from 0.55 to 0; at eased value 0.5
        // this gives scale 1.8 and alpha 0.275.
        val e = EASE_OUT.getInterpolation(phase.coerceIn(0f, 1f))
        return lerp(1f, RIPPLE_TO_SCALE, e) to lerp(RIPPLE_FROM_ALPHA, 0f, e)
    }

    /**
     * Volume is clamped first: 0 gives 0.75, 0.5 gives 1.2 and 1 gives 1.65.
     */
    fun rippleGroupScale(volume: Float): Float =
        RIPPLE_BASE_SCALE + RIPPLE_VOLUME_SCALE * volume.coerceIn(0f, 1f)

    fun roomHeightDp(availableDp: Float, rows: Int): Float {
        if (rows <= 0) return ROOM_HEIGHT_DP
        // Height is split evenly after the gaps and then clamped: 500 dp over 3 rows gives (500 -
        // 24) / 3 ≈ 158.7, clamped to 128; 300 dp gives 92, raised to 96.
        val fitted = (availableDp - GRID_GAP_DP * (rows - 1)) / rows
        return fitted.coerceIn(ROOM_MIN_HEIGHT_DP, ROOM_HEIGHT_DP)
    }

    /**
     * Ceiling division by 2: 5 cells give 3 rows and 0 cells give 0.
     */
    fun rows(cells: Int) = (cells + 1) / 2

    /**
     * True when there are no rows or each row would still get at least 96 dp; for 3 rows this
     * needs at least 3 * 96 + 24 = 312 dp.
     */
    fun dockLiftFits(availableLiftedDp: Float, rows: Int): Boolean =
        rows <= 0 || (availableLiftedDp - GRID_GAP_DP * (rows - 1)) / rows >= ROOM_MIN_HEIGHT_DP

    /**
     * t is not clamped, so any curve output outside 0..1 extrapolates past a and b.
     */
    private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t
}
