/*
 * Draws a hole centered horizontally near the top of its bounds and, above the bounds, a thin
 * vertical string whose length follows stringProgress. Sizes are converted from dp once, and the
 * two Paths are reset and reused on every draw. setAlpha and setColorFilter do nothing, so only
 * the constructor colors apply. The string lies above bounds.top, outside the drawable's own
 * bounds, so it shows only where the canvas is not clipped to them.
 */
package com.example.itemfinder.ui.home.journal

import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import androidx.core.graphics.ColorUtils

// Tag decoration: a punched hole with a blurred inner shadow along its top
// edge, and a string running up from the top of the bounds, revealed by
// stringProgress.
class TagDecorDrawable(
    context: Context,
    bg: Int,
    ink: Int,
    ink2: Int
) : Drawable() {
  /**
   * A 6dp radius; the hole's center therefore sits 13dp + 6dp = 19dp below bounds.top.
   */
  private val holeR = context.dp(JournalMotion.HOLE_DP) / 2f
  private val holeTop = context.dp(JournalMotion.HOLE_TOP_DP)
  private val stringW = context.dp(JournalMotion.STRING_WIDTH_DP)
  private val stringLen = context.dp(JournalMotion.STRING_LENGTH_DP)

  private val hole = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bg }
  private val inset = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = ColorUtils.setAlphaComponent(ink, (0.35f * 255).toInt())
    maskFilter = BlurMaskFilter(context.dp(2f), BlurMaskFilter.Blur.NORMAL)
  }
  private val insetOffset = context.dp(1f)
  private val string = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = ColorUtils.setAlphaComponent(ink2, (JournalMotion.STRING_ALPHA * 255).toInt())
  }

  private val clip = Path()
  private val ring = Path()

  /**
   * Expected to run from 0 to 1: 0 hides the string and 1 draws the full 60dp; the setter
   * invalidates, so animating this property alone is enough to redraw.
   */
  var stringProgress = 0f
    set(value) {
      field = value
      invalidateSelf()
    }

  // The hole and the string are centered horizontally in the bounds.
  override fun draw(canvas: Canvas) {
    val cx = bounds.exactCenterX()
    val y = bounds.top + holeTop + holeR
    canvas.drawCircle(cx, y, holeR, hole)
    // Even-odd ring shifted down by insetOffset and clipped to the hole: its
    // blurred inner edge leaves a shadow along the hole's top edge.
    clip.reset()
    clip.addCircle(cx, y, holeR, Path.Direction.CW)
    ring.reset()
    ring.fillType = Path.FillType.EVEN_ODD
    // The outer circle is three times the hole's radius so the ring fills the whole clipped hole
    // except the shifted inner disc, leaving the blur to show only along the top edge.
    ring.addCircle(cx, y + insetOffset, holeR * 3f, Path.Direction.CW)
    ring.addCircle(cx, y + insetOffset, holeR, Path.Direction.CW)
    canvas.save()
    canvas.clipPath(clip)
    canvas.drawPath(ring, inset)
    canvas.restore()

    if (stringProgress > 0f) {
      // e.g. progress 0.5 draws 30dp of string running upward from bounds.top.
      val len = stringLen * stringProgress
      canvas.drawRect(
          cx - stringW / 2f,
          bounds.top.toFloat() - len,
          cx + stringW / 2f,
          bounds.top.toFloat(),
          string
      )
    }
  }

  override fun setAlpha(alpha: Int) {}
  override fun setColorFilter(colorFilter: ColorFilter?) {}

  @Deprecated("Deprecated in Java")
  override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
