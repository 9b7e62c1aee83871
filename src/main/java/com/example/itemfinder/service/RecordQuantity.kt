package com.example.itemfinder.service

/**
 * Rules for the quantity carried by a record: it only applies when the
 * record is about exactly one item.
 */
object RecordQuantity {

    /** The count assumed for an item that has none. */
    const val EMPTY_AS = 1

    /** A single item's positive count, or null. */
    fun forCreate(quantity: Int?, itemCount: Int): Int? =
        if (itemCount == 1 && quantity != null && quantity > 0) quantity else null

    /** A repeat record's positive increment for a single item, or null. */
    fun forMerge(quantityDelta: Int?, itemCount: Int): Int? =
        if (itemCount == 1 && quantityDelta != null && quantityDelta > 0) quantityDelta else null

    /** Adds [delta] to the item's count; without a delta the count stays as it was. */
    fun afterRestock(existing: Int?, delta: Int?): Int? =
        delta?.let { (existing ?: EMPTY_AS) + it } ?: existing

    /** The confirmation message for a restock: says how the number moved. */
    fun restockReply(name: String, location: String, delta: Int, newQuantity: Int): String =
        "已更新：$name 现在在 $location\n$name 数量已增加 $delta（现 $newQuantity）"

    /** The merge card's note. */
    fun cardNote(delta: Int, newQuantity: Int): String = "数量 +$delta，现 $newQuantity"
}
