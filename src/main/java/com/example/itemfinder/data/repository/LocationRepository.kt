/*
 * Keeps each group's location forest in one StateFlow map and serves it to observers and snapshot
 * readers. Every write goes through mutate, which runs the request on the IO dispatcher and counts
 * it as successful only when the HTTP status is successful and the body code is 200. On success it
 * refetches that group's forest through refresh and can then refresh the item list quietly.
 * Failures become Result.failure wrapping a LocationException, whose text comes from
 * errorMessageOf or a fallback. suggest reports its result the same way but never touches the
 * cache.
 */
package com.example.itemfinder.data.repository

import android.util.Log
import com.example.itemfinder.network.ApiResponse
import com.example.itemfinder.network.LocationApiService
import com.example.itemfinder.network.LocationCreateRequest
import com.example.itemfinder.network.LocationMergeRequest
import com.example.itemfinder.network.LocationNode
import com.example.itemfinder.network.LocationSuggestRequest
import com.example.itemfinder.network.LocationSuggestResponse
import com.example.itemfinder.network.LocationUpdateRequest
import com.example.itemfinder.network.NetworkConfig
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import retrofit2.Response

/**
 * 小组"分组树状位置"的仓库。
 *
 * 按 groupId key 在内存中缓存各组的位置"森林"（嵌套 children 树）。所有写入操作（创建/改名/移动/合并/删除）
 * 成功后立刻拉取该组的新森林，默认再静默刷新一次物品列表（刷新失败只记日志，不影响写入本身的结果）。
 */
class LocationRepository(private val itemRepository: ItemRepository) {

    private val TAG = "LocationRepository"

    /**
     * The getter reads NetworkConfig on every access, so a replaced service instance is used by
     * the next call.
     */
    private val api: LocationApiService get() = NetworkConfig.locationApiService

    /** groupId → 位置"森林"（嵌套 children 树）的响应式缓存。 */
    private val _trees = MutableStateFlow<Map<String, List<LocationNode>>>(emptyMap())

    /**
     * A null groupId and an empty groupId share the cache slot keyed by the empty string.
     */
    private fun keyOf(groupId: String?): String = groupId ?: ""

    /** 观察某个组的位置"森林"缓存（变化时通知，组内首次加载前是空列表）。 */
    fun observe(groupId: String?): Flow<List<LocationNode>> =
        _trees.map { it[keyOf(groupId)] ?: emptyList() }

    /** 当前缓存（无网络发起）。 */
    fun cached(groupId: String?): List<LocationNode> = _trees.value[keyOf(groupId)] ?: emptyList()

    /** 拉取某个组的完整位置"森林"并写入缓存。 */
    suspend fun refresh(groupId: String?): Boolean = withContext(Dispatchers.IO) {
        try {
            // A null or blank groupId is sent as null rather than as an empty query value.
            val response = api.getLocations(groupId.takeUnless { it.isNullOrBlank() })
            if (response.isSuccessful && response.body()?.code == 200) {
                // A null data payload caches an empty list and replaces any forest stored earlier
                // for this key.
                val forest = response.body()?.data ?: emptyList()
                // Assigning a new map, built by adding or replacing one entry, is what makes the
                // StateFlow emit, so observe subscribers see the change.
                _trees.value = _trees.value + (keyOf(groupId) to forest)
                true
            } else {
                Log.e(TAG, "拉取位置树失败: HTTP ${response.code()}, ${errorMessageOf(response)}")
                // On failure the cached forest for this key is left as it was.
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "拉取位置树异常: ${e.message}", e)
            false
        }
    }

    /** 创建位置。parentId 为 null 表示建在根下。成功后刷新该组缓存 + 物品列表。 */
    suspend fun create(name: String, parentId: String?, groupId: String?): Result<LocationNode> =
        mutate(groupId) { api.createLocation(LocationCreateRequest(name.trim(), parentId, groupId.takeUnless { it.isNullOrBlank() })) }

    /** 改名。成功后刷新该组缓存，refreshItems 为 true 时再刷新物品列表。 */
    suspend fun rename(id: String, name: String, groupId: String?, refreshItems: Boolean = true): Result<LocationNode> =
        mutate(groupId, refreshItems) { api.updateLocation(id, LocationUpdateRequest(name = name.trim())) }

