/*
 * Wraps the item API service so every request runs on the IO dispatcher, and keeps the latest full
 * item list in a StateFlow that only refreshItems replaces. Each write that the server accepts
 * (insert, update, restock update, delete, location update, recording) ends with a quiet refresh,
 * so a refresh failure never changes the write's result. Lookups come in two forms: internal
 * lookup functions return structured outcomes from NameLookup, ListQuery or DeleteCall, and the
 * public wrappers fold failures into null, false or an empty list. Restock updates go through one
 * shared RestockRetry in a fixed order: rebase, build, begin, send, then settle.
 */
package com.example.itemfinder.data.repository

import android.util.Log

import com.example.itemfinder.auth.RequestSession
import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.network.LocationHistoryEntry
import com.example.itemfinder.network.NetworkConfig
import com.example.itemfinder.service.RecordMergeUndo
import com.example.itemfinder.service.RestockRetry

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

class ItemRepository {
    internal val TAG = "ItemRepository"

    /**
     * Reads NetworkConfig.itemApiService again on every call, so each request uses whatever
     * service it holds at that moment.
     */
    private fun getItemApiService() = NetworkConfig.itemApiService
    internal val itemApiService @JvmName("itemApiService") get() = getItemApiService()

    /**
     * Starts empty, so collectors see an empty list until the first successful refresh. Only
     * refreshItems assigns it.
     */
    private val _allItems = MutableStateFlow<List<Item>>(emptyList())

    val allItems: Flow<List<Item>> = _allItems

    /** 与 [allItems] 同一个流，供以函数形式读取的调用方。 */
    @JvmName("allItemsFlow")
    fun getAllItems(): Flow<List<Item>> = allItems

    /**
     * 从服务器刷新物品列表到 StateFlow。失败返回 false，异常记录日志后重新抛出。
     */
    suspend fun refreshItems(): Boolean = withContext(Dispatchers.IO) {
        try {
            val response = getItemApiService().getItems()
            if (response.isSuccessful) {
                val body = response.body()
                // The business code is checked apart from the HTTP status. An HTTP success with
                // code not 200, or with null data, returns false and leaves the cached list as it
                // was.
                if (body?.code == 200 && body.data != null) {
                    val newItems = body.data.map { it.toItem() }
                    _allItems.value = newItems
                    Log.d(TAG, "刷新物品列表成功, 共 ${newItems.size} 条")
                    true
                } else {
                    Log.e(TAG, "刷新物品列表业务错误: ${body?.message}")
                    false
                }
            } else {
                Log.e(TAG, "刷新物品列表请求失败: ${response.code()}")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "刷新物品列表异常: ${e.message}", e)
            // The exception is rethrown, so callers of refreshItems must handle it.
            // refreshItemsQuietly does.
            throw e
        }
    }

    /**
     * 写操作成功后刷新列表。
     * 刷新失败只记录警告而不抛出，不影响写结果。
     */
    internal suspend fun refreshItemsQuietly() {
        // A false result is already logged inside refreshItems. Only thrown exceptions are caught
        // here, and they are downgraded to a warning.
        try {
            refreshItems()
        } catch (e: Exception) {
            Log.w(TAG, "写操作后刷新列表失败（不影响写结果，稍后会自动重拉）: ${e.message}")
        }
    }

    /** 补货更新共用的 [RestockRetry]。 */
    internal val restockRetry = RestockRetry()

    /**
     * 新增物品，返回新物品 ID；失败返回空串。
     */
    suspend fun insert(item: Item): String = withContext(Dispatchers.IO) {
        val name = item.name
        val category = item.category
        Log.d(TAG, "开始录入通用物品信息: $name, 类别: $category")

        val itemRequest = item.toRequest()
        // Only the request sits inside the try, and the HTTP status is not checked. An error
        // response with no body, a null data field or a null id all give a null itemId and so the
        // empty-string result below.
        val itemId = try {
            val response = getItemApiService().createItem(itemRequest)
            response.body()?.data?.id
        } catch (e: Exception) {
            Log.e(TAG, "录入物品失败: $name, ${e.message}", e)
            // Returns from the whole withContext block, so no refresh happens after a thrown
            // request.
            return@withContext ""
        }

        if (itemId != null) {
            refreshItemsQuietly()
            Log.d(TAG, "录入物品成功: $name, ID: $itemId")
            itemId
        } else {
            Log.e(TAG, "录入物品失败: $name")
            ""
        }
    }

