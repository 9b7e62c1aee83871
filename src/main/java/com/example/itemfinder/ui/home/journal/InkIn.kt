/*
 * Fades and unblurs newly entered text in a TextView. As a TextWatcher it compares each new text
 * with the previous one and finds the length of their shared prefix. It then spans everything from
 * that point to the end with an Ink style whose progress runs from 0 to 1 over 550 ms. Animations
 * from earlier edits that end at or before the change point keep running and are set again. Those
 * reaching past it are cancelled, and release() cancels all of them.
 */
package com.example.itemfinder.ui.home.journal

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.BlurMaskFilter
import android.text.Editable
import android.text.Spannable
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.CharacterStyle
import android.widget.TextView

import com.example.itemfinder.ui.home.orb.CubicBezier

class InkIn(
  private val tv: TextView,
  private val blurPx: Float,
) : TextWatcher {

  /**
   * Previous text, kept only to compute the shared prefix on the next change.
   */
  private var last = ""
  private val active = mutableListOf<Active>()

  private class Active(
    val span: Ink,
    val start: Int,
    val end: Int,
    val animator: ValueAnimator,
  )

  private class Ink(private val blurPx: Float) : CharacterStyle() {

    var progress = 0f

    // Set to -1 so the first blurred frame always builds a filter.
    private var filterRadius = -1f
    private var filter: BlurMaskFilter? = null

    override fun updateDrawState(tp: TextPaint) {
      tp.alpha = (tp.alpha * progress).toInt()
      val radius = blurPx * (1f - progress)
      if (radius < 0.5f) {
        tp.maskFilter = null
      } else {
        // Quantize to half pixels so the filter is not rebuilt every frame.
        val quant = (radius * 2).toInt() / 2f
        if (quant != filterRadius) {
          filterRadius = quant
          filter = BlurMaskFilter(quant, BlurMaskFilter.Blur.NORMAL)
        }
        tp.maskFilter = filter
      }
    }
  }

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

  override fun afterTextChanged(s: Editable?) {
    val text = s?.toString().orEmpty()
    // Length of the unchanged prefix between the previous and the new text.
    val min = minOf(last.length, text.length)
    var from = 0
    while (from < min && last[from] == text[from]) from++
    last = text

    // Example: "abc" changed to "abd" gives from = 2, so any animation covering index 2 or later
    // is dropped.
    val gone = active.filter { it.end > from }
    active.removeAll(gone)
    gone.forEach {
      it.animator.cancel()
      s?.removeSpan(it.span)
    }

    val editable = s ?: return
    // Surviving spans are set again at their recorded ranges.
    active.forEach { editable.setSpan(it.span, it.start, it.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }

    // A pure deletion leaves nothing past `from`, and with animators disabled no span is added.
    if (text.length <= from || !ValueAnimator.areAnimatorsEnabled()) return

    val span = Ink(blurPx)
    editable.setSpan(span, from, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

    // Declared before the animator because the end listener must remove this exact entry, which
    // can only be built once the animator exists.
    lateinit var entry: Active
    val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(RISE_MS).apply {
      interpolator = CubicBezier.EASE
      addUpdateListener {
        span.progress = it.animatedValue as Float
        val text = tv.text as? Spannable ?: return@addUpdateListener
        val st = text.getSpanStart(span)
        val en = text.getSpanEnd(span)
        if (st < 0 || en <= st) return@addUpdateListener
        // Setting the span again at its current range triggers a span change, so the view redraws
        // with the new progress.
        text.setSpan(span, st, en, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
      addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          active.remove(entry)
        }
      })
    }
    entry = Active(span, from, text.length, animator)
    active.add(entry)
    animator.start()
  }

  fun release() {
    active.toList().forEach { it.animator.cancel() }
    active.clear()
  }

  private companion object {
    const val RISE_MS = 550L
  }
}