    /** 移动到新父下。newParentId 为 null 表示移到根下。成功后刷新缓存，refreshItems 为 true 时再刷新物品列表。 */
    suspend fun move(id: String, newParentId: String?, groupId: String?, refreshItems: Boolean = true): Result<LocationNode> =
        mutate(groupId, refreshItems) {
            // A move to the root is sent as the moveToRoot flag, not as a null parentId. Any other
            // move sends only parentId.
            if (newParentId == null) api.updateLocation(id, LocationUpdateRequest(moveToRoot = true))
            else api.updateLocation(id, LocationUpdateRequest(parentId = newParentId))
        }

    /** 合并：把 id 位置并进 targetId。成功后刷新缓存，refreshItems 为 true 时再刷新物品列表。 */
    suspend fun merge(id: String, targetId: String, groupId: String?, refreshItems: Boolean = true): Result<LocationNode> =
        mutate(groupId, refreshItems) { api.mergeLocation(id, LocationMergeRequest(targetId)) }

    /**
     * 删除。成功后刷新缓存 + 物品列表。The payload is Void? and mutate stands Unit in for a null
     * one, so the outcome is rebuilt without reading the value (a typed read would cast Unit to Void).
     */
    suspend fun delete(id: String, groupId: String?): Result<Unit> =
        mutate(groupId) { api.deleteLocation(id) }.exceptionOrNull()?.let { Result.failure(it) } ?: Result.success(Unit)

    /** 获取"整理位置"建议（不刷新任何缓存）。 */
    suspend fun suggest(groupId: String?): Result<LocationSuggestResponse> = withContext(Dispatchers.IO) {
        try {
            val response = api.suggestLocations(LocationSuggestRequest(groupId.takeUnless { it.isNullOrBlank() }))
            if (response.isSuccessful && response.body()?.code == 200) {
                // If the success response has no data, callers get a default
                // LocationSuggestResponse instead of a failure.
                Result.success(response.body()?.data ?: LocationSuggestResponse())
            } else {
                Result.failure(LocationException(errorMessageOf(response) ?: "没能生成建议，请稍后再试"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "获取整理建议异常: ${e.message}", e)
            // The caller sees only the generic network message, and the exception itself is only
            // logged.
            Result.failure(LocationException("网络异常，请检查网络后重试"))
        }
    }

    /** 通用写操作：执行 [call]，成功（HTTP 200 且 code == 200）后刷新该组缓存；refreshItems 为 true 时再刷新物品列表。 */
    private suspend fun <T> mutate(
        groupId: String?,
        refreshItems: Boolean = true,
        call: suspend () -> Response<ApiResponse<T>>
    ): Result<T> = withContext(Dispatchers.IO) {
        try {
            val response = call()
            val body = response.body()
            // A successful HTTP status with a missing body, or with a body code other than 200, is
            // treated as failure.
            if (response.isSuccessful && body != null && body.code == 200) {
                // The Boolean from refresh is ignored, so the write still reports success even if
                // refetching the forest fails.
                refresh(groupId)
                if (refreshItems) refreshItemsQuietly()
                Result.success(body.data ?: Unit as T)
            } else {
                // The server's own message is preferred, and the fixed text is used only when none
                // can be extracted.
                Result.failure(LocationException(errorMessageOf(response) ?: "操作失败，请稍后重试"))
            }
        } catch (e: Exception) {
            Log.e(TAG, "位置操作异常: ${e.message}", e)
            Result.failure(LocationException("网络异常，请检查网络后重试"))
        }
    }

    /** 静默刷新物品列表（失败只记日志）。 */
    suspend fun refreshItemsQuietly() {
        try {
            // Item refresh errors never reach the caller of the write that triggered them.
            itemRepository.refreshItems()
        } catch (e: Exception) {
            Log.w(TAG, "位置改动后刷新物品失败（不影响结果）: ${e.message}")
        }
    }

    /** 从响应中提取可读的报错文案。 */
    private fun errorMessageOf(response: Response<*>): String? {
        (response.body() as? ApiResponse<*>)?.message?.takeIf { it.isNotBlank() }?.let { return it }
        return try {
            // The error body is read once here as a string, and an absent body becomes empty.
            val raw = response.errorBody()?.string().orEmpty()
            if (raw.isBlank()) null
            else JsonParser.parseString(raw).asJsonObject.get("message")?.asString?.takeIf { it.isNotBlank() }
        } catch (e: Exception) {
            // An error body that is not a JSON object, or has no usable message field, gives null,
            // so callers fall back to their default text.
            null
        }
    }
}
