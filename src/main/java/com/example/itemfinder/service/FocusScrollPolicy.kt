/*
 * Computes timings and decisions for scrolling a list until a target row is in view, as pure
 * functions of pixel distances, row positions and elapsed milliseconds. Ordinary smooth scrolls
 * get a density-based duration capped at maxDurationMillis. When the row is not laid out yet,
 * seekStep plans paced steps toward it, remainingSeekPx estimates the gap, and foundTargetLaidOut
 * or passedOverTarget judge where a step ended. decelAfterSeekMillis then sizes the final
 * slowdown, and afterSeekEndedShort picks a recovery. No state is kept, so callers pass in every
 * counter and time.
 */
package com.example.itemfinder.service

import kotlin.math.abs

/**
 * Focus-based scroll timing has two distinct costs:
 * 1. focus into a long list where the target row is not laid out yet;
 * 2. the normal smooth scroll after the row exists.
 */
object FocusScrollPolicy {

    /**
     * Plan for one seek step: pixels to move, milliseconds to take, the pace used, and whether
     * that pace exceeds the caller's default.
     */
    data class SeekStep(
        val distancePx: Int,
        val durationMillis: Int,
        val pxPerMs: Float,
        val accelerated: Boolean
    )

    /** A single smooth scroll should not stretch beyond this budget. */
    const val maxDurationMillis = 700

    /** Linear scroll speed, in milliseconds per inch of distance. */
    private const val MILLIS_PER_INCH = 25f
    /**
     * Length of one frame; seekStep divides the minimum step by it to get a pace floor.
     */
    private const val FRAME_MILLIS = 16f
    /**
     * Being below 1, it lengthens the linear time about threefold: 800 px at 400 dpi is 50 ms
     * linear and 149 ms by default.
     */
    private const val DECELERATION_FACTOR = 0.3356

    /** Linear scroll time stretched by [DECELERATION_FACTOR], rounded up. */
    fun defaultDurationMillis(distancePx: Int, densityDpi: Int): Int =
        kotlin.math.ceil(linearDurationMillis(distancePx, densityDpi) / DECELERATION_FACTOR).toInt()

    /**
     * A zero or negative density yields 0 instead of dividing by zero, and the sign of the
     * distance is dropped.
     */
    fun linearDurationMillis(distancePx: Int, densityDpi: Int): Int =
        if (densityDpi <= 0) 0 else
            kotlin.math.ceil(abs(distancePx) * (MILLIS_PER_INCH / densityDpi)).toInt()

    /**
     * Uses the explicit duration, or the default one for the distance and density, capped at
     * [maxDurationMillis].
     */
    fun durationMillis(
        distancePx: Int,
        densityDpi: Int,
        rawDurationMillis: Int? = null
    ): Int =
        (rawDurationMillis ?: defaultDurationMillis(distancePx, densityDpi))
            .coerceAtMost(maxDurationMillis)

    /**
     * Returns the pixel delta to center the target in the list viewport.
     */
    fun dyToCenter(viewTop: Int, viewBottom: Int, boxTop: Int, boxBottom: Int): Int =
        (boxTop + boxBottom - viewTop - viewBottom) / 2

    /**
     * When firstPos is above lastPos, as with nothing laid out, the range holds no position and
     * the result is false.
     */
    fun foundTargetLaidOut(attached: Boolean, targetPos: Int, firstPos: Int, lastPos: Int): Boolean =
        attached && targetPos in firstPos..lastPos

    /**
     * Only the sign of directionSign counts: positive means moving toward higher positions, so the
     * target is passed once it lies before the first laid-out row.
     */
    fun passedOverTarget(targetPos: Int, firstPos: Int, lastPos: Int, directionSign: Int): Boolean =
        when {
            directionSign > 0 -> targetPos < firstPos
            directionSign < 0 -> targetPos > lastPos
            else -> false
        }

