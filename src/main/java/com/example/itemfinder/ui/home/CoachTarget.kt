/*
 * Bundles what the coach-mark overlay needs for one spotlight: the target view, the cutout shape,
 * the body copy and an optional vertical inset. This lets each renderer describe its own hold
 * control.
 */
package com.example.itemfinder.ui.home

import android.view.View
import androidx.annotation.StringRes
import com.example.itemfinder.R
import com.example.itemfinder.ui.widget.CoachMarkOverlay

/**
 * The [View] to spotlight for the Home hold-to-talk coach mark, plus the cutout shape and body
 * copy its renderer needs. Returned by [HomeStyleRenderer.coachTarget].
 *
 * @param shape the spotlight cutout shape (see [CoachMarkOverlay.Shape]).
 * @param holdBodyRes the step's body-copy string resource.
 * @param insetY vertical inset of the spotlight cutout; 0 by default.
 */
data class CoachTarget(
    val view: View,
    val shape: CoachMarkOverlay.Shape,
    @StringRes val holdBodyRes: Int,
    val insetY: Float = 0f,
) {
    /**
     * round fixes the shape to CIRCLE and uses the round-button copy, leaving insetY at 0.
     */
    companion object {
        /** A round hold button, spotlighted as a circle. */
        fun round(button: View): CoachTarget = CoachTarget(
            view = button,
            shape = CoachMarkOverlay.Shape.CIRCLE,
            holdBodyRes = R.string.coach_hold_body_round,
        )
    }
}
