/*
 * Drives a smooth scroll on the item list toward one index, seeking in sized steps until the
 * target is laid out, then centering it. onTargetFound hands over only when FocusScrollPolicy
 * confirms the target is among the visible positions; onSeekTargetStep counts passes over the
 * target and, on the second, stops and asks the activity to recover. updateActionForInterimTarget
 * sizes each step from the remaining distance and the time since startedAt. The seeked flag and
 * the last accelerated speed carry the seek phase into deceleration timing, and onStop falls back
 * to recoverShortSeek when no handover happened.
 */
package com.example.itemfinder

import android.graphics.PointF
import android.os.SystemClock
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

import com.example.itemfinder.service.FocusScrollPolicy

// Smooth scroller that seeks toward a focused item and centers it once it is laid out.
class FocusScroller(
    private val activity: ItemListActivity,
    private val startedAt: Long,
    private val retargeted: Boolean,
    private val layoutManager: LinearLayoutManager,
    private val index: Int,
) : LinearSmoothScroller(activity) {
    /**
     * Set once a seek step is planned, or at start when retargeted; switches deceleration to the
     * after-seek rule.
     */
    private var seeked = false
    /**
     * True once the base class took over final positioning; read in onStop to decide on recovery.
     */
    private var handedOver = false
    /**
     * Number of seek steps that found the target already passed; the second one ends the scroll.
     */
    private var seekReversals = 0
    /**
     * Speed of the last accelerated seek step, or 0 when that step was not accelerated.
     */
    private var acceleratedSeekPxPerMs = 0f

    /**
     * Uses the uptime clock, so startedAt must come from SystemClock.uptimeMillis.
     */
    private fun elapsedMillis(): Long = SystemClock.uptimeMillis() - startedAt

    override fun onStart() {
        super.onStart()
        // A retargeted scroll starts out as already seeked.
        seeked = retargeted
        // Reset on every start so no speed or pass count carries over into a new run.
        acceleratedSeekPxPerMs = 0f
        seekReversals = 0
    }

    override fun onStop() {
        super.onStop()
        // Recover only when the target was never handed over and the seek did not
        // already recover from passing it.
        if (!handedOver && seekReversals <= 1) {
            activity.recoverShortSeek(layoutManager, this, index, startedAt)
        }
    }

    override fun onTargetFound(
        targetView: View,
        state: RecyclerView.State,
        action: RecyclerView.SmoothScroller.Action,
    ) {
        // Hand over only once the target is actually in the recycler and laid out.
        var streakFirst = Int.MAX_VALUE
        // Smallest and largest adapter positions among attached children; child order is not
        // relied on.
        var streakLast = Int.MIN_VALUE
        for (visible in 0 until layoutManager.childCount) {
            val child = layoutManager.getChildAt(visible) ?: continue
            val position = layoutManager.getPosition(child)
            streakFirst = minOf(streakFirst, position)
            streakLast = maxOf(streakLast, position)
        }
        val laidOut = targetView.parent === activity.recyclerItems
        if (!FocusScrollPolicy.foundTargetLaidOut(laidOut, targetPosition, streakFirst, streakLast)) {
            // Not laid out yet: take zero distance so the scroller keeps seeking.
            action.update(0, 0, 1, null)
            return
        }
        // The base class now sizes the move with calculateDyToMakeVisible and times it with
        // calculateTimeForDeceleration.
        super.onTargetFound(targetView, state, action)
        handedOver = true
    }

    override fun onSeekTargetStep(
        dx: Int,
        dy: Int,
        state: RecyclerView.State,
        action: RecyclerView.SmoothScroller.Action,
    ) {
        super.onSeekTargetStep(dx, dy, state, action)
        // With no children there are no positions to compare against.
        if (layoutManager.childCount == 0) return
        // Sign of the current vertical direction; without a target vector there is nothing to
        // check.
        val sign = mTargetVector?.y?.let { if (it > 0f) 1 else if (it < 0f) -1 else 0 } ?: return
        var streakFirst = Int.MAX_VALUE
        var streakLast = Int.MIN_VALUE
        for (visible in 0 until layoutManager.childCount) {
            val child = layoutManager.getChildAt(visible) ?: continue
            val position = layoutManager.getPosition(child)
            streakFirst = minOf(streakFirst, position)
            streakLast = maxOf(streakLast, position)
        }
        if (FocusScrollPolicy.passedOverTarget(targetPosition, streakFirst, streakLast, sign)) {
            // The first pass re-plans a step back toward the target; a second means it keeps
            // overshooting, so stop and let the activity recover.
            seekReversals++
            if (seekReversals > 1) {
                // Saved before stop(), because stopping resets targetPosition.
                val targetIndex = targetPosition
                stop()
                activity.recoverPassedFocus(layoutManager, targetIndex, startedAt)
                return
            }
            updateActionForInterimTarget(action)
        }
    }

    override fun updateActionForInterimTarget(action: RecyclerView.SmoothScroller.Action) {
        val vector = computeScrollVectorForPosition(targetPosition)
        // With no vertical direction or nothing laid out, the base behaviour plans the step.
        if (vector == null || vector.y == 0f || layoutManager.childCount == 0) {
            super.updateActionForInterimTarget(action)
            return
        }
        // Any planned step switches deceleration to the after-seek timing.
        seeked = true
        var streakFirst = Int.MAX_VALUE
        var streakLast = Int.MIN_VALUE
        // Top edge of the lowest-position child and bottom edge of the highest, used to measure
        // what is left to scroll.
        var firstTop = 0
        var lastBottom = 0
        for (visible in 0 until layoutManager.childCount) {
            val child = layoutManager.getChildAt(visible) ?: continue
            val position = layoutManager.getPosition(child)
            if (position < streakFirst) {
                streakFirst = position
                firstTop = layoutManager.getDecoratedTop(child)
            }
            if (position > streakLast) {
                streakLast = position
                lastBottom = layoutManager.getDecoratedBottom(child)
            }
        }
        val listTop = activity.recyclerItems.paddingTop
        val listBottom = activity.recyclerItems.height - activity.recyclerItems.paddingBottom
        val remaining = FocusScrollPolicy.remainingSeekPx(
            targetPosition, streakFirst, streakLast, firstTop, lastBottom, listTop, listBottom,
        )
        // Unaccelerated speed of this scroller, from the time it takes for 10000px.
        val slowPxPerMs = 10_000f / calculateTimeForScrolling(10_000).coerceAtLeast(1)
        // With scrolling time capped at 700 ms, 10000px gives at least about 14.3 px/ms;
        // coerceAtLeast(1) guards the division.
        val viewportPx = listBottom - listTop
        val step = FocusScrollPolicy.seekStep(remaining, elapsedMillis(), slowPxPerMs, viewportPx)
        acceleratedSeekPxPerMs = if (step.accelerated) step.pxPerMs else 0f
        val direction = if (vector.y > 0f) 1 else -1
        mTargetVector = PointF(0f, direction.toFloat())
        mInterimTargetDx = 0
        mInterimTargetDy = direction * step.distancePx
        // Distance and time are padded by 1.2 so motion continues until the next step is planned;
        // a 500px step over 100 ms is issued as 600px over 120 ms.
        action.update(
            0,
            (mInterimTargetDy * 1.2f).toInt(),
            (step.durationMillis * 1.2f).toInt(),
            mLinearInterpolator,
        )
    }

    override fun calculateDyToMakeVisible(view: View, snapPreference: Int): Int {
        // Center the target within the list's padded area.
        return FocusScrollPolicy.dyToCenter(
            layoutManager.getDecoratedTop(view),
            layoutManager.getDecoratedBottom(view),
            activity.recyclerItems.paddingTop,
            activity.recyclerItems.height - activity.recyclerItems.paddingBottom,
        )
    }

    override fun calculateTimeForScrolling(dx: Int): Int {
        // Caps any single scroll at 700 ms so long distances still finish quickly.
        return super.calculateTimeForScrolling(dx).coerceAtMost(700)
    }

    override fun calculateTimeForDeceleration(dx: Int): Int {
        val base = super.calculateTimeForDeceleration(dx)
        // After a seek, the policy times the final move from elapsed time and the last accelerated
        // speed; otherwise from distance and screen density.
        return if (seeked) {
            FocusScrollPolicy.decelAfterSeekMillis(base, elapsedMillis(), dx, acceleratedSeekPxPerMs)
        } else {
            FocusScrollPolicy.durationMillis(
                dx,
                activity.resources.displayMetrics.densityDpi,
                base,
            )
        }
    }

    /**
     * The preference does not matter here, because calculateDyToMakeVisible always centers.
     */
    override fun getVerticalSnapPreference(): Int = SNAP_TO_ANY
}
