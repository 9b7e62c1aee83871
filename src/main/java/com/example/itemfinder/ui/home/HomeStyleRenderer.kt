package com.example.itemfinder.ui.home

import android.view.View
import com.google.android.material.snackbar.Snackbar

/**
 * Renders a [HomeStyle]'s visual presentation of the Home tab. Created via
 * [HomeStyleRenderers.create].
 */
interface HomeStyleRenderer {
    /** Re-applies per-visit state when the Home screen resumes. */
    fun onResume() = Unit

    /** Called after the stored items change. */
    fun onItemsChanged() = Unit

    /** Reflects a [HomePhase] change. */
    fun onPhase(phase: HomePhase)

    /** A normalized live microphone level. */
    fun onVolume(level: Float) = Unit

    /** Stops any style-drawn continuous animation before the renderer is discarded. */
    fun release() = Unit

    /** Shows the result of a query. */
    fun onQueryShown(locations: List<String>) = Unit

    /** Shows the result of a record. */
    fun onRecordShown(location: String?, addedCount: Int, token: Any) = Unit

    /** Restores any state changed by [onRecordShown]. */
    fun onRecordUndo(token: Any) = Unit

    /** Styles the undo bar's [Snackbar] chrome. */
    fun styleUndoBar(snackbar: Snackbar) = Unit

    /** The view that should host the undo bar's [Snackbar], or null for the default anchor. */
    fun undoAnchor(): View? = null

    /** Re-applies this style's look to the result card. */
    fun restyleResultCard() = Unit

    /** The view the hold-to-talk coach mark should spotlight, or null to skip that step. */
    fun coachTarget(): CoachTarget? = null
}
