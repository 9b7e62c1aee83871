/*
 * Fits a landscape card's column so that its viewport, the column less both paddings, reaches
 * minViewport. The deficit is borrowed from the slack above and below first. Any remainder then
 * shrinks both paddings in proportion toward minPad.
 */
package com.example.itemfinder.ui.widget

import kotlin.math.max
import kotlin.math.min

/**
 * Pure vertical-slack sizing for landscape overlay cards.
 *
 * When the column leaves less than [minViewport] for the viewport, the deficit
 * is borrowed from the room above and below the card. Whatever remains may
 * still shrink the paddings, down to [minPad] each.
 */
internal object LandscapeResultFit {

    data class Fit(
        val borrowTop: Float,
        val borrowBottom: Float,
        val padTop: Float,
        val padBottom: Float,
    )

    const val MIN_PAD_DP = 6f
    const val MIN_VIEWPORT_DP = 100f

    fun fit(
        columnHeight: Float,
        padTop: Float,
        padBottom: Float,
        borrowableTop: Float,
        borrowableBottom: Float,
        minViewport: Float,
        minPad: Float,
    ): Fit {
        val neutral = Fit(
            borrowTop = 0f,
            borrowBottom = 0f,
            padTop = padTop,
            padBottom = padBottom,
        )
        if (columnHeight <= 0f) return neutral

        // Example: a column of 120 with pads of 20 each leaves 80, a deficit of 20.
        val deficit = minViewport - (columnHeight - padTop - padBottom)
        if (deficit <= 0f) return neutral

        // Borrow vertically centered when possible; otherwise spill any shortfall
        // to the side with room. The final clamp also avoids negative borrowing when
        // a caller passes undersized slack values.
        val borrowTop = min(
            borrowableTop,
            max(deficit / 2f, deficit - borrowableBottom),
        ).coerceAtLeast(0f)
        // With 3 borrowable above and 2 below, the top takes min(3, max(10, 18)) = 3 and the
        // bottom takes min(2, 17) = 2, leaving 15.
        val borrowBottom = min(
            borrowableBottom,
            deficit - borrowTop,
        ).coerceAtLeast(0f)

        val remaining = deficit - (borrowTop + borrowBottom)
        val adjustableTop = max(0f, padTop - minPad)
        val adjustableBottom = max(0f, padBottom - minPad)
        // If nothing is left to cover, or the pads are already at minPad, the pads stay as they
        // are and the deficit may stay partly unmet.
        if (remaining <= 0f || adjustableTop + adjustableBottom <= 0f) {
            return Fit(
                borrowTop = borrowTop,
                borrowBottom = borrowBottom,
                padTop = padTop,
                padBottom = padBottom,
            )
        }

        // Capping at 1 keeps each pad at or above minPad. Example: 15 over 14 + 14 with minPad 6
        // shrinks each pad by 7.5 to 12.5, which restores the 100 viewport.
        val shrink = min(1f, remaining / (adjustableTop + adjustableBottom))
        return Fit(
            borrowTop = borrowTop,
            borrowBottom = borrowBottom,
            padTop = padTop - adjustableTop * shrink,
            padBottom = padBottom - adjustableBottom * shrink,
        )
    }
}
