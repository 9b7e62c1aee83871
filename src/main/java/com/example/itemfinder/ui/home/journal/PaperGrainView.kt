/*
 * Fills the view with a small noise bitmap built once per instance and tiled by a repeating
 * BitmapShader, scaled so one tile pixel covers one dp. onDraw only paints the whole canvas with
 * that shader. The night flag selects nothing but the paint alpha and the blend mode, so the same
 * tile lightens dark paper and darkens light paper.
 */
package com.example.itemfinder.ui.home.journal

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.view.View
import kotlin.random.Random

// Paper grain: a noise tile synthesized once and repeated across the view,
// multiplied on the day paper and screened at night.
@SuppressLint("ViewConstructor")
class PaperGrainView(context: Context, night: Boolean) : View(context) {
  private val paint =
      Paint(Paint.FILTER_BITMAP_FLAG).apply {
        val bitmap = noise()
        val shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
        val matrix = Matrix().apply {
          setScale(
              context.dp(1f),
              context.dp(1f)
          )
        }
        shader.setLocalMatrix(matrix)
        setShader(shader)
        alpha = ((if (night) NIGHT_PAPER_ALPHA else DAY_PAPER_ALPHA) * 255).toInt()
        blendMode = if (night) BlendMode.SCREEN else BlendMode.MULTIPLY
      }

  init {
    importantForAccessibility = android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
  }

  override fun onDraw(canvas: Canvas) {
    canvas.drawPaint(paint)
  }

  private fun noise(): Bitmap {
    val out = IntArray(TILE * TILE)
    // With a fixed seed every instance generates the identical tile, so the grain looks the same
    // across views and launches.
    val random = Random(155)
    // One coarse value per 2x2 pixel block (80x80 for a 160 tile); indexing by y/2 and x/2 shares
    // each value among those four pixels, which gives the blotchier second scale.
    val coarse = FloatArray((TILE / 2) * (TILE / 2)) { random.nextFloat() }
    for (y in 0 until TILE) {
      for (x in 0 until TILE) {
        // Two spatial scales produce paper texture rather than independent
        // per-pixel dust.
        val texture = (0.6f * random.nextFloat() + 0.4f * coarse[(y / 2) * (TILE / 2) + x / 2])
            .coerceIn(0f, 1f)
        // texture is clamped to 0..1, so per-pixel alpha is at most 0.09*255, truncated to 22,
        // before the paint alpha scales it down again.
        val alpha = (texture * 0.09f * 255).toInt()
        out[y * TILE + x] = Color.argb(alpha, 128, 107, 84)
      }
    }
    return Bitmap.createBitmap(out, TILE, TILE, Bitmap.Config.ARGB_8888)
  }

  private companion object {
    const val TILE = 160
    const val DAY_PAPER_ALPHA = 0.50f
    const val NIGHT_PAPER_ALPHA = 0.35f
  }
}
