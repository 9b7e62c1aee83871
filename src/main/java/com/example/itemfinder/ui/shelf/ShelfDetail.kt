/*
 * Pairs a shelf with its sections, as resolve returns it.
 */
package com.example.itemfinder.ui.shelf

data class ShelfDetail(
    val shelf: Shelf,
    val sections: List<ShelfSection>
) {
}
