/*
 * Renders a flattened location tree as indented rows and routes row actions back to the caller.
 * Callers pass prepared Entry items, each a tree row plus an optional path subtitle, together with
 * the id of the selected node. submit stores both and redraws all rows. Each bind sets indent,
 * selection styling, count badge, expand arrow and the optional more and add-child buttons from
 * the row and the constructor callbacks. Expanding, selecting and editing are left to those
 * callbacks, and the adapter keeps no state beyond what submit gave it.
 */
package com.example.itemfinder.ui.location

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.itemfinder.R
import com.example.itemfinder.network.LocationNode
import com.example.itemfinder.service.LocationTree

/**
 * Passing null for onLongClick hides the more button and turns off long-press. Passing null for
 * onAddChild hides the add-child button on every row. showZeroCount keeps the badge for nodes
 * whose totalCount is 0.
 */
class LocationTreeAdapter(
    private val onClick: (LocationNode) -> Unit,
    private val onToggle: (LocationNode) -> Unit,
    private val onLongClick: ((LocationNode) -> Unit)? = null,
    private val onAddChild: ((LocationNode) -> Unit)? = null,
    private val showZeroCount: Boolean = false
) : RecyclerView.Adapter<LocationTreeAdapter.NodeViewHolder>() {

    private var entries: List<Entry> = emptyList()
    /**
     * Compared with each node's id during bind; null highlights no row.
     */
    private var selectedId: String? = null

    fun submit(newEntries: List<Entry>, selected: String?) {
        entries = newEntries
        selectedId = selected
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = entries.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NodeViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_location_node, parent, false)
        return NodeViewHolder(view)
    }

    override fun onBindViewHolder(holder: NodeViewHolder, position: Int) {
        holder.bind(entries[position])
    }

    /**
     * A null or blank [subtitle] hides the path line.
     */
    data class Entry(
        val row: LocationTree.Row,
        val subtitle: String? = null
    )

    inner class NodeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val toggle: ImageView = view.findViewById(R.id.location_toggle)
        private val name: TextView = view.findViewById(R.id.location_name)
        private val path: TextView = view.findViewById(R.id.location_path)
        private val count: TextView = view.findViewById(R.id.location_count)
        private val addChild: ImageView = view.findViewById(R.id.location_add_child)
        private val more: ImageView = view.findViewById(R.id.location_more)

        fun bind(entry: Entry) {
            val row = entry.row
            val node = row.node
            val ctx = itemView.context
            val density = ctx.resources.displayMetrics.density

            // Only the start padding reflects depth, at 16 dp per indent level; e.g. indent 2 at
            // density 3.0 gives 96 px. End padding is kept, and top and bottom are zeroed.
            itemView.setPaddingRelative(
                (row.indent * 16 * density).toInt(),
                0,
                itemView.paddingEnd,
                0
            )

            name.text = node.name
            val isSelected = node.id == selectedId
            name.setTextColor(
                ContextCompat.getColor(ctx, if (isSelected) R.color.primary else R.color.neutral_800)
            )
            name.setTypeface(null, if (isSelected) Typeface.BOLD else Typeface.NORMAL)

            val subtitle = entry.subtitle
            if (!subtitle.isNullOrBlank()) {
                path.text = subtitle
                path.visibility = View.VISIBLE
            } else {
                path.visibility = View.GONE
            }

            // With showZeroCount false, a node with totalCount 0 has no badge; e.g. a count of 3
            // shows a badge and 0 hides it.
            if (node.totalCount > 0 || showZeroCount) {
                count.text = ctx.getString(R.string.location_count_badge, node.totalCount.toInt())
                count.visibility = View.VISIBLE
            } else {
                count.visibility = View.GONE
            }

            // INVISIBLE rather than GONE keeps the arrow's space, so leaf names line up with their
            // siblings. The arrow points right when collapsed and is turned 90 degrees when
            // expanded.
            toggle.visibility = if (row.hasChildren) View.VISIBLE else View.INVISIBLE
            toggle.rotation = if (row.expanded) 90f else 0f
            // The hasChildren check also guards the click, so a leaf's arrow never calls onToggle.
            toggle.setOnClickListener { if (row.hasChildren) onToggle(node) }

            itemView.setOnClickListener { onClick(node) }
            if (onLongClick != null) {
                itemView.setOnLongClickListener { onLongClick.invoke(node); true }
                more.visibility = View.VISIBLE
                // The more button gives the same action as a long press.
                more.setOnClickListener { onLongClick.invoke(node) }
            } else {
                itemView.setOnLongClickListener(null)
                itemView.isLongClickable = false
                more.visibility = View.GONE
                more.setOnClickListener(null)
            }

            // A node with no depth counts as depth 1; e.g. depth 7 shows the button and depth 8
            // hides it.
            if (onAddChild != null && (node.depth ?: 1) < MAX_DEPTH) {
                addChild.visibility = View.VISIBLE
                addChild.setOnClickListener { onAddChild.invoke(node) }
            } else {
                addChild.visibility = View.GONE
                addChild.setOnClickListener(null)
            }
        }
    }

    companion object {
        // Nodes at this depth or deeper get no add-child button.
        const val MAX_DEPTH: Int = 8
    }
}
