/*
 * Records where an item is kept: it looks the name up, then either merges the new fields into the
 * found item and writes an update, or creates a new item only when the lookup confirms the name is
 * absent. The merge path drives restockRetry in a fixed order: rebase picks the base, begin takes
 * a snapshot before the write, and settle receives the HTTP status after it. onRestocked and
 * onMerged fire only after a successful write and refresh. Every failure, including an unknown
 * lookup or a thrown exception other than cancellation, returns "" instead of throwing.
 */
package com.example.itemfinder.data.repository

import android.util.Log
import com.example.itemfinder.network.ItemCreateRequestDto
import com.example.itemfinder.service.RecordMergeUndo
import com.example.itemfinder.service.RecordQuantity
import com.example.itemfinder.util.VoiceTiming
import java.util.concurrent.CancellationException

/**
 * 语音记录一件物品的位置：名字匹配到已有物品则合并更新，确认不存在才新建（[ItemRepository] 的扩展）。
 *
 * 合并写入成功后：带补货增量时经 [onRestocked] 回调合并后的数量；并经 [onMerged] 回传
 * "合并前物品 + 写入后物品"供撤销。
 *
 * @return 成功时为物品 ID；网络/服务端错误为 ""；名字查询结果未知（[NameLookup.Result.Unknown]）
 *   亦为 ""，且不新建物品。
 */
internal suspend fun ItemRepository.storeItemLocation(
    location: String,
    locationId: String?,
    categoryId: String?,
    description: String,
    imagePath: String,
    restockDelta: Int?,
    name: String,
    category: String,
    onRestocked: (Int) -> Unit,
    onMerged: (RecordMergeUndo.Merge) -> Unit,
    quantity: Int?,
    groupId: String?,
): String {
    try {
        // 查已有同名物品：命中即合并更新；确认无该物品 ([NameLookup.Result.Absent]) 才新建；
        // 查询结果未知 ([NameLookup.Result.Unknown]) 直接失败——不在未确认是否已存在时新建。
        val existing = when (val lookup = VoiceTiming.timed("item_lookup") { lookupItemByName(name) }) {
            is NameLookup.Result.Found -> lookup.item
            NameLookup.Result.Absent -> null
            is NameLookup.Result.Unknown -> return ""
        }
        // 经 restockRetry.rebase 取合并所用的基底；净新建时为 null。
        val rebased = existing?.let { restockRetry.rebase(it, restockDelta) }
        val base = rebased?.base
        // If rebase yields no base, control falls through to the create path even though a match
        // was found.
        if (base != null) {
            // `base` 为合并目标，描述/图片/数量的既有值都取自它。
            // 撤销基线：优先取 rebase 给出的补货前状态，否则为基底本身。
            val undoBefore = rebased?.undoBefore ?: base
            // 记录的位置/备注 → 新行的 location；未填则沿用现有物品的。
            val finalLocation = if (location.isNotBlank()) location else base.location
            // 未填位置时沿用原 locationId；物品已属分组时不写位置/分类 id。
            val resolvedLocationId = when {
                // The order of these branches matters: a blank location keeps the old locationId
                // even when the item belongs to a group. The group rule clears the id only when a
                // new location is given.
                location.isBlank() -> base.locationId
                base.groupId != null -> null
                else -> locationId
            }
            // The category id is dropped for grouped items whether or not a location was given.
            val resolvedCategoryId =
                if (base.groupId != null) null else categoryId
            // 简介/图片为空则沿用既有值。
            val finalDescription =
                if (description.isEmpty()) base.description else description
            // Description and image use isEmpty, so a whitespace-only value replaces the old one,
            // while location uses isNotBlank.
            val finalImage = if (imagePath.isEmpty()) base.imageUrl else imagePath
            // 合并后的数量（按补货增量计算，见 [RecordQuantity.afterRestock]）。
            val mergedQuantity = RecordQuantity.afterRestock(base.quantity, restockDelta)
            val merged = base.copy(
                name = name,
                location = finalLocation,
                category = category,
                description = finalDescription,
                imageUrl = finalImage,
                quantity = mergedQuantity,
                locationId = resolvedLocationId,
                categoryId = resolvedCategoryId,
            )
            val mergedReq = merged.toRequest()
            // 写入前记下补货快照（补货前状态、增量、写入后的数量）。
            restockRetry.begin(undoBefore, restockDelta, merged.quantity)
            val putRes = VoiceTiming.timed("item_write") {
                updateExistingItem(base, mergedReq)
            }
            // 补货写入按 HTTP 状态码结算。
            if (restockDelta != null) restockRetry.settle(base.id, putRes.code())
            // Success needs both an HTTP 2xx status and an envelope code of 200.
            if (!putRes.isSuccessful || putRes.body()?.code != 200) {
                // Reading the error body can throw; that is swallowed so the log line still runs.
                val errorBody = try { putRes.errorBody()?.string() } catch (_: Exception) { null }
                Log.e(TAG, "更新物品失败: HTTP ${putRes.code()}, body=${putRes.body()?.message}, errorBody=$errorBody")
                return ""
            }
            VoiceTiming.timed("item_refresh") { refreshItemsAfterLocation() }
            if (restockDelta != null) {
                // The callback gets the locally computed quantity, not the server's value, and is
                // skipped when that quantity is null.
                merged.quantity?.let { onRestocked(it) }
            }
            // 以服务端返回的物品为准；缺失时用合并结果并保留原 id。
            val finalItem = putRes.body()?.data?.toItem() ?: merged.copy(id = base.id)
            onMerged(RecordMergeUndo.Merge(undoBefore, finalItem))
            // The existing id is returned, not the id in the server response.
            return base.id
        }
        // 新建物品并记录位置。
        val request = ItemCreateRequestDto(
            name = name,
            location = location,
            description = description,
            category = category,
            imageUrl = imagePath.ifEmpty { null },
            quantity = quantity,
            groupId = groupId,
            status = 1,
            locationId = locationId,
            categoryId = categoryId,
        )
        val finalResult = VoiceTiming.timed("item_write") {
            // The restock delta plays no part here; the new item's quantity comes only from
            // quantity.
            itemApiService.createItem(request)
        }
        if (!finalResult.isSuccessful || finalResult.body()?.code != 200) {
            val errorBody = try { finalResult.errorBody()?.string() } catch (_: Exception) { null }
            Log.e(TAG, "创建物品失败: HTTP ${finalResult.code()}, body=${finalResult.body()?.message}, errorBody=$errorBody")
            return ""
        }
        VoiceTiming.timed("item_refresh") { refreshItemsAfterLocationRetry() }
        // A successful response without a data id returns "", the same as a failure.
        return finalResult.body()?.data?.id ?: ""
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the generic catch below cannot swallow coroutine
        // cancellation.
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "记录物品位置异常: ${e.message}", e)
        return ""
    }
}
