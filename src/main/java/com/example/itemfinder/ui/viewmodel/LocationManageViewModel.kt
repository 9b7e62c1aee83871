/*
 * Holds the state for a location-management screen: a location tree and the items stored under
 * each location, for either the personal scope (null group id) or one team group. start fixes the
 * scope once, shows the repository's cached tree, then collects the repository's observe flow so
 * every later change replaces the tree. In personal scope it also collects the local item list; in
 * team scope items come only from network fetches in refreshItems. Edits go through run, which
 * leaves tree updates to that observe collection. itemsUnder reads whichever tree and item
 * snapshots are current at the time of the call.
 */
package com.example.itemfinder.ui.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.example.itemfinder.ItemFinderApplication
import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.data.repository.ItemRepository
import com.example.itemfinder.data.repository.LocationRepository
import com.example.itemfinder.data.repository.toItem
import com.example.itemfinder.network.LocationNode
import com.example.itemfinder.network.NetworkConfig
import com.example.itemfinder.service.LocationTree
import com.example.itemfinder.ui.util.Event
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 位置管理页状态：位置树与各位置下的物品。
 *
 * - 树来自 [LocationRepository]，进入即显示本地缓存，再后台拉取并监听更新。
 * - 个人空间同时收集本地物品库（[ItemRepository]）。
 */
class LocationManageViewModel(application: Application) : AndroidViewModel(application) {

    private val TAG = "LocationManageVM"

    private val app = application as ItemFinderApplication
    private val itemRepository = app.itemRepository
    private val locationRepository = app.locationRepository

    /** 当前上下文：null=个人空间，否则团队空间。 */
    private var groupId: String? = null
    /**
     * Makes start run only once, so a later call with a different group id is ignored and the
     * scope never changes after the first call.
     */
    private var started = false

    private val _tree = MutableStateFlow(LocationTree(emptyList()))
    val tree: StateFlow<LocationTree> = _tree

    private val _items = MutableStateFlow<List<Item>>(emptyList())

    /** 树为空时正在刷新。 */
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading

    /** 树拉取失败且仍为空。 */
    private val _loadFailed = MutableStateFlow(false)
    val loadFailed: StateFlow<Boolean> = _loadFailed

    private val _message = MutableLiveData<Event<String>>()
    val message: LiveData<Event<String>> = _message

    /**
     * 只生效一次：
     * 先显示缓存 → 监听仓库 Flow → 拉取刷新。
     */
    fun start(scopeGroupId: String?) {
        if (started) return
        started = true
        // Blank ids count as personal scope, e.g. "  " becomes null.
        groupId = scopeGroupId?.takeIf { it.isNotBlank() }

        // Seeding from the cache first gives the UI a tree at once, and refresh below judges
        // emptiness against this cached tree.
        _tree.value = LocationTree(locationRepository.cached(groupId))

        viewModelScope.launch {
            locationRepository.observe(groupId).collect { nodes ->
                _tree.value = LocationTree(nodes)
            }
        }
        // Only personal scope collects allItems, so in team scope _items changes only when
        // refreshItems succeeds.
        if (groupId == null) {
            viewModelScope.launch {
                itemRepository.allItems.collect { _items.value = it }
            }
        }
        refresh()
    }

    /** 重新拉取位置树，并刷新物品。 */
    fun refresh() {
        viewModelScope.launch {
            // The loading flag is set only when nothing is shown yet; with a cached tree the
            // refresh runs without it.
            _loading.value = _tree.value.isEmpty
            val success = locationRepository.refresh(groupId)
            _loading.value = false
            // 拉取失败且树仍为空才提示
            _loadFailed.value = !success && _tree.value.isEmpty
        }
        // refreshItems launches its own coroutine, so items load alongside the tree fetch rather
        // than after it.
        refreshItems()
    }

    /** 刷新物品：团队空间直接请求群组物品，个人空间同步本地物品库。 */
    private fun refreshItems() {
        val gid = groupId
        viewModelScope.launch {
            if (gid != null) {
                // 团队路径：请求群组物品接口
                try {
                    val resp = NetworkConfig.itemApiService.getGroupItems(gid)
                    val body = resp.body()
                    // A failed response, missing body or non-200 code keeps the previous list;
                    // null data yields an empty list.
                    if (resp.isSuccessful && body != null && body.code == 200) {
                        _items.value = body.data.orEmpty().map { it.toItem() }
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "加载群组物品失败: ${e.message}")
                }
            } else {
                // 个人路径：同步本地库，_items 由 allItems 的收集更新
                try {
                    itemRepository.refreshItems()
                } catch (e: Exception) {
                    Log.w(TAG, "刷新物品失败: ${e.message}")
                }
            }
        }
    }

    /**
     * 该节点（含全部子孙）下的物品。
     *
     * 有 locationId 的物品按节点 id 匹配，否则按位置文本匹配子树内的节点路径；
     * 结果按位置、名称排序。
     */
    fun itemsUnder(nodeId: String): List<Item> {
        val snapshot = _tree.value
        // subtreeIds includes the node itself and all its descendants, so the items sitting
        // directly at the node are counted too.
        val subtree = snapshot.subtreeIds(nodeId)
        // Each subtree node is turned into its path text, so an item without a locationId matches
        // when its trimmed location text equals any of these paths.
        val paths = subtree.map { snapshot.pathOf(it) }.toSet()
        return _items.value
            .filter { item ->
                val lid = item.locationId
                // An item with a locationId is matched by id only, so its location text is ignored
                // even if it matches a path.
                if (lid != null) lid in subtree else item.location.trim() in paths
            }
            .sortedWith(compareBy({ it.location }, { it.name }))
    }

    /** @param parentId 父节点 id；null=根下新建。 */
    fun create(name: String, parentId: String?) {
        run("已新建「$name」") { locationRepository.create(name, parentId, groupId) }
    }

    /** 重命名位置。 */
    fun rename(node: LocationNode, name: String) {
        run("已改名为「$name」") { locationRepository.rename(node.id, name, groupId) }
    }

    /** 移到其它父节点下（null=根下）。 */
    fun move(node: LocationNode, newParentId: String?, targetLabel: String) {
        run("已把「${node.name}」移到「$targetLabel」") {
            locationRepository.move(node.id, newParentId, groupId)
        }
    }

    /** 把本节点合并到目标节点。 */
    fun merge(node: LocationNode, targetId: String, targetPath: String) {
        run("已把「${node.name}」合并到「$targetPath」") {
            locationRepository.merge(node.id, targetId, groupId)
        }
    }

    /** 删除位置；失败时提示错误信息。 */
    fun delete(node: LocationNode) {
        run("已删除「${node.name}」") { locationRepository.delete(node.id, groupId) }
    }

    /**
     * Results are reported through message: success posts successText, and failure posts the
     * error's message, or a generic retry text when that message is null.
     */
    private fun run(successText: String, block: suspend () -> Result<*>) {
        viewModelScope.launch {
            val result = block()
            result.onSuccess {
                // 树由 observe 自动刷新；团队空间的物品需再拉取一次
                if (groupId != null) refreshItems()
                _message.postValue(Event(successText))
            }
            result.onFailure {
                _message.postValue(Event(it.message ?: "操作失败，请稍后重试"))
            }
        }
    }
}
