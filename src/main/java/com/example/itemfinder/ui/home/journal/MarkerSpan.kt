/*
 * Draws a highlighter band behind part of a TextView's text, one line at a time, since the
 * framework calls drawBackground once per line. It looks up its own span range, clips it to the
 * current line and turns character positions into x coordinates through the TextView's Layout.
 * progress becomes a fractional character index, so the band's end can stop partway across a
 * glyph.
 */
package com.example.itemfinder.ui.home.journal

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Spanned
import android.text.style.LineBackgroundSpan
import android.widget.TextView
import kotlin.math.floor

// Marker stroke drawn behind the span's text, line by line. pos and size place
// the stroke within the line height as fractions of it.
//
// progress reveals the stroke in reading order by character (0..1).
class MarkerSpan(
    private val tv: TextView,
    color: Int,
    private val pos: Float,
    private val size: Float
) : LineBackgroundSpan {
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
  private val fm = Paint.FontMetrics()
  var progress: Float = 1f

  override fun drawBackground(
      canvas: Canvas,
      p: Paint,
      left: Int,
      right: Int,
      top: Int,
      baseline: Int,
      bottom: Int,
      text: CharSequence,
      start: Int,
      end: Int,
      lineNumber: Int
  ) {
    val spanned = text as? Spanned ?: return
    val layout = tv.layout ?: return
    val spanStart = spanned.getSpanStart(this)
    val spanEnd = spanned.getSpanEnd(this)
    if (spanStart < 0 || spanEnd <= spanStart) return
    if (progress <= 0f) return

    // A fractional character index, e.g. a 10-character span at progress 0.45 ends at spanStart +
    // 4.5.
    val visibleSpanEnd = spanStart + (spanEnd - spanStart) * progress.coerceAtMost(1f)
    val s = maxOf(spanStart, start)
    val e = minOf(spanEnd, end)
    if (e <= s) return
    if (visibleSpanEnd <= s) return
    val startX = layout.getPrimaryHorizontal(s)
    val dir = if (layout.isRtlCharAt(s)) -1f else 1f
    // If the reveal has passed this line's segment, the whole segment width is measured; otherwise
    // the end is interpolated inside the character at the floored index, e.g. 4.5 covers half of
    // character 4's advance.
    val endX = if (visibleSpanEnd >= e) {
      startX + dir * layout.paint.measureText(text, s, e)
    } else {
      val characterStart = floor(visibleSpanEnd).toInt()
      val characterAdvanceStart = layout.getPrimaryHorizontal(characterStart)
      val characterAdvanceEnd =
          characterAdvanceStart + dir * layout.paint.measureText(text, characterStart, characterStart + 1)
      characterAdvanceStart +
          (characterAdvanceEnd - characterAdvanceStart) * (visibleSpanEnd - characterStart)
    }

    p.getFontMetrics(fm)
    val ascent = baseline + fm.ascent
    // Thickness and vertical placement are fractions of the font's ascent-to-descent height, e.g.
    // size 0.4 with pos 0.5 centers a band 40% of that height.
    val lineHeight = fm.descent - fm.ascent
    val thickness = lineHeight * size
    val y = ascent + (lineHeight - thickness) * pos
    // Ordering the two x values keeps the rect's width positive on right-to-left runs, where endX
    // can lie left of startX.
    val startVisual = minOf(startX, endX)
    val endVisual = maxOf(startX, endX)
    canvas.drawRect(startVisual, y, endVisual, y + thickness, paint)
  }
}