    /**
     * 更新物品信息。
     * @param expected 可选的请求会话，随更新请求一并发送。
     */
    suspend fun update(item: Item, expected: RequestSession? = null): Boolean =
        withContext(Dispatchers.IO) {
            val name = item.name
            Log.d(TAG, "开始更新物品信息: ${item.name}(${item.id})")
            // No try here, so network exceptions propagate to the caller, unlike getItemById. The
            // optional session is passed straight through.
            val response = getItemApiService().updateItem(item.id, item.toRequest(), expected)
            // Both the HTTP success and business code 200 are required before the refresh runs.
            if (response.isSuccessful && response.body()?.code == 200) {
                refreshItemsQuietly()
                Log.d(TAG, "更新物品成功: $name")
                true
            } else {
                Log.e(TAG, "更新物品失败: $name, HTTP ${response.code()}")
                false
            }
        }

    /**
     * 更新物品（[quantityDelta] 非 null 时为补货）：先经 [restockRetry] rebase，
     * 由 [build] 在 rebased 物品上构建更新后的物品，并按响应码结算补货。
     */
    suspend fun updateRestocking(
        current: Item,
        quantityDelta: Int?,
        build: (Item) -> Item
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // Rebasing comes first. The build lambda is applied to the rebased base rather than to
            // current, and the rebase's undoBefore value is handed to begin.
            val rebased = restockRetry.rebase(current, quantityDelta)
            val updatedItem = build(rebased.base)
            // Called before the request is sent, with the built item's quantity as the resulting
            // count.
            restockRetry.begin(rebased.undoBefore, quantityDelta, updatedItem.quantity)
            // The request always targets current.id, whatever id the built item carries.
            val response = getItemApiService().updateItem(current.id, updatedItem.toRequest())
            // Settling happens only for restocks. It receives the raw HTTP code even for failed
            // responses, before the body is inspected.
            if (quantityDelta != null) restockRetry.settle(current.id, response.code())
            val body = if (response.isSuccessful) response.body() else null
            if (!response.isSuccessful || body?.code != 200) {
                Log.e(TAG, "更新物品失败: HTTP ${response.code()}, body=${response.body()?.message}")
                false
            } else {
                refreshItemsQuietly()
                Log.d(TAG, "更新物品成功: ${current.id}")
                true
            }
        } catch (e: Exception) {
            Log.e(TAG, "更新物品异常: ${e.message}", e)
            false
        }
    }

    /** 删除物品信息。 */
    suspend fun delete(item: Item, expected: RequestSession? = null): Boolean =
        deleteById(item.id, expected)

    /**
     * 按 id 删除物品，结局经 [DeleteCall] 判定。
     */
    suspend fun deleteById(id: String, expected: RequestSession? = null): Boolean =
        withContext(Dispatchers.IO) {
            // Ok refreshes and falls through to the success log and true. Failed logs the reason
            // and cause and returns false without refreshing.
            when (
                val outcome = DeleteCall.execute(
                    call = { getItemApiService().deleteItem(id, expected) }
                )
            ) {
                DeleteCall.Result.Ok -> refreshItemsQuietly()
                is DeleteCall.Result.Failed -> {
                    Log.e(TAG, "删除物品失败: id=$id, ${outcome.reason}", outcome.cause)
                    return@withContext false
                }
            }
            Log.d(TAG, "删除物品成功: $id")
            true
        }

    /**
     * 根据名称删除物品信息
     */
    suspend fun deleteByName(name: String): Boolean {
        // Absence and lookup failure both yield false here, because getItemByName collapses them
        // to null. The delete is sent without a session.
        val item = getItemByName(name)
        return if (item != null) {
            delete(item)
        } else {
            false
        }
    }
    
    /**
     * 根据 ID 获取物品。
     * @param expected 可选的请求会话，随查询一并发送。
     */
    suspend fun getItemById(id: String, expected: RequestSession? = null): Item? =
        withContext(Dispatchers.IO) {
            try {
                val response = getItemApiService().getItem(id, expected)
                if (response.isSuccessful) {
                    val body = response.body()
                    // A non-success HTTP status, a business code other than 200, null data or any
                    // exception all give null.
                    if (body?.code == 200 && body.data != null) body.data.toItem() else null
                } else null
            } catch (e: Exception) {
                Log.e(TAG, "获取物品详情异常: ${e.message}", e)
                null
            }
        }

    /** 物品的位置变更历史。 */
    suspend fun getLocationHistory(itemId: String): List<LocationHistoryEntry> =
        withContext(Dispatchers.IO) {
            try {
                val response = getItemApiService().getLocationHistory(itemId)
                if (response.isSuccessful && response.body()?.code == 200) {
                    // A successful response with null data is treated the same as no history.
                    response.body()?.data ?: emptyList()
                } else emptyList()
            } catch (e: Exception) {
                // 失败按无记录处理
                Log.w(TAG, "获取位置记录失败（按无记录处理）: ${e.message}")
                emptyList()
            }
        }

    /**
     * 根据名称获取物品；不存在或查询失败均返回 null（失败已在 [lookupItemByName] 记录）。
     */
    suspend fun getItemByName(name: String): Item? {
        // The safe cast turns both Absent and Unknown into null, so callers cannot tell "no such
        // item" from "query failed".
        return (lookupItemByName(name) as? NameLookup.Result.Found)?.item
    }

    /**
     * Only Unknown is logged here. Found and Absent pass through unchanged, which lets
     * updateItemLocation map them to separate results.
     */
    internal suspend fun lookupItemByName(name: String): NameLookup.Result =
        withContext(Dispatchers.IO) {
            // Uses the exact by-name endpoint. NameLookup decides what counts as Found or Absent.
            when (val outcome = NameLookup.execute(call = { fetchItemByName(name) })) {
                is NameLookup.Result.Unknown -> {
                    Log.e(TAG, "按名称查找物品失败: ${outcome.reason}", outcome.cause)
                    outcome
                }
                else -> outcome
            }
        }

    /** 按名称模糊搜索物品；失败返回空列表。 */
    suspend fun searchItemsByName(name: String): List<Item> =
        (lookupItemsByName(name) as? ListQuery.Result.Ok)?.items.orEmpty()

    /**
     * 按名称模糊搜索，返回经 [ListQuery] 的结构化结局；
     * 失败记录日志并以 [ListQuery.Result.Failed] 返回。
     */
    internal suspend fun lookupItemsByName(name: String): ListQuery.Result =
        withContext(Dispatchers.IO) {
            val result = ListQuery.execute(
                call = { fetchItemsByName(name) },
                items = { it.records }
            )
            if (result is ListQuery.Result.Failed) {
                Log.e(TAG, "搜索物品失败: ${result.reason}", result.cause)
            }
            result
        }

    /** 按类别获取所有物品（共享 [ListQuery]；展示层经 [lookupItemsByCategory] 区分失败）。 */
    suspend fun getItemsByCategory(category: String): List<Item> =
        (lookupItemsByCategory(category) as? ListQuery.Result.Ok)?.items.orEmpty()

    /** 按类别查找，返回经 [ListQuery] 的结构化结局。 */
    internal suspend fun lookupItemsByCategory(category: String): ListQuery.Result =
        withContext(Dispatchers.IO) {
            val result = ListQuery.execute(
                call = { fetchItemsByCategory(category) },
                items = { it }
            )
            if (result is ListQuery.Result.Failed) {
                Log.e(TAG, "按分类获取物品失败: ${result.reason}", result.cause)
            }
            result
        }
    
    /**
     * 记录物品位置信息
     * @param name 物品名称
     * @param location 位置信息
     * @param category 物品类别
     * @param description 物品描述
     * @param importance 重要程度
     * @param quantity 期初数量
     * @return 物品ID
     */
    suspend fun recordItemLocation(
        name: String,
        location: String,
        category: String = "其他",
        description: String = "",
        importance: Int = 1,
        imageUrl: String = "",
        groupId: String? = null,
        locationId: String? = null,
        categoryId: String? = null,
        quantity: Int? = null,
        restockDelta: Int? = null,
        onRestocked: (Int) -> Unit = {},
        onMerged: (RecordMergeUndo.Merge) -> Unit = {}
    ): String = withContext(Dispatchers.IO) {
        // storeItemLocation decides when to reload the list, and onMerged and onRestocked report
        // merges and restocks back to the caller.
        storeItemLocation(
                name = name,
                location = location,
                category = category,
                description = description,
                imagePath = imageUrl,
                groupId = groupId,
                locationId = locationId,
                categoryId = categoryId,
                quantity = quantity,
                restockDelta = restockDelta,
                onMerged = onMerged,
                onRestocked = onRestocked
            )
    }

    /**
     * 更新物品位置信息：按名称查找物品后更新其位置。
     */
    suspend fun updateItemLocation(name: String, newLocation: String): UpdateLocationResult = 
        withContext(Dispatchers.IO) {
            try {
                // Absent maps to NOT_FOUND and Unknown to FAILED, so only a confirmed empty match
                // reports NOT_FOUND.
                val item = when (val found = lookupItemByName(name)) {
                    is NameLookup.Result.Found -> found.item
                    NameLookup.Result.Absent -> return@withContext UpdateLocationResult.NOT_FOUND
                    is NameLookup.Result.Unknown -> return@withContext UpdateLocationResult.FAILED // 已于 lookupItemByName 记录
                }
                
                // 更新位置
                val updatedItem = item.copy(
                    location = newLocation
                )
                
                // 发送更新请求
                val response = getItemApiService().updateItem(item.id, updatedItem.toRequest())
                
                if (response.isSuccessful && response.body()?.code == 200) {
                    // 重新加载物品列表
                    refreshItemsQuietly()
                    UpdateLocationResult.SUCCESS
                } else {
                    Log.e(TAG, "更新物品位置失败: HTTP ${response.code()}, ${response.body()?.message}")
                    UpdateLocationResult.FAILED
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "更新物品位置异常: ${e.message}", e)
                UpdateLocationResult.FAILED
            }
        }
}
