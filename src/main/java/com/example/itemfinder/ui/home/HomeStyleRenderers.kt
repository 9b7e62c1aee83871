/*
 * Returns a new renderer bound to the given Activity for each style. The exhaustive when stops
 * compiling until any new HomeStyle entry gets a branch.
 */
package com.example.itemfinder.ui.home

import android.app.Activity
import com.example.itemfinder.ui.home.classic.ClassicHomeRenderer
import com.example.itemfinder.ui.home.journal.JournalHomeRenderer
import com.example.itemfinder.ui.home.map.MapHomeRenderer
import com.example.itemfinder.ui.home.orb.OrbHomeRenderer

/**
 * Factory for [HomeStyleRenderer].
 */
object HomeStyleRenderers {
    fun create(style: HomeStyle, activity: Activity): HomeStyleRenderer = when (style) {
        HomeStyle.CLASSIC -> ClassicHomeRenderer(activity)
        HomeStyle.ORB -> OrbHomeRenderer(activity)
        HomeStyle.JOURNAL -> JournalHomeRenderer(activity)
        HomeStyle.MAP -> MapHomeRenderer(activity)
    }
}
