/*
 * Supplies the journal serif typeface. It loads the bundled font once, falls back to the system
 * serif if loading fails or returns null, and caches the result for later calls.
 */
package com.example.itemfinder.ui.home.journal

import android.content.Context
import android.graphics.Typeface

import androidx.core.content.res.ResourcesCompat

import com.example.itemfinder.R

object JournalFonts {

  const val BUNDLED = true

  private var family: Typeface? = null

  private fun family(context: Context): Typeface {
    family?.let { return it }
    val loaded = if (BUNDLED) {
      runCatching { ResourcesCompat.getFont(context, R.font.journal_serif) }.getOrNull()
    } else null
    return (loaded ?: Typeface.SERIF).also { family = it }
  }

  fun serif(context: Context, weight: Int): Typeface =
    Typeface.create(family(context), if (weight >= 600) 700 else 400, false)
}
