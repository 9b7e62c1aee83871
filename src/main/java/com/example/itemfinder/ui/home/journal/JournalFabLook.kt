/*
 * Adapts a VoiceFabLayout's floating action button for the journal home. When a pill view is
 * given, the button is made invisible and flat, and every appearance change is forwarded to the
 * pill. Without a pill, the button gets accent colors and dims while processing. It also swaps
 * generic icons for bold orb icons and sets how much the button shrinks on press.
 */
package com.example.itemfinder.ui.home.journal

import android.content.res.ColorStateList

import androidx.core.content.ContextCompat

import com.example.itemfinder.R
import com.example.itemfinder.ui.widget.VoiceFabLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

class JournalFabLook(
  private val pill: JournalPillView?,
) : VoiceFabLayout.Look {

  private var fab: FloatingActionButton? = null
  /**
   * Stays false until the first onAppearance finishes, so the pill can tell its first appearance
   * apart from later ones.
   */
  private var installed = false

  override fun onInstall(layout: VoiceFabLayout, fab: FloatingActionButton) {
    this.fab = fab
    val ctx = layout.context
    val accent = ContextCompat.getColor(ctx, R.color.home_journal_accent)
    val onAccent = ContextCompat.getColor(ctx, R.color.home_journal_on_accent)
    if (pill != null) {
      // Zero is a fully transparent color, so the button draws no fill.
      fab.backgroundTintList = ColorStateList.valueOf(0)
      fab.imageAlpha = 0
      fab.setRippleColor(0)
      @Suppress("DEPRECATION")
      fab.compatElevation = 0f
      @Suppress("DEPRECATION")
      fab.compatPressedTranslationZ = 0f
      @Suppress("DEPRECATION")
      fab.compatHoveredFocusedTranslationZ = 0f
    } else {
      fab.backgroundTintList = ColorStateList.valueOf(accent)
      fab.imageTintList = ColorStateList.valueOf(onAccent)
    }
  }

  override fun onAppearance(appearance: VoiceFabLayout.Appearance) {
    if (pill != null) {
      pill.setAppearance(appearance, installed)
    } else {
      fab?.alpha =
        if (appearance == VoiceFabLayout.Appearance.PROCESSING) PROCESSING_DIM else 1f
    }
    installed = true
  }

  /**
   * Only these three icons are swapped; any other resource passes through unchanged.
   */
  override fun iconFor(res: Int): Int = when (res) {
    R.drawable.ic_mic -> R.drawable.ic_orb_mic_bold
    R.drawable.ic_sparkle -> R.drawable.ic_orb_spark_bold
    R.drawable.ic_stop -> R.drawable.ic_orb_stop_bold
    else -> res
  }

  override val pressedScale: Float
    get() = if (pill != null) 1f else 0.9f

  private companion object {
    const val PROCESSING_DIM = 0.7f
  }
}
