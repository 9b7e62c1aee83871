/*
 * Holds dp constants and a pure function that picks the tip card's bottom edge.
 */
package com.example.itemfinder.ui.home

/**
 * Vertical spacing, in dp, used when placing the post-query tip card relative to the lifted
 * voice button.
 */
object HomeDockSpacing {

    const val LIFT_DP = 16f
    /**
     * For example, a tip bottom of 100 and a button top of 90 give max(116, 110) = 116.
     */
    const val TIP_GAP_DP = 20f

    /**
     * @param protoTipBottomDp the tip card's bottom edge in dp
     * @param liftedButtonTopDp the voice button's top edge in dp, after applying the lift
     * @return the larger of the tip bottom plus [LIFT_DP] and the button top plus [TIP_GAP_DP]
     */
    fun tipBottomDp(protoTipBottomDp: Float, liftedButtonTopDp: Float): Float =
        maxOf(
            protoTipBottomDp + LIFT_DP,
            liftedButtonTopDp + TIP_GAP_DP,
        )
}
