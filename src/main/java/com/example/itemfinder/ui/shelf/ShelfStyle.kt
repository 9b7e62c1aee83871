/*
 * Turns a Shelf into what its card shows: an icon resource, a display name, and the card's
 * background and stroke. Unplaced shelves get their own icon, a string resource as their name, and
 * a fixed color with an outline. Real shelves use RoomCellView's icon mapping, their raw name and
 * one of six palette colors picked by tone. No state is kept.
 */
package com.example.itemfinder.ui.shelf

import android.content.Context
import androidx.core.content.ContextCompat
import com.example.itemfinder.R
import com.example.itemfinder.ui.home.map.RoomCellView
import com.google.android.material.card.MaterialCardView

/**
 * 架子（一级位置）图标 + 颜色 + 显示名的共用函数。色板为 6 档循环色，
 * 未归架那一格用单独的底色和描边。
 */
object ShelfStyle {

    /**
     * The index matches the tones 0 to 5 that ShelfGrouping.build produces.
     */
    private val TONES = intArrayOf(
        R.color.shelf_room1, R.color.shelf_room2, R.color.shelf_room3,
        R.color.shelf_room4, R.color.shelf_room5, R.color.shelf_room6,
    )

    /** 架子图标：未归架走专用图标，真实架子走语义化房间图标。 */
    fun iconRes(shelf: Shelf): Int =
        if (shelf.isUnplaced) R.drawable.ic_shelf_unplaced else RoomCellView.iconRes(shelf.icon)

    /** 架子显示名：未归架用固定文案，真实架子显示原名。 */
    fun displayName(context: Context, shelf: Shelf): String =
        if (shelf.isUnplaced) context.getString(R.string.shelf_unplaced_name) else shelf.name

    /** 给卡片应用底色 + 描边。 */
    fun applyCard(card: MaterialCardView, shelf: Shelf) {
        val context = card.context
        if (shelf.isUnplaced) {
            card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.shelf_unplaced))
            card.strokeColor = ContextCompat.getColor(context, R.color.shelf_unplaced_stroke)
            // Converts 1.5dp to pixels. For example, density 2.0 gives 3px, and density 1.5 gives
            // 2.25, which truncates to 2px.
            card.strokeWidth = (1.5f * context.resources.displayMetrics.density).toInt()
        } else {
            // floorMod keeps the index between 0 and 5 even for a negative tone, for example -1
            // becomes 5.
            val toneRes = TONES[Math.floorMod(shelf.tone, TONES.size)]
            card.setCardBackgroundColor(ContextCompat.getColor(context, toneRes))
            // Clears the outline left by an earlier unplaced styling when the same card is styled
            // again.
            card.strokeWidth = 0
        }
    }
}
