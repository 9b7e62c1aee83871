/*
 * Shows shelves in a two-column grid whose first row is a full-width hint, so every shelf sits one
 * adapter position below its list index. submit replaces the whole list and redraws only when the
 * list differs. The hint text is built from the current shelves through ShelfGrouping.placeCount,
 * and each cell takes its colours, icon and name from ShelfStyle. The grid's GridLayoutManager
 * must use spanSizeLookup so that the hint row spans both columns.
 */
package com.example.itemfinder.ui.shelf

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.itemfinder.R
import com.google.android.material.card.MaterialCardView

/**
 * Shelf cells in a grid, led by one full-width hint row at position 0.
 */
class ShelfAdapter(
    private val onShelfClick: (Shelf) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var shelves = emptyList<Shelf>()

    fun submit(next: List<Shelf>) {
        // List equality compares the shelves element by element, so an equal list skips the
        // redraw. Any real change redraws everything, because no diffing is done.
        if (next == shelves) return
        shelves = next
        notifyDataSetChanged()
    }

    // The hint row is shown only when there are shelves.
    override fun getItemCount() = if (shelves.isEmpty()) 0 else shelves.size + 1

    override fun getItemViewType(position: Int) = if (position == 0) TYPE_HINT else TYPE_CELL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == TYPE_HINT) {
            val view = inflater.inflate(R.layout.item_shelf_overview_hint, parent, false)
            // This holder has no fields; onBindViewHolder casts its itemView to TextView, so the
            // hint layout's root must be a TextView.
            return object : RecyclerView.ViewHolder(view) {}
        }
        val view = inflater.inflate(R.layout.item_shelf_cell, parent, false)
        return CellHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CellHolder) {
            // The offset skips the hint row, so position 1 binds shelves[0] and position 3 binds
            // shelves[2].
            holder.bind(shelves[position - 1], onShelfClick)
            return
        }
        val view = holder.itemView as TextView
        val placeCount = ShelfGrouping.placeCount(shelves)
        // The hint is recomputed on every bind, and the plain wording is used when placeCount is
        // 0.
        view.text = if (placeCount > 0) {
            view.context.getString(R.string.shelf_overview_hint, placeCount)
        } else {
            view.context.getString(R.string.shelf_overview_hint_plain)
        }
    }

    private class CellHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The cell layout's root must be a MaterialCardView, or this cast throws when the holder
         * is created.
         */
        private val card: MaterialCardView = view as MaterialCardView
        private val icon: ImageView = view.findViewById(R.id.shelf_icon)
        private val name: TextView = view.findViewById(R.id.shelf_name)
        private val count: TextView = view.findViewById(R.id.shelf_count)
        private val preview: TextView = view.findViewById(R.id.shelf_preview)

        /**
         * The typeface is set once per holder rather than on every bind.
         */
        init { name.setTypeface(SEMIBOLD) }

        fun bind(shelf: Shelf, onClick: (Shelf) -> Unit) {
            val context = itemView.context
            ShelfStyle.applyCard(card, shelf)
            icon.setImageResource(ShelfStyle.iconRes(shelf))
            val shown = ShelfStyle.displayName(context, shelf)
            name.text = shown
            count.text = context.getString(R.string.shelf_count, shelf.count)
            val previewText = if (shelf.isUnplaced) {
                context.getString(R.string.shelf_unplaced_hint)
            } else {
                shelf.preview.joinToString(context.getString(R.string.shelf_preview_separator))
            }
            preview.text = previewText
            // A normal shelf with an empty preview list joins to an empty string, so the preview
            // line is hidden instead of leaving a blank gap.
            preview.visibility = if (previewText.isEmpty()) View.GONE else View.VISIBLE
            // The longer description lists the preview names only for placed shelves that have
            // some. Unplaced shelves get the short form, so the hint text is not read out.
            card.contentDescription = if (shelf.preview.isNotEmpty() && !shelf.isUnplaced) {
                context.getString(R.string.shelf_cell_desc, shown, shelf.count, previewText)
            } else {
                context.getString(R.string.shelf_cell_desc_short, shown, shelf.count)
            }
            // The listener is replaced on each bind so that it captures the shelf now shown and
            // not one from an earlier recycle.
            card.setOnClickListener { onClick(shelf) }
        }
    }

    companion object {
        const val COLUMNS = 2
        private const val TYPE_CELL = 1
        private const val TYPE_HINT = 0
        val SEMIBOLD: Typeface = Typeface.create(Typeface.DEFAULT, 600, false)
    }

    val spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
        // Position 0 takes all COLUMNS and every cell takes one. With three shelves this gives a
        // hint row, then a row of two cells, then a row with one cell.
        override fun getSpanSize(p: Int) = if (p == 0) COLUMNS else 1
    }
}
