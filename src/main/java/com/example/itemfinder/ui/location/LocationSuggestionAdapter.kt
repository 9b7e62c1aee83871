/*
 * Shows location suggestions as checkable rows and reports taps by list position. submit replaces
 * four things at once: the suggestions, the set of checked positions, the tree used to describe
 * each suggestion and an enabled flag. It then redraws every row, and binding reads all four. The
 * adapter never changes the checked set itself, so a tap only calls onToggle, and the checkbox
 * changes once the caller submits a new set.
 */
package com.example.itemfinder.ui.location

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.itemfinder.R
import com.example.itemfinder.network.LocationSuggestion
import com.example.itemfinder.service.LocationSuggestionPlan
import com.example.itemfinder.service.LocationTree
import com.google.android.material.checkbox.MaterialCheckBox

class LocationSuggestionAdapter(
    private val onToggle: (Int) -> Unit
) : RecyclerView.Adapter<LocationSuggestionAdapter.SuggestionViewHolder>() {

    private var suggestions: List<LocationSuggestion> = emptyList()
    /**
     * Holds indexes into suggestions, not ids; e.g. {0, 2} checks the first and third rows.
     */
    private var selected: Set<Int> = emptySet()
    private var tree: LocationTree = LocationTree(emptyList())
    private var enabled: Boolean = true

    fun submit(
        newSuggestions: List<LocationSuggestion>,
        newSelected: Set<Int>,
        newTree: LocationTree,
        isEnabled: Boolean
    ) {
        suggestions = newSuggestions
        selected = newSelected
        tree = newTree
        enabled = isEnabled
        // A full redraw, since the list, the selection and the enabled state may all differ from
        // the previous submit.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = suggestions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuggestionViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_location_suggestion, parent, false)
        return SuggestionViewHolder(view)
    }

    override fun onBindViewHolder(holder: SuggestionViewHolder, position: Int) {
        holder.bind(suggestions[position], selected.contains(position))
    }

    inner class SuggestionViewHolder(private val view: View) : RecyclerView.ViewHolder(view) {
        private val check: MaterialCheckBox = view.findViewById(R.id.suggestion_check)
        private val action: TextView = view.findViewById(R.id.suggestion_action)
        private val title: TextView = view.findViewById(R.id.suggestion_title)
        private val reason: TextView = view.findViewById(R.id.suggestion_reason)

        fun bind(s: LocationSuggestion, isChecked: Boolean) {
            check.isChecked = isChecked
            action.text = LocationSuggestionPlan.actionLabel(s)
            title.text = LocationSuggestionPlan.describe(s, tree)
            // A null or whitespace-only reason becomes empty, and its line is removed from the
            // layout.
            val r = s.reason?.trim().orEmpty()
            reason.text = r
            reason.visibility = if (r.isEmpty()) View.GONE else View.VISIBLE

            // Tapping the row toggles this suggestion's selection.
            view.stateDescription = view.context.getString(
                if (isChecked) R.string.location_suggest_checked
                else R.string.location_suggest_unchecked
            )
            // Rows follow the enabled flag from submit and are dimmed to 60% opacity while it is
            // off.
            view.isEnabled = enabled
            view.alpha = if (enabled) 1f else 0.6f
            view.setOnClickListener {
                // The position is read at tap time, not captured at bind. NO_POSITION means the
                // holder is no longer tied to a row, so the tap is dropped.
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION) onToggle(pos)
            }
        }
    }
}