    /**
     * Duration of the deceleration onto the target after a seek. It is bounded by what is left of
     * [maxDurationMillis] (but at least [minDecelMillis]) and, when the seek pace is known, by
     * twice the remaining distance at that pace.
     */
    fun decelAfterSeekMillis(
        rawDurationMillis: Int,
        elapsedMillis: Long,
        distancePx: Int = 0,
        seekPxPerMs: Float = 0f
    ): Int {
        // Never shorter than minDecelMillis, never longer than maxDurationMillis.
        val timeLimited = minOf(
            rawDurationMillis.coerceAtMost(maxDurationMillis).toLong(),
            (maxDurationMillis - elapsedMillis).coerceAtLeast(minDecelMillis.toLong())
        ).toInt()
        // With no known pace, only the time bound applies.
        if (seekPxPerMs <= 0f) return timeLimited
        // Example: 100 px left at 2 px/ms gives 100 ms, raised to 150.
        val measuredRemaining = kotlin.math.ceil(
            abs(distancePx) * 2.0 / seekPxPerMs
        ).toInt().coerceAtLeast(minDecelMillis)
        // Example: raw 500 and elapsed 450 give min(500, 250) = 250, and with that 150 ms distance
        // bound the result is 150.
        return minOf(timeLimited, measuredRemaining)
    }

    enum class ShortSeekRecovery { RESTART, JUMP, NONE }

    /**
     * Chooses how to recover when a seek ended short of the target: restart the seek the first
     * time, jump once if the target is still off screen after one restart, otherwise do nothing.
     */
    fun afterSeekEndedShort(restarts: Int, targetOnScreen: Boolean): ShortSeekRecovery = when {
        restarts <= 0 -> ShortSeekRecovery.RESTART
        // Restarts of 1 with the target visible, or 2 and more, give NONE; negative counts behave
        // like zero.
        restarts == 1 && !targetOnScreen -> ShortSeekRecovery.JUMP
        else -> ShortSeekRecovery.NONE
    }

    /**
     * Chooses the distance, duration and pace of one seek step. The pace is raised above
     * [defaultPxPerMs] to cover [remainingPx] within what is left of [seekBudgetMillis], but never
     * beyond one minimum step per frame.
     */
    fun seekStep(
        remainingPx: Int,
        elapsedMillis: Long,
        defaultPxPerMs: Float,
        minStepPx: Int
    ): SeekStep {
        // Even past the budget, a step is still planned over at least minSeekStepMillis.
        val available = (seekBudgetMillis - elapsedMillis).coerceAtLeast(minSeekStepMillis.toLong())
        val floorPxPerMs = minStepPx.coerceAtLeast(1) / FRAME_MILLIS
        val base = maxOf(defaultPxPerMs, remainingPx / available.toFloat())
        // The pace is capped at the larger of the default and one minimum step per frame. Example:
        // remaining 2000, elapsed 100, default 1.5, minStep 48 give available 300, base 6.67 and
        // cap 3, so the pace is 3, the duration 667 ms, and the step is accelerated.
        val pxPerMs = base.coerceAtMost(defaultPxPerMs.coerceAtLeast(floorPxPerMs))
        // With nothing left, the step still moves one minimum step, for example 48 px at 1.5 px/ms
        // for 32 ms.
        val distance = remainingPx.coerceAtLeast(minStepPx.coerceAtLeast(1))
        val duration = kotlin.math.ceil(distance / pxPerMs).toInt().coerceAtLeast(1)
        return SeekStep(distance, duration, pxPerMs, pxPerMs > defaultPxPerMs)
    }

    /**
     * Estimates the pixels of the rows between the laid-out range [firstPos]..[lastPos] and
     * [targetPos], using the average height of the laid-out rows. Returns 0 if the target is
     * laid out.
     */
    fun remainingSeekPx(
        targetPos: Int,
        firstPos: Int,
        lastPos: Int,
        firstTop: Int,
        lastBottom: Int,
        boxTop: Int,
        boxBottom: Int
    ): Int {
        if (targetPos in firstPos..lastPos) return 0
        // Average row height across the laid-out span; rows 10..14 spanning 0..500 give 100.
        val averagePanel = (lastBottom - firstTop) / (lastPos - firstPos + 1).toFloat()
        if (averagePanel <= 0f) return 0
        // Counts only the rows strictly between the range and the target: target 20 gives 5 rows
        // (500 px), target 3 gives 6 (600 px).
        val strips = if (targetPos > lastPos) targetPos - lastPos - 1 else firstPos - targetPos - 1
        return (strips * averagePanel).toInt()
    }

    /** Time within which seek steps try to reach the target. */
    const val seekBudgetMillis = 400

    /** Shortest time a single seek step is planned for. */
    const val minSeekStepMillis = 50

    const val maxSeekReversals = 1
    const val decelReserveMillis = 300
    /**
     * Floor for both the time bound and the distance bound in decelAfterSeekMillis.
     */
    const val minDecelMillis = 150
}
