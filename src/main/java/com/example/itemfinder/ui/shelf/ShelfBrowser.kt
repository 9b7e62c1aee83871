/*
 * Holds two observable flows, the display mode and the key of the open shelf, and changes them
 * only through its methods. select saves the mode through the onModeChange callback before publishing
 * it, while showListOnce changes the same state without saving. open works only in shelf mode.
 * resolve should run whenever items or shelves change, so that an open shelf that has emptied or
 * vanished is closed.
 */
package com.example.itemfinder.ui.shelf

import com.example.itemfinder.data.entity.Item
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * View state for the shelf browser: the display mode and the key of the open shelf.
 *
 * The open shelf is remembered as a group *key*, and [ShelfDetail] is re-derived from the
 * live item set in [resolve]. `onModeChange` is the only outward edge.
 */
class ShelfBrowser(
    rememberedMode: String?,
    private val onModeChange: (String) -> Unit
) {
    /**
     * An unknown or missing saved value starts in LIST through fromPref.
     */
    private val _mode = MutableStateFlow(ListDisplayMode.fromPref(rememberedMode))
    val mode: StateFlow<ListDisplayMode> = _mode

    private val _openKey = MutableStateFlow<String?>(null)
    val openKey: StateFlow<String?> = _openKey

    fun select(mode: ListDisplayMode) {
        // Persist runs before the flow updates, and it runs even when the mode is unchanged.
        onModeChange(mode.prefValue)
        _mode.value = mode
        // Switching to the list also closes any open shelf.
        if (mode == ListDisplayMode.LIST) _openKey.value = null
    }

    /**
     * Shows the list and closes any open shelf without persisting the choice.
     */
    fun showListOnce() {
        _mode.value = ListDisplayMode.LIST
        _openKey.value = null
    }

    fun open(key: String) {
        // In LIST mode the call is ignored, so a key is never open while the flat list is showing.
        if (_mode.value == ListDisplayMode.SHELF) _openKey.value = key
    }

    /**
     * Close the detail if one is open. Returns whether one was.
     */
    fun close(): Boolean {
        if (_openKey.value == null) return false
        _openKey.value = null
        return true
    }

    /**
     * The detail re-derived from `items` — null when nothing is open or the shelf has emptied
     * or is gone, in which case the open key is cleared as well.
     */
    fun resolve(items: List<Item>, shelves: List<Shelf>): ShelfDetail? {
        val key = _openKey.value ?: return null
        val detail = ShelfGrouping.detail(items, shelves, key)
        // A shelf whose last item was removed can still come back with a count of 0. It is treated
        // like a missing one, so the browser drops back to the grid.
        if (detail == null || detail.shelf.count == 0) {
            _openKey.value = null     // emptied or gone while open
            return null
        }
        return detail
    }

    companion object {
        /**
         * Callers use these names for the preferences file and key that hold the saved mode passed
         * in as rememberedMode.
         */
        const val PREFS_NAME = "item_list_prefs"
        const val PREF_DISPLAY_MODE = "display_mode"
    }
}
