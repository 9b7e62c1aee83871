/*
 * Backs the item list page: it exposes repository items narrowed by an optional group filter,
 * groups them into shelves with the global location list, and handles undoable deletes, full edits
 * with an optional image, quick location changes and location fills. Every edit-style write
 * registers the outgoing item in the process-wide in-flight map before launching. The write then
 * runs in ItemWrites.scope under a shared mutex, so reads through withInFlight, mergeOntoLatest
 * and later writes build on values not yet confirmed. Results reach the UI only while the write
 * session captured at the start is unchanged. Quick-location and fill requests that arrive before
 * the first successful refresh wait in DeferredUntilLoaded queues and are replayed afterwards.
 */
package com.example.itemfinder.ui.viewmodel

import android.app.Application
import android.net.Uri
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.example.itemfinder.ItemFinderApplication
import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.data.repository.FileRepository
import com.example.itemfinder.network.CategoryNode
import com.example.itemfinder.network.NetworkConfig
import com.example.itemfinder.service.ConversationFeedbackTracker
import com.example.itemfinder.service.LocationTree
import com.example.itemfinder.service.PendingLocation
import com.example.itemfinder.service.QuickLocationChange
import com.example.itemfinder.ui.shelf.Shelf
import com.example.itemfinder.ui.shelf.ShelfBrowser
import com.example.itemfinder.ui.shelf.ShelfDetail
import com.example.itemfinder.ui.util.Event
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 物品列表页 ViewModel - 管理物品数据并处理编辑/删除操作
 */
class ItemListViewModel(application: Application) : AndroidViewModel(application) {

    // 待撤销的删除项与其会话
    private var _pendingDelete: PendingDelete? = null

    // 编辑目标
    private var editTarget: Item? = null

    // 离开标记：ViewModel 销毁后置位，后续失败改由 ItemWrites.notifyIfLeft 提示
    private var left = false

    /**
     * Log tag, also passed to refreshFailureHandler so refresh failures are logged under the same
     * tag.
     */
    private val TAG = "ItemListViewModel"

    /**
     * The application is cast to ItemFinderApplication for each repository; any other Application
     * type fails with ClassCastException during construction.
     */
    internal val itemRepository = (application as ItemFinderApplication).itemRepository
    val allItems: Flow<List<Item>> = itemRepository.allItems
    private val locationRepository = (application as ItemFinderApplication).locationRepository
    private val fileRepository = FileRepository()

    internal val categoryRepository = (application as ItemFinderApplication).categoryRepository
    val categoryNodes: Flow<List<CategoryNode>> = categoryRepository.observeAll()
    /** 已补拉过分类的 scope（null=个人），避免重复请求 */
    internal val requestedCategoryScopes = HashSet<String?>()

    /** 群组快速筛选。不为 null 时把列表限定到该 [Item.groupId] 上 */
    private val _groupFilter = MutableStateFlow<String?>(null)
    /**
     * Null means no group filter; a non-null value keeps only items whose groupId equals it, so
     * ungrouped items are hidden whenever a group is chosen.
     */
    val groupFilter: StateFlow<String?> = _groupFilter

    /** 已叠加过群组筛选的物品（未筛选为全量），也参与 Shelf 分组 */
    internal val _filteredItems = MutableStateFlow<List<Item>>(emptyList())
    /**
     * Written only by the combine collector in init, so it starts empty and fills on the first
     * allItems emission.
     */
    val filteredItems: StateFlow<List<Item>> = _filteredItems

    /** groupId → name 映射 */
    private val _groupNames = MutableStateFlow<Map<String, String>>(emptyMap())
    val groupNames: StateFlow<Map<String, String>> = _groupNames

    /** 群组筛选下拉的选项 [groupId→name] */
    private val _groupOptions = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    val groupOptions: StateFlow<List<Pair<String, String>>> = _groupOptions

    /** 是否存在 groupId==null 的物品 */
    internal val _hasUngroupedItems = MutableStateFlow(false)
    /**
     * Computed from the unfiltered list, so it stays true even while a group filter hides every
     * ungrouped item.
     */
    val hasUngroupedItems: StateFlow<Boolean> = _hasUngroupedItems

