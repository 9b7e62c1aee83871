/*
 * Keeps an in-memory cache of category trees, split per space key, and wraps the category
 * endpoints in Result-returning calls. Callers watch a space through observe or observeAll, which
 * are views over the single _scopes map. refresh replaces one space's entry. Every create, rename,
 * merge or delete goes through mutate. On success, mutate reloads that space's tree and then asks
 * itemRepository to reload items, so renamed categories also show up in item lists.
 */
package com.example.itemfinder.data.repository

import android.util.Log

import com.example.itemfinder.network.ApiResponse
import com.example.itemfinder.network.CategoryApiService
import com.example.itemfinder.network.CategoryCreateRequest
import com.example.itemfinder.network.CategoryMergeRequest
import com.example.itemfinder.network.CategoryNode
import com.example.itemfinder.network.CategoryUpdateRequest
import com.example.itemfinder.network.NetworkConfig
import com.google.gson.JsonParser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

import retrofit2.Response

/**
 * 物品分类仓库。
 *
 * 个人空间与小组空间的分类各自独立。本仓库负责：
 * - 分类树的拉取与缓存：按「空间 key」（小组 ID 或空串代表个人）维度存放分类树，
 *   避免切换 Tab 时串空间。
 * - 增删改查（CRUD）的统一封装，返回 [Result] 供调用方决定展示成功/失败提示。
 * - 分类变更后**联动刷新物品列表**：重命名/合并/删除会改变分类名，需要重拉物品
 *   才能让列表与筛选栏同步更新显示。
 *
 * 注意：这里只做内存态缓存。
 */
