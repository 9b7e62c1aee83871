/*
 * Shows voice or query results either as plain text or as a stack of overlapping cards, and lets
 * the user edit the item on the query card through an edit sheet or change its location through a
 * location picker. Edits go from the sheet or picker to the view model, then back into the card
 * views through refreshQueryCard, which only acts while the edited item is still the one held in
 * queryCardItem. A location pick is staged with beginQueryCardLocationPick before the picker opens
 * and claimed with takeQueryCardLocationPick when a result arrives. Several helpers check
 * isInitialized first, so they do nothing if called before those views are assigned.
 */
package com.example.itemfinder

import android.content.res.ColorStateList
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.service.PendingLocation
import com.example.itemfinder.service.QuickLocationChange
import com.example.itemfinder.service.RecordEntries
import com.example.itemfinder.service.ResultAction
import com.example.itemfinder.service.ResultHeading
import com.example.itemfinder.ui.home.HomeStyleRenderer
import com.example.itemfinder.ui.sheet.ItemEditSheetFragment
import com.example.itemfinder.ui.sheet.LocationPickerSheetFragment
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.viewmodel.MainViewModel
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar

/**
 * Implements GroupOptionsProvider so an open edit sheet can ask this activity for its group
 * choices.
 */
class MainActivity : BaseActivity(),
    ItemEditSheetFragment.GroupOptionsProvider {

    private lateinit var viewModel: MainViewModel
    private lateinit var homeRenderer: HomeStyleRenderer

    private lateinit var resultLabel: TextView
    private lateinit var voiceResultText: TextView
    private lateinit var recordCard: MaterialCardView
    /**
     * Nullable, unlike the other views; both stack renderers return without drawing when it is
     * null.
     */
    private var recordCardStack: LinearLayout? = null

    private lateinit var resultAction: TextView
    // Whether query cards are currently shown; the result label's visibility depends on it.
    private var queryCardsOnScreen = false

    private lateinit var recordCardItem: TextView
    private lateinit var recordCardLocation: TextView
    private lateinit var recordCardLocationRow: View
    private lateinit var recordCardCategory: TextView
    /**
     * The item the query card currently shows; it stays null until a card item is set, and while
     * it is null the location picker will not open.
     */
    private var queryCardItem: Item? = null

    /**
     * Falls back to an empty list while the view model has no group options yet.
     */
    override fun groupOptions(): List<Pair<String, String>> =
        viewModel.groupOptions.value ?: emptyList()

    // Hides the result label when the heading has none; otherwise shows it per the heading's rules.
    private fun applyResultHeading(heading: ResultHeading) {
        val labelRes = heading.labelRes
        if (labelRes == null) {
            resultLabel.visibility = View.GONE
            return
        }
        resultLabel.setText(labelRes)
        // The result depends on the voice text's visibility and on queryCardsOnScreen, so both
        // must be set before this runs.
        val voiceTextVisible = voiceResultText.visibility == View.VISIBLE
        resultLabel.visibility =
            if (heading.visibleWith(voiceTextVisible, queryCardsOnScreen)) View.VISIBLE else View.GONE
    }

    // Shows the action's label and keeps the action as the view's tag; hides the view when there is none.
    private fun showResultAction(action: ResultAction?) {
        // Returns before storing the tag if the view is not assigned yet.
        if (!::resultAction.isInitialized) return
        val view = resultAction
        view.tag = action
        view.text = action?.label
        view.visibility = if (action == null) View.GONE else View.VISIBLE
    }

    /**
     * Replaces any previous cards with one overlapping card per item, each showing its own
     * location and category.
     */
    private fun renderStackedQueryCards(items: List<Item>) {
        val stack = recordCardStack ?: return
        stack.removeAllViews()
        val density = resources.displayMetrics.density
        // With a density of 2.0 the overlap is 36 px, and every card after the first gets that
        // amount as a negative top margin, so it slides up over the card before it.
        val overlap = (18 * density).toInt()
        for ((index, item) in items.withIndex()) {
            val card = layoutInflater.inflate(
                R.layout.item_record_card_stacked, stack, false
            )
            card.findViewById<TextView>(R.id.stack_name).text = item.name
            // Numbering is 1-based, so the second of three items is given 2 and 3.
            card.findViewById<TextView>(R.id.stack_index).text = getString(
                R.string.record_card_stack_index, index + 1, items.size
            )
            card.findViewById<TextView>(R.id.stack_meta).apply {
                text = getString(
                    R.string.record_card_stack_meta,
                    PendingLocation.display(item.location), item.category
                )
                visibility = View.VISIBLE
            }
            val lp = card.layoutParams as LinearLayout.LayoutParams
            lp.topMargin = if (index == 0) 0 else -overlap
            card.layoutParams = lp
            // Elevation grows with position so later cards draw above earlier ones; at density 2.0
            // the third card gets 6 px.
            card.elevation = (index + 1) * density
            stack.addView(card)
        }
    }

    private fun showQueryCardsClick(item: Item) {
        // Uses the held queryCardItem when there is one, so the sheet opens on the latest edited
        // copy rather than the clicked one.
        openEditSheet(queryCardItem ?: item)
    }

    private fun openEditSheet(item: Item) {
        val sheet = ItemEditSheetFragment.newInstance(item)
        // The view model is told about the edit before the sheet is shown.
        viewModel.beginQueryCardEdit(item)
        attachEditSheetCallbacks(sheet, item)
        sheet.show(supportFragmentManager, "ItemEditSheet")
    }

    private fun attachEditSheetCallbacks(sheet: ItemEditSheetFragment, original: Item) {
        // Builds the saved item from the original. A null category keeps both the original
        // category and its categoryId, so the two never come from different sources; every other
        // field is taken from the sheet's result as is.
        sheet.onSave = { result ->
            val updated = original.copy(
                name = result.name,
                category = result.category ?: original.category,
                categoryId = if (result.category != null) result.categoryId
                    else original.categoryId,
                location = result.location,
                locationId = result.locationId,
                remark = result.remark,
                status = result.status,
                quantity = result.quantity,
                groupId = result.groupId,
                expiryDate = result.expiryDate,
                borrowedTo = result.borrowedTo,
                borrowedAt = result.borrowedAt,
            )
            applyQueryCardEdit(updated)
            if (result.newImageUri != null) {
                // The toast only appears when a new image was picked; the save below runs either
                // way.
                Toast.makeText(
                    this,
                    R.string.query_card_edit_uploading,
                    Toast.LENGTH_SHORT
                ).show()
            }
            viewModel.saveQueryCardEdit(updated, original, result.newImageUri)
        }
    }

    private fun applyQueryCardEdit(updated: Item) {
        // Updates the view model and the visible card right away, before saveQueryCardEdit is
        // called.
        viewModel.onQueryCardEdited(updated)
        refreshQueryCard(updated)
    }

    private fun refreshQueryCard(updated: Item) {
        // Ignores updates for any item other than the one on the card, for example when the card
        // has since switched to another item.
        if (queryCardItem?.id != updated.id) return
        queryCardItem = updated
        recordCardItem.text = updated.name
        recordCardLocation.text = PendingLocation.display(updated.location)
        recordCardCategory.text = updated.category
        // After any refresh the location row is left editable.
        setQueryCardLocationEditable(true)
    }

    /** Makes the query card's location row open the location picker, or makes it read-only. */
    private fun setQueryCardLocationEditable(editable: Boolean) {
        // Does nothing until the location row has been bound.
        if (!::recordCardLocationRow.isInitialized) return
        val row = recordCardLocationRow
        if (editable) {
            row.setOnClickListener { openQueryCardLocationPicker() }
        } else {
            row.setOnClickListener(null)
        }
        row.isClickable = editable
        row.isFocusable = editable
        // When editable, the row gets a minimum height of 48 dp as its touch target; when
        // read-only it gets no minimum.
        row.minimumHeight = if (editable) (48 * resources.displayMetrics.density).toInt() else 0
        // The description reads whatever location text is already shown, so the text must be set
        // first, as refreshQueryCard does.
        row.contentDescription = if (editable) getString(
            R.string.query_card_location_desc, recordCardLocation.text
        ) else null
        recordCardLocation.setTextColor(
            getColor(if (editable) R.color.primary else R.color.neutral_800)
        )
        recordCardLocation.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0, 0, if (editable) R.drawable.ic_chevron_right else 0, 0
        )
        recordCardLocation.compoundDrawableTintList = if (editable) {
            ColorStateList.valueOf(getColor(R.color.primary))
        } else {
            null
        }
        // The renderer restyles the card only after all of the changes above are applied.
        if (::homeRenderer.isInitialized) homeRenderer.restyleResultCard()
    }

    private fun openQueryCardLocationPicker() {
        val item = queryCardItem ?: return
        // Will not open another picker while a fragment tagged "LocationPicker" exists.
        if (supportFragmentManager.findFragmentByTag("LocationPicker") != null) return
        // The item is staged in the view model before the picker opens, so the pick can be matched
        // to it later.
        viewModel.beginQueryCardLocationPick(item)
        LocationPickerSheetFragment.show(
            supportFragmentManager, "main_query_card_location", item.groupId,
            getString(R.string.location_picker_title), item.locationId
        )
    }

    private fun onQueryCardLocationPicked(picked: LocationPickerSheetFragment.Picked) {
        // A pick with no staged item shows the stale toast, and nothing is saved.
        val original = viewModel.takeQueryCardLocationPick() ?: run {
            Toast.makeText(this, R.string.query_card_location_stale, Toast.LENGTH_LONG).show()
            return
        }
        // When apply returns null, nothing is saved, refreshed or announced.
        val updated = QuickLocationChange.apply(original, picked.id, picked.path)
            ?: return
        viewModel.saveQueryCardLocation(updated, original)
        refreshQueryCard(updated)
        showLocationChangedSnackbar(original, updated)
    }

    private fun showLocationChangedSnackbar(original: Item, updated: Item) {
        // Undo is offered only when canUndo allows it for the original; otherwise the message uses
        // the "filled" text and has no action.
        val undoAvailable = QuickLocationChange.canUndo(original)
        val message = getString(
            if (undoAvailable) R.string.query_card_location_changed
            else R.string.query_card_location_filled,
            PendingLocation.display(updated.location)
        )
        // The snackbar stays up for 5000 ms and is anchored to undoSnackbarAnchor().
        val snackbar = Snackbar.make(findViewById(android.R.id.content), message, 5000)
            .setAnchorView(undoSnackbarAnchor())
        if (undoAvailable) {
            snackbar.setAction(getString(R.string.record_undo_action)) {
                // The undo base is worked out when undo is tapped, from the current card item and
                // the saved update, because the item may have changed since the snackbar appeared.
                val currentBase = viewModel.queryCardUndoBase(
                    queryCardItem,
                    updated
                )
                // If the location changed again after this update, the user gets a toast and no
                // revert is made.
                if (QuickLocationChange.isUndoStale(currentBase, updated, original)) {
                    Toast.makeText(
                        this,
                        R.string.item_list_undo_location_stale,
                        Toast.LENGTH_LONG
                    ).show()
                    return@setAction
                }
                // The revert starts from the current base and is saved with that base as the
                // original it replaces.
                val reverted = QuickLocationChange.revert(currentBase, original)
                viewModel.saveQueryCardLocation(reverted, currentBase)
                refreshQueryCard(reverted)
            }
        }
        if (::homeRenderer.isInitialized) homeRenderer.styleUndoBar(snackbar)
        snackbar.show()
    }

    // Stacked record cards, one per name. With per-card entries each card shows its own
    // location/category; otherwise only the last card shows the shared location/category.
    private fun renderStackedRecordCards(
        names: List<String>,
        location: String,
        category: String,
        placed: List<RecordEntries.Placed> = emptyList()
    ) {
        // perCard is decided before the stack check, so it is worked out even when no cards are
        // drawn.
        val perCard = RecordEntries.perCard(names, placed)
        val stack = recordCardStack ?: return
        stack.removeAllViews()
        val density = resources.displayMetrics.density
        val overlap = (18 * density).toInt()
        for ((index, name) in names.withIndex()) {
            val card = layoutInflater.inflate(
                R.layout.item_record_card_stacked, stack, false
            )
            val isLast = index == names.lastIndex
            card.findViewById<TextView>(R.id.stack_name).text = name
            card.findViewById<TextView>(R.id.stack_index).text = getString(
                R.string.record_card_stack_index, index + 1, names.size
            )
            val meta = card.findViewById<TextView>(R.id.stack_meta)
            if (perCard) {
                // The entry is read at the card's position, so each name is paired with the placed
                // entry at the same index.
                val entry = placed[index]
                meta.text = getString(
                    R.string.record_card_stack_meta,
                    PendingLocation.display(entry.location), entry.category
                )
                meta.visibility = View.VISIBLE
            } else if (isLast) {
                // The shared location is shown as passed in, while per-card locations go through
                // PendingLocation.display.
                meta.text = getString(R.string.record_card_stack_meta, location, category)
                meta.visibility = View.VISIBLE
            } else {
                meta.visibility = View.GONE
            }
            val lp = card.layoutParams as LinearLayout.LayoutParams
            lp.topMargin = if (index == 0) 0 else -overlap
            card.layoutParams = lp
            card.elevation = (index + 1) * density
            stack.addView(card)
        }
    }

    /**
     * Switches to plain text: shows the label and text, hides both card views, and clears
     * queryCardsOnScreen so applyResultHeading treats no cards as shown.
     */
    private fun showPlainResultText() {
        if (::resultLabel.isInitialized) resultLabel.visibility = View.VISIBLE
        if (::voiceResultText.isInitialized) voiceResultText.visibility = View.VISIBLE
        if (::recordCard.isInitialized) recordCard.visibility = View.GONE
        recordCardStack?.visibility = View.GONE
        queryCardsOnScreen = false
    }
}