    /** 位置树浏览器；展示模式持久化到 SharedPreferences */
    val shelfBrowser = application.getSharedPreferences(
        "item_list_prefs", android.content.Context.MODE_PRIVATE
    ).let { prefs ->
        ShelfBrowser(
            rememberedMode = prefs.getString("display_mode", null),
            onModeChange = { mode ->
                prefs.edit().putString("display_mode", mode).apply()
            }
        )
    }

    /**
     * Always uses the global (null) location list, whichever group filter is active. Eager sharing
     * keeps shelves up to date with no collector, starting from an empty list.
     */
    val shelves: StateFlow<List<Shelf>> = combine(
        _filteredItems, locationRepository.observe(null)
    ) { items, locations -> Shelf.group(items, locations) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * The openKey value is dropped in the lambda; it is combined only so that resolve runs again
     * whenever the open key changes, not only when items or shelves change.
     */
    val shelfDetail: StateFlow<ShelfDetail?> = combine(
        _filteredItems, shelves, shelfBrowser.openKey
    ) { items, shelves, _ -> shelfBrowser.resolve(items, shelves) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Event wrappers let each snackbar or result be handled once. postValue allows these to be set
     * from any thread.
     */
    private val _showUndoSnackbar = MutableLiveData<Event<String>>()
    val showUndoSnackbar: LiveData<Event<String>> = _showUndoSnackbar

    private val _deleteCancelled = MutableLiveData<Event<Boolean>>()
    val deleteCancelled: LiveData<Event<Boolean>> = _deleteCancelled

    /**
     * Shared by updateItem and fillLocation, so an observer cannot tell which kind of write
     * produced a given result.
     */
    private val _editResult = MutableLiveData<Event<Boolean>>()
    val editResult: LiveData<Event<Boolean>> = _editResult

    // 数据加载完成前到达的改位置/补位置请求，加载后再执行
    private val deferredQuickLocation = DeferredUntilLoaded<PendingQuickLocation>()
    /**
     * Separate queues let one change request and one fill request each wait for the same first
     * successful load.
     */
    private val deferredFillLocation = DeferredUntilLoaded<PendingQuickLocation>()

    /** 最新的全量物品快照 */
    @Volatile
    internal var latestItems: List<Item> = emptyList()

    /**
     * Both calls only launch coroutines, so the constructor does not block on the network.
     */
    init {
        refreshItems()
        loadGroupNames()
        // 筛选跟随 allItems / groupFilter 任一变化重算
        viewModelScope.launch {
            // The pair carries the unfiltered list alongside the filtered one. Example: groupIds
            // [A, null] with filter A gives filtered [the A item] while hasUngroupedItems stays
            // true.
            combine(itemRepository.allItems, _groupFilter) { items, groupId ->
                items to if (groupId == null) items else items.filter { it.groupId == groupId }
            }.collect { (items, filtered) ->
                _filteredItems.value = filtered
                _hasUngroupedItems.value = items.any { it.groupId == null }
            }
        }
        // allItems 变化时记录快照，并为新出现的归属补拉一次分类
        viewModelScope.launch {
            // The collector's own scope is captured so each category refresh runs as a separate
            // child and does not hold up collection of the next item list.
            val scope = this
            itemRepository.allItems.collect { items ->
                latestItems = items
                // Example: groupIds [null, g1, g1] distinct to [null, g1]. HashSet.add is true
                // only the first time, so each scope is fetched once per ViewModel, and a failed
                // fetch is never retried.
                items.map { it.groupId }.distinct().forEach { groupId ->
                    if (requestedCategoryScopes.add(groupId)) {
                        scope.launch { categoryRepository.refresh(groupId) }
                    }
                }
            }
        }
    }

    fun setGroupFilter(groupId: String?) {
        _groupFilter.value = groupId
    }

    /** 加载群组名映射与筛选选项；失败不影响列表 */
    private fun loadGroupNames() {
        viewModelScope.launch {
            try {
                // Only the first page of up to 50 groups is requested; groups beyond it get no
                // name or filter option.
                val response = NetworkConfig.groupApiService.getGroups(1, 50)
                val body = response.body()
                // Requires HTTP success, a body and code 200; otherwise both maps keep their
                // previous values without any log.
                if (response.isSuccessful && body != null && body.code == 200) {
                    // Records with a null id are dropped, and a null name becomes an empty string.
                    val list = body.data?.records.orEmpty()
                        .mapNotNull { r -> r.id?.let { it to r.name.orEmpty() } }
                    _groupNames.value = list.toMap()
                    _groupOptions.value = list
                }
            } catch (e: Exception) {
                Log.w(TAG, "群组名映射加载失败（不影响列表）: ${e.message}")
            }
        }
    }

    /**
     * 从服务器刷新物品列表
     */
    fun refreshItems() {
        viewModelScope.launch(refreshFailureHandler(TAG)) {
            // Deferred requests are released only when the item refresh reports success; after a
            // failure they stay queued for the next successful refresh.
            if (itemRepository.refreshItems()) {
                // 刷新成功即数据已加载：执行此前暂存的改位置/补位置请求
                deferredQuickLocation.markLoaded()?.let(::applyDeferredQuickLocation)
                deferredFillLocation.markLoaded()?.let(::applyDeferredFillLocation)
            }
        }
        // 刷新全局（null）位置缓存
        viewModelScope.launch { locationRepository.refresh(null) }
        // 刷新全局（null）分类树
        viewModelScope.launch { categoryRepository.refresh(null) }
    }

    /**
     * 请求删除物品
     *
     * 进入延迟撤销窗口：期间只发 showUndoSnackbar，真正的网络删除由
     * confirmDelete 或 flushPendingDelete 触发。再次调用 = 立即确认上一个待删项。
     */
    fun scheduleDelete(item: Item) {
        // 新删除请求到达 → 立即确认上一个待删项
        _pendingDelete?.let { previous ->
            _pendingDelete = null
            // The earlier item's network delete runs alongside the new undo window and is not
            // awaited, so the two deletes can finish in either order.
            viewModelScope.launch {
                try {
                    // 成功且会话未变时才记录删除
                    if (itemRepository.delete(previous.item, previous.session)) {
                        if (!ItemWrites.sessionChanged(getApplication(), previous.session)) {
                            com.example.itemfinder.service.ConversationFeedbackTracker.shared.onItemDeleted(previous.item.id)
                        }
                    } else {
                        Log.w(TAG, "删除上一个待删除物品失败: id=${previous.item.id}")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "删除上一个待删除物品失败: ${e.message}", e)
                }
            }
        }

        // The session is captured when the delete is scheduled, not when it is sent, so a session
        // change during the undo window is still detected.
        _pendingDelete = PendingDelete(item, ItemWrites.session(getApplication()))
        _showUndoSnackbar.postValue(Event(item.name))
    }

    /**
     * 确认删除待删物品（撤销窗口到期时由 UI 调用）
     */
    fun confirmDelete() {
        // Returns at once when nothing is pending, so a second confirm, or a confirm after
        // cancelDelete, sends nothing.
        val pending = _pendingDelete ?: return
        val (item, session) = pending
        _pendingDelete = null
        viewModelScope.launch {
            try {
                // 成功且会话未变时才记录删除
                if (itemRepository.delete(item, session)) {
                    if (!ItemWrites.sessionChanged(getApplication(), session)) {
                        com.example.itemfinder.service.ConversationFeedbackTracker.shared.onItemDeleted(item.id)
                    }
                } else {
                    Log.w(TAG, "删除物品失败: id=${item.id}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "确认删除物品失败: ${e.message}", e)
            }
        }
    }

    /**
     * 取消删除（撤销）
     */
    fun cancelDelete() {
        // No network call is needed because a pending delete is only sent by confirm, flush or a
        // later scheduleDelete.
        _pendingDelete = null
        _deleteCancelled.postValue(Event(true))
    }

    /**
     * 离开页面时立即提交待删除项
     */
    fun flushPendingDelete() {
        // Same steps as confirmDelete; clearing the field before launching keeps a later confirm
        // from deleting the same item twice.
        val pending = _pendingDelete ?: return
        val (item, session) = pending
        _pendingDelete = null
        viewModelScope.launch {
            try {
                // 成功且会话未变时才记录删除（语义同 confirmDelete）
                if (itemRepository.delete(item, session)) {
                    if (!ItemWrites.sessionChanged(getApplication(), session)) {
                        com.example.itemfinder.service.ConversationFeedbackTracker.shared.onItemDeleted(item.id)
                    }
                } else {
                    Log.w(TAG, "删除物品失败: id=${item.id}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "flush 待删除物品失败: ${e.message}", e)
            }
        }
    }

    /**
     * 更新物品。
     *
     * 写入在进程级 ItemWrites.scope 中执行，离开页面不会取消；
     * 结果只在会话未变时反馈给 UI。
     *
     * @param newImageUri 新上传的图片（本地 Uri）；为 null 表示不换图
     */
    fun updateItem(updated: Item, newImageUri: Uri? = null) {
        // Session is taken before anything suspends, so all later sessionChanged checks compare
        // against the moment the edit was requested.
        val session = ItemWrites.session(getApplication())
        // The ListWrite gets the new item, the earlier in-flight item for this id if any, and the
        // latest snapshot; the map entry is then replaced before the launch, so reads see the edit
        // at once.
        val write = ListWrite(updated, quickLocationInFlight[updated.id], itemById(updated.id))
        quickLocationInFlight[updated.id] = updated
        // Staging starts outside the mutex, so the image copy can run while this write waits
        // behind other writes.
        val earlyUpload = newImageUri?.let { uri ->
            ItemWrites.scope.async { fileRepository.stageImage(getApplication(), uri) }
        }
        ItemWrites.scope.launch {
            var staged: Uri? = null
            try {
                // null = 换图上传失败，未写入
                val succeeded: Boolean? = updateMutex.withLock {
                    staged = earlyUpload?.await()
                    var accepted: Item? = null
                    try {
                        // The request is built from write.resolve() passed through
                        // ItemWrites.withSavedImage, and only then is the uploaded URL copied in.
                        val intent = ItemWrites.withSavedImage(write.resolve())
                        val image = staged
                        val request = if (image == null) {
                            intent
                        } else {
                            fileRepository.uploadImage(getApplication(), image, session)
                                ?.let { url -> intent.copy(imageUrl = url) }
                        }
                        if (request == null) {
                            null
                        } else {
                            val ok = itemRepository.update(request, session)
                            // accepted stays null on failure or exception, so settle in the
                            // finally block receives null in every case but a successful update.
                            if (ok) accepted = request
                            if (ok && newImageUri != null) {
                                // Stores the pair of the submitted imageUrl and the uploaded URL
                                // under the item id, only when a new image was actually uploaded
                                // and accepted.
                                ItemWrites.savedImages[request.id] = updated.imageUrl to request.imageUrl
                            }
                            ok
                        }
                    } finally {
                        write.settle(accepted)
                    }
                }
                // A changed session drops all UI feedback, but the outer finally still discards
                // the staged image and clears the in-flight entry.
                if (ItemWrites.sessionChanged(getApplication(), session)) return@launch
                // Upload failure has its own event instead of editResult, and the user is notified
                // by notifyIfLeft when the page is already gone.
                if (succeeded == null) {
                    _imageUploadFailed.value = Event(Unit)
                    ItemWrites.notifyIfLeft(getApplication(), left)
                } else {
                    if (succeeded) ConversationFeedbackTracker.shared.onItemEdited(updated.id)
                    _editResult.postValue(Event(succeeded))
                    if (!succeeded) ItemWrites.notifyIfLeft(getApplication(), left)
                }
            } catch (e: Exception) {
                Log.w(TAG, "更新物品失败: ${e.message}", e)
                if (!ItemWrites.sessionChanged(getApplication(), session)) {
                    _editResult.postValue(Event(false))
                    ItemWrites.notifyIfLeft(getApplication(), left)
                }
            } finally {
                // 回收暂存图片
                staged?.let { fileRepository.discardStaged(it) }
                // 身份比较：只移除本次登记的在途项，不删掉后来者的登记
                if (quickLocationInFlight[updated.id] === updated) {
                    quickLocationInFlight.remove(updated.id)
                }
                // Runs last, after the in-flight entry is cleared, whether the write succeeded,
                // failed or was skipped.
                write.end()
            }
        }
    }

    private val _imageUploadFailed = MutableLiveData<Event<Unit>>()
    val imageUploadFailed: LiveData<Event<Unit>> = _imageUploadFailed

    // 进程级写入互斥
    private val updateMutex: Mutex = ItemWrites.listPageMutex

    /**
     * After clearing, failure paths still running in ItemWrites.scope pass left = true to
     * notifyIfLeft.
     */
    override fun onCleared() {
        left = true
        super.onCleared()
    }

    /** 快速改位置结果 */
    data class QuickLocationResult(
        val ok: Boolean,
        val isUndo: Boolean,
        val updated: Item,
        val previous: Item,
        val kept: Item
    )

    private val _quickLocationResult = MutableLiveData<Event<QuickLocationResult>>()
    val quickLocationResult: LiveData<Event<QuickLocationResult>> = _quickLocationResult

    // 进程级在途写入表（按物品 id）
    private val quickLocationInFlight = ItemWrites.listPageInFlight

    /**
     * previous and kept come from the caller; the snapshot base falls back to kept when
     * latestItems has no item with this id.
     */
    fun saveQuickLocation(updated: Item, previous: Item, kept: Item, isUndo: Boolean) {
        val session = ItemWrites.session(getApplication())
        val write = ListWrite(updated, quickLocationInFlight[updated.id], itemById(updated.id) ?: kept)
        quickLocationInFlight[updated.id] = updated
        ItemWrites.scope.launch {
            val ok = try {
                updateMutex.withLock {
                    // send receives the repository update as a lambda, so ListWrite decides which
                    // item is actually sent.
                    write.send { item -> itemRepository.update(item, session) }
                }
            } catch (e: Exception) {
                Log.w(TAG, "快速改位置失败: ${e.message}", e)
                false
            }
            if (quickLocationInFlight[updated.id] === updated) {
                quickLocationInFlight.remove(updated.id)
            }
            write.end()
            // session 已变 → 静默丢弃
            if (ItemWrites.sessionChanged(getApplication(), session)) return@launch
            // 撤销不记录编辑
            if (ok && !isUndo) ConversationFeedbackTracker.shared.onItemEdited(updated.id)
            // 失败时优先用写入前的状态
            val before = if (ok) kept else write.before ?: kept
            _quickLocationResult.value = Event(
                QuickLocationResult(ok, isUndo, updated, previous, before)
            )
            if (!ok) ItemWrites.notifyIfLeft(getApplication(), left)
        }
    }

    /** 该物品的在途写入（无则 null） */
    fun quickLocationInFlight(id: String): Item? = quickLocationInFlight[id]

    /** 有在途写 → 返回它；无 → 原样 */
    fun withInFlight(item: Item): Item = quickLocationInFlight[item.id] ?: item

    /** 把编辑结果合并到最新状态（在途写 > 最新快照 > 原快照） */
    fun mergeOntoLatest(snapshot: Item, edited: Item): Item =
        ItemWrites.mergeUnchanged(snapshot, edited,
            quickLocationInFlight[snapshot.id] ?: itemById(snapshot.id) ?: snapshot)

    fun beginEdit(item: Item) {
        editTarget = item
    }

    /** 编辑目标 id 匹配时返回它 */
    fun editTarget(itemId: String?): Item? = editTarget?.takeIf { it.id == itemId }

    private val _quickLocationStale = MutableLiveData<Event<Unit>>()
    val quickLocationStale: LiveData<Event<Unit>> = _quickLocationStale

    /**
     * Returns the queue's offer result so the caller learns whether the request was accepted for
     * later.
     */
    fun deferQuickLocationUntilLoaded(itemId: String, locationId: String?, path: String): Boolean =
        deferredQuickLocation.offer(PendingQuickLocation(itemId, locationId, path))

    private fun applyDeferredQuickLocation(pending: PendingQuickLocation) {
        viewModelScope.launch {
            // Reads the current repository list with first() instead of latestItems, which may not
            // have been updated yet after the refresh.
            val item = itemRepository.allItems.first().firstOrNull { it.id == pending.itemId }
            if (item == null) {
                // 物品已不存在
                _quickLocationStale.value = Event(Unit)
                return@launch
            }
            // A null result from QuickLocationChange.apply drops the request without any event.
            val updated = QuickLocationChange.apply(item, pending.locationId, pending.path) ?: return@launch
            // The found item serves as both previous and kept, and isUndo is false, so a success
            // is recorded as an edit.
            saveQuickLocation(updated, item, item, false)
        }
    }

    fun deferFillLocationUntilLoaded(itemId: String, locationId: String, path: String): Boolean =
        deferredFillLocation.offer(PendingQuickLocation(itemId, locationId, path))

    private fun applyDeferredFillLocation(pending: PendingQuickLocation) {
        viewModelScope.launch {
            val item = itemRepository.allItems.first().firstOrNull { it.id == pending.itemId }
            if (item == null) {
                _quickLocationStale.value = Event(Unit)
                return@launch
            }
            // The stored path becomes the location text; fillLocation trims it and ignores it if
            // blank.
            fillLocation(item, pending.path, pending.locationId)
        }
    }

    /**
     * Linear scan of the last allItems emission; returns null before the first emission.
     */
    fun itemById(id: String): Item? = latestItems.firstOrNull { it.id == id }

    fun knownLocations(): List<String> =
        PendingLocation.knownLocations(latestItems.map { it.location })

    /** 常用位置 [locationId→路径]；缓存为空时按需刷新该群组的位置并返回空 */
    fun frequentLocations(groupId: String?, limit: Int): List<Pair<String, String>> {
        // Reads only the cached list; the cache is filled by refresh calls elsewhere.
        val nodes = locationRepository.cached(groupId)
        if (nodes.isEmpty()) {
            // A null or blank group is not refreshed here; the global cache is refreshed by
            // refreshItems.
            if (!groupId.isNullOrBlank()) {
                viewModelScope.launch { locationRepository.refresh(groupId) }
            }
            return emptyList()
        }
        val tree = LocationTree(nodes)
        // Each pair is a location id and its full path as built from the same tree.
        return tree.frequent(limit).map { it.id to tree.pathOf(it.id) }
    }

    /** 补位置：空白位置忽略 */
    fun fillLocation(item: Item, location: String, locationId: String? = null) {
        val trimmed = location.trim()
        // Example: "  shelf " becomes "shelf"; a whitespace-only string becomes empty and nothing
        // is written.
        if (trimmed.isEmpty()) return
        // Built from the in-flight version when there is one, so only location and locationId
        // change on top of a pending write.
        val updated = withInFlight(item).copy(location = trimmed, locationId = locationId)
        val session = ItemWrites.session(getApplication())
        val write = ListWrite(updated, quickLocationInFlight[updated.id], itemById(updated.id) ?: item)
        quickLocationInFlight[updated.id] = updated
        ItemWrites.scope.launch {
            val ok = try {
                updateMutex.withLock {
                    write.send { next -> itemRepository.update(next, session) }
                }
            } catch (e: Exception) {
                Log.w(TAG, "补位置失败: ${e.message}", e)
                false
            }
            if (quickLocationInFlight[updated.id] === updated) {
                quickLocationInFlight.remove(updated.id)
            }
            write.end()
            if (ItemWrites.sessionChanged(getApplication(), session)) return@launch
            // Reports through editResult, the same stream updateItem uses.
            _editResult.postValue(Event(ok))
            if (!ok) ItemWrites.notifyIfLeft(getApplication(), left)
        }
    }

    /** 数据加载前暂存的改位置/补位置请求 */
    data class PendingQuickLocation(
        val itemId: String,
        val locationId: String?,
        val path: String
    )
}
