package com.example.itemfinder.ui.home.journal

import android.content.Context

// Shared builder helpers for the Journal layer views.
internal fun Context.dp(v: Float): Float = v * resources.displayMetrics.density
