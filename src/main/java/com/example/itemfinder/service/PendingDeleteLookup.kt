/*
 * Builds the outcome of asking to delete an item by name: a lookup result becomes a reply, an
 * optional name to hold as the pending delete, the found item and a heading. resolve turns a
 * nullable finder into a NameLookup.Result and hands it to resolveLookup, which does the mapping.
 * Only a Found result keeps a pendingDeleteName, so nothing is pending after Absent or Unknown.
 */
package com.example.itemfinder.service

import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.data.repository.NameLookup

/**
 * The Android-free preparation of the preview for a pending-delete confirmation: the reply text, the
 * name kept for the pending delete, the item it would remove and the heading to show.
 */
data class PendingDeleteLookup(
    val reply: String,
    val pendingDeleteName: String?,
    val item: Item?,
    val heading: ResultHeading = ResultHeading.DONE,
) {
    /**
     * Both factories suspend only because the lookup they call may suspend. resolve maps a null
     * from find to Absent, so a call through resolve never reaches the Unknown branch.
     */
    companion object {
        /**
         * Resolve with a finder that returns the item or null; a missing item becomes
         * [NameLookup.Result.Absent].
         */
        suspend fun resolve(
            itemName: String,
            find: suspend (String) -> Item?,
        ): PendingDeleteLookup = resolveLookup(itemName) { name ->
            find(name)?.let(NameLookup.Result::Found) ?: NameLookup.Result.Absent
        }

        /**
         * Resolve against a [NameLookup.Result]-shaped source, so a failed read surfaces as a failure
         * reply instead of being reported as "找不到".
         */
        internal suspend fun resolveLookup(
            itemName: String,
            lookup: suspend (String) -> NameLookup.Result,
        ): PendingDeleteLookup = when (val result = lookup(itemName)) {
            is NameLookup.Result.Found -> PendingDeleteLookup(
                reply = "确定要删除「$itemName」的记录吗？",
                pendingDeleteName = itemName,
                item = result.item,
            )
            // Absent and Unknown both clear pendingDeleteName and item, and differ only in reply
            // text and heading (NOT_FOUND versus ERROR).
            NameLookup.Result.Absent -> PendingDeleteLookup(
                reply = "抱歉，找不到 $itemName 的记录",
                pendingDeleteName = null,
                item = null,
                heading = ResultHeading.NOT_FOUND,
            )
            is NameLookup.Result.Unknown -> PendingDeleteLookup(
                reply = "查询失败，请检查网络连接后重试",
                pendingDeleteName = null,
                item = null,
                heading = ResultHeading.ERROR,
            )
        }
    }
}
