/*
 * Sizes the landscape voice dock. [fit] first runs the three-phase [fitIn] on the dock's own
 * height. If that shrinks the tip row, it runs it again with room taken from below and keeps
 * whichever gives the larger scale. [touchSpan] separately widens a short interval to a minimum
 * length within limits.
 */
package com.example.itemfinder.ui.widget

import kotlin.math.max
import kotlin.math.min

/**
 * Pure sizing for the landscape voice dock: the transcript box, the tip row
 * above it and the mic ring, which can grow to [ringMaxDiameter] and need more
 * room than the box itself.
 *
 * Quantities are fitted in this order:
 *
 * 1. the transcript box's height, between the ring's floor and [fullBoxHeight];
 * 2. a shared scale that still keeps the box at [fabSize] or more;
 * 3. the tip row's scale alone, with the box held at [fabSize].
 */
internal object LandscapeDockFit {

    /**
     * borrowBelow is nonzero only when the borrowed fit wins in [fit].
     */
    data class Fit(
        val voiceBoxHeight: Float,
        val scale: Float,
        val borrowBelow: Float = 0f,
    )

    /**
     * A touch target must be given at least this much room.
     */
    const val MIN_TOUCH_DP = 44f

    /**
     * Fits the dock, borrowing up to [borrowableBelow] of the room below it
     * when that gives a strictly larger scale than the dock alone.
     */
    fun fit(
        dockHeight: Float,
        tipRowHeight: Float,
        fullBoxHeight: Float,
        fabSize: Float,
        ringMaxDiameter: Float,
        belowSlack: Float,
        borrowableBelow: Float = 0f,
        aboveSlack: Float = Float.MAX_VALUE,
    ): Fit {
        // The ring's slack is bounded by the tighter of the room below and above.
        val neutral = fitIn(
            dockHeight, tipRowHeight, fullBoxHeight, fabSize, ringMaxDiameter,
            min(belowSlack, aboveSlack),
        )
        // A scale below 1 shrinks the tip — pay for it with room below
        // instead, when borrowing buys a strictly larger fit.
        val loan = min(borrowableBelow, belowSlack)
        if (neutral.scale >= 1f || loan <= 0f) return neutral
        val borrowed = fitIn(
            dockHeight + loan, tipRowHeight, fullBoxHeight, fabSize, ringMaxDiameter,
            min(belowSlack - loan, aboveSlack),
        )
        // The borrowed fit must give a strictly larger scale, because the loan also comes out of
        // the ring's slack. With dock 80, tip 30, full 80, FAB 40, ring 72 and slack 4, the
        // neutral scale is about 0.863. The retry at dock 84 with slack 0 reaches only about
        // 0.824.
        return if (borrowed.scale > neutral.scale) {
            borrowed.copy(borrowBelow = loan)
        } else {
            neutral
        }
    }

    private fun fitIn(
        dockHeight: Float,
        tipRowHeight: Float,
        fullBoxHeight: Float,
        fabSize: Float,
        ringMaxDiameter: Float,
        ringSlack: Float,
    ): Fit {
        // A dock with no height gets the full box at scale 1.
        if (dockHeight <= 0f) return Fit(fullBoxHeight, scale = 1f, borrowBelow = 0f)

        val ringSafe = 2 * ringSlack
        // The box never goes below the FAB or the ring less its slack, and the
        // floor can never exceed the full box height.
        val voiceInteriorFloor = min(
            fullBoxHeight,
            max(fabSize, ringMaxDiameter - ringSafe),
        )
        // Phase 1: give the transcript box as much height as the dock allows.
        val boxFit = (dockHeight - tipRowHeight)
            .coerceIn(voiceInteriorFloor, fullBoxHeight)
        // Example: with dock 100, tip 30, full 80, FAB 40, ring 72 and slack 4, the floor is 64
        // and the box is 70. Since 30 + 70 fits, the scale stays 1.
        if (tipRowHeight + boxFit <= dockHeight) return Fit(boxFit, scale = 1f, borrowBelow = 0f)

        // Phase 2: scale tip row and ring together, as long as the box that
        // results is still at least [fabSize].
        val ringScale = (dockHeight + ringSafe) / (tipRowHeight + ringMaxDiameter)
        // With the same inputs and dock 80, ringScale is 88/102, about 0.863. ringFit is 72 -
        // 8/0.863, about 62.7, which is above the FAB, so the box is 62.7.
        val ringFit = ringMaxDiameter - ringSafe / ringScale
        if (ringFit >= fabSize) {
            return Fit(min(ringFit, voiceInteriorFloor), scale = min(1f, ringScale), borrowBelow = 0f)
        }

        // Phase 3: hold the box at [fabSize] and scale the tip row alone.
        val tipScale = (dockHeight / (tipRowHeight + fabSize)).coerceAtMost(1f)
        return Fit(fabSize, scale = tipScale, borrowBelow = 0f)
    }

    fun touchSpan(start: Float, end: Float, minLength: Float, limitStart: Float, limitEnd: Float): Pair<Float, Float> {
        // A short span grows by half the shortfall on each side. The limits are first widened to
        // include the original span, so it never shrinks.
        if (end - start >= minLength) return start to end
        val safeStart = min(limitStart, start)
        val safeEnd = max(limitEnd, end)
        val shortfall = minLength - (end - start)
        var newStart = start - shortfall / 2f
        var newEnd = end + shortfall / 2f
        if (newStart < safeStart) {
            newEnd += safeStart - newStart
            newStart = safeStart
        }
        if (newEnd > safeEnd) {
            newStart -= newEnd - safeEnd
            newEnd = safeEnd
        }
        // Overflow past one limit moves to the other side, and when both limits are tight the span
        // stays short of minLength. Example: 10..30 with min 44 and limits 0..100 gives -2..42,
        // which shifts to 0..44.
        return max(newStart, safeStart) to newEnd
    }
}
