/*
 * When run, stamps the result card only if the renderer's phase is RESULT by identity; any other
 * phase does nothing.
 */
package com.example.itemfinder.ui.home.journal

import android.view.View

import com.example.itemfinder.ui.home.HomePhase

internal class PhasePreDrawRunnable(
  private val view: View,
  private val renderer: JournalHomeRenderer,
) : Runnable {
  override fun run() {
    if (renderer.phase === HomePhase.RESULT) renderer.stampResultCard()
  }
}