class ItemCategoryRepository(
    private val itemRepository: ItemRepository,
) {
    private val TAG = "ItemCategoryRepository"

    /**
     * This is a getter, so the service is looked up through NetworkConfig on every access instead
     * of being held in a field.
     */
    private val api: CategoryApiService get() = NetworkConfig.getCategoryApiService()

    /** 按空间 key 缓存分类树：key 为小组 ID，个人空间（groupId 为空）用 "" 表示。 */
    private val _scopes = MutableStateFlow<Map<String, List<CategoryNode>>>(emptyMap())

    /**
     * Only null becomes the personal key "". A non-null blank ID is kept as its own key, while
     * requests send a blank ID as null.
     */
    private fun keyOf(groupId: String?): String = groupId ?: ""

    /** 观察指定空间的分类树。 */
    fun observe(groupId: String?): Flow<List<CategoryNode>> =
        _scopes.map { it[keyOf(groupId)] ?: emptyList() }

    /**
     * observeAll 供全量分类扁平场景使用：合并所有空间的分类并按 id 去重。
     */
    fun observeAll(): Flow<List<CategoryNode>> =
        _scopes.map { scopes ->
            scopes.values.flatten().distinctBy { it.id }
        }

    /** 同步读取当前缓存的分类树（首次未拉取时返回空列表）。 */
    fun cached(groupId: String?): List<CategoryNode> = _scopes.value[keyOf(groupId)] ?: emptyList()

    /**
     * 拉取指定空间的分类树并写入缓存。
     * @return true 表示拉取成功；false 表示失败（已打印日志）。
     */
    suspend fun refresh(groupId: String?): Boolean = withContext(Dispatchers.IO) {
        try {
            // A blank group ID is sent as null, which asks the server for the personal space.
            val response = api.getCategories(groupId?.takeIf { it.isNotBlank() })
            val body = response.body()
            // The call succeeds only if the HTTP status is a success, the body is non-null and the
            // envelope code is 200. Null data is cached as an empty list.
            if (response.isSuccessful && body != null && body.code == 200) {
                val scopes = _scopes.value
                // Map plus a pair builds a new map, so the StateFlow emits and the other spaces
                // keep their trees. For example, refreshing "g1" over {"": [a]} gives {"": [a],
                // "g1": [...]}.
                _scopes.value = scopes + (keyOf(groupId) to (body.data ?: emptyList()))
                true
            } else {
                Log.e(TAG, "拉取分类失败: HTTP ${response.code()}, ${errorMessageOf(response)}")
                false
            }
        } catch (e: Exception) {
            // Exceptions never reach the caller. They are logged and turned into false.
            Log.e(TAG, "拉取分类异常: ${e.message}", e)
            false
        }
    }

    /**
     * 创建分类。
     * @param parentId 在谁下创建（null 表示新建一级分类）。
     * @param groupId  所属空间：null 个人 / 小组 ID，用于决定刷新与缓存的空间。
     */
    suspend fun create(name: String, parentId: String?, groupId: String?): Result<CategoryNode> =
        mutate(groupId) { api.createCategory(CategoryCreateRequest(name.trim(), parentId, groupId?.takeIf { it.isNotBlank() })) }

    /** 重命名分类。分类改名后需刷新物品（名称会变）。 */
    suspend fun rename(id: String, name: String, groupId: String?): Result<CategoryNode> =
        mutate(groupId) { api.updateCategory(id, CategoryUpdateRequest(name.trim())) }

    /**
     * 合并分类：将 [id] 合并到 [targetId]。
     */
    suspend fun merge(id: String, targetId: String, groupId: String?): Result<CategoryNode> =
        mutate(groupId) { api.mergeCategory(id, CategoryMergeRequest(targetId)) }

    /** 删除分类。后端返回非 200 时 → failure。 */
    suspend fun delete(id: String, groupId: String?): Result<Unit> =
        mutate(groupId) { api.deleteCategory(id) }.map { }

    /**
     * 统一的变更执行器：发请求 → 校验响应 → 成功后刷新分类树 + 刷新物品（因分类名变化），
     * 失败则从 message / errorBody 提取后端返回的文案。
     *
     * 异常处理：
     * - 分类 API 调用（[call]）及分类树刷新中的异常被顶层 catch 捕获 → 返回 failure。
     * - 物品刷新（[itemRepository.refreshItems]）的异常单独 try/catch，仅打警告日志，
     *   不影响"分类操作成功"这个结果。
     */
    private suspend fun <T> mutate(
        groupId: String?,
        call: suspend () -> retrofit2.Response<ApiResponse<T>>,
    ): Result<T> = withContext(Dispatchers.IO) {
        try {
            val response = call()
            val body = response.body()
            // This uses the same acceptance rule as refresh. The server's message is preferred
            // over the generic text.
            if (!response.isSuccessful || body == null || body.code != 200) {
                return@withContext Result.failure(
                    CategoryException(errorMessageOf(response) ?: "操作失败，请稍后重试")
                )
            }
            // 分类树同步刷新；物品同步刷新（分类名变化需重拉物品才能让列表+筛选栏看到变化）。
            refresh(groupId)
            try {
                itemRepository.refreshItems()
            } catch (e: Exception) {
                Log.w(TAG, "分类改动后刷新物品失败（不影响结果）: ${e.message}")
            }
            // When data is null, Unit is cast to T. delete maps its result to Unit in any case.
            Result.success(body.data ?: Unit as T)
        } catch (e: Exception) {
            Log.e(TAG, "分类操作异常: ${e.message}", e)
            // Any exception becomes the same network message. The real cause appears only in the
            // log.
            Result.failure(CategoryException("网络异常，请检查网络后重试"))
        }
    }

    /** 优先取响应体 message，其次从 errorBody 再兜底提取。 */
    private fun errorMessageOf(response: retrofit2.Response<*>): String? {
        (response.body() as? ApiResponse<*>)?.message?.takeIf { it.isNotBlank() }?.let { return it }
        return try {
            // Reading string() consumes the error body. That is why it is read only once, here.
            val text = response.errorBody()?.string().orEmpty()
            if (text.isBlank()) null
            else com.google.gson.JsonParser.parseString(text).asJsonObject.get("message")
                ?.asString?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            // A non-JSON body, or a body that is not an object, throws during parsing and ends up
            // here as null.
            null
        }
    }
}
