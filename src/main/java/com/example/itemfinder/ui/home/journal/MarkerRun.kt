/*
 * One linear ValueAnimator runs over the whole stagger plus one row. Each frame maps its
 * millisecond value to a local 0..1 fraction per span, eases it, writes it into the span and
 * invalidates the TextView, because spans only draw when the text view redraws. Calling start
 * again cancels the run and restarts from zero.
 */
package com.example.itemfinder.ui.home.journal

import android.animation.ValueAnimator
import android.widget.TextView
import com.example.itemfinder.ui.home.orb.CubicBezier

// Drives a chain of MarkerSpans one after another (600ms each, each one
// starting 350ms after the previous). With animations disabled the whole
// run lands on the final frame.
class MarkerRun(
    private val tv: TextView,
    private val spans: List<MarkerSpan>
) {
  private var animator: ValueAnimator? = null

  fun start() {
    cancel()
    if (spans.isEmpty()) return
    if (!ValueAnimator.areAnimatorsEnabled()) {
      spans.forEach { it.progress = 1f }
      tv.invalidate()
      return
    }
    spans.forEach { it.progress = 0f }
    // e.g. three spans give a 700ms stagger and 1300ms total; at t=500 span 0 is at 0.83, span 1
    // at 0.25 and span 2 still at 0.
    val stagger = INTERVAL_MS * (spans.size - 1)
    val total = stagger + ROW_MS
    animator = ValueAnimator.ofFloat(0f, total.toFloat()).setDuration(total).apply {
      // A null interpolator makes the run linear, so animatedValue stays in real milliseconds.
      interpolator = null
      addUpdateListener { anim ->
        val t = anim.animatedValue as Float
        spans.forEachIndexed { i, span ->
          val local = ((t - i * INTERVAL_MS) / ROW_MS).coerceIn(0f, 1f)
          span.progress = CubicBezier.EASE.getInterpolation(local).coerceIn(0f, 1f)
        }
        tv.invalidate()
      }
      start()
    }
  }

  fun cancel() {
    animator?.cancel()
    animator = null
  }

  private companion object {
    const val INTERVAL_MS = 350L
    const val ROW_MS = 600L
  }
}
