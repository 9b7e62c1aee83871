/*
 * Drives a location-cleanup screen. load asks the repository for suggestions for the current
 * group, filters them through LocationSuggestionPlan.displayable, and publishes Loading, Failed or
 * Loaded in state. The user picks suggestions by index in selected, and apply then runs the picked
 * ones one after another against the repository, checking each against a freshly fetched tree.
 * While apply runs, applying blocks toggling and a second apply; the outcome arrives once through
 * finished, while a missing tree is reported through message. start must be called first so
 * groupId is set before load runs.
 */
package com.example.itemfinder.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.example.itemfinder.ItemFinderApplication
import com.example.itemfinder.data.repository.LocationRepository
import com.example.itemfinder.network.LocationSuggestion
import com.example.itemfinder.service.LocationSuggestionPlan
import com.example.itemfinder.service.LocationTree
import com.example.itemfinder.ui.util.Event
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 位置整理建议 ViewModel：生成建议、框选、按勾选执行。
 *
 * `apply` 是逐条的串行多次请求，**不是事务**：失败的条目记下后继续下一条，已成功的不回滚。
 * 失败文案带上条目身份（[LocationSuggestionPlan.failureText]）。
 */
class LocationSuggestViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Loaded is the only case in which toggleAll and apply do anything; in Loading or Failed they
     * return at once.
     */
    sealed class State {
        /** generate 在途。 */
        object Loading : State()

        /** generate 出错。 */
        data class Failed(val message: String) : State()

        /**
         * 候选已就绪。[suggestions] 是经 [LocationSuggestionPlan.displayable] 过滤后的可展示集合。
         */
        data class Loaded(val suggestions: List<LocationSuggestion>, val note: String?) : State()
    }

    /** [finished] 的载荷：成败文案 + 是否有条目执行成功。 */
    data class Finished(val message: String, val changed: Boolean)

    private val locationRepository: LocationRepository =
        (application as ItemFinderApplication).locationRepository

    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state

    /** 框选（索引进 [State.Loaded.suggestions]），默认不选。 */
    private val _selected = MutableStateFlow<Set<Int>>(emptySet())
    val selected: StateFlow<Set<Int>> = _selected

    /** apply 在途：此时锁死框选。 */
    private val _applying = MutableStateFlow(false)
    val applying: StateFlow<Boolean> = _applying

    /** apply 的结果。 */
    private val _finished = MutableLiveData<Event<Finished>>()
    val finished: LiveData<Event<Finished>> = _finished

    private val _message = MutableLiveData<Event<String>>()
    val message: LiveData<Event<String>> = _message

    /**
     * Null means no group scope, and it is passed unchanged to suggest, cached, refresh and every
     * move, merge or rename call.
     */
    private var groupId: String? = null
    /**
     * Makes start one-shot, so calling it again on the same ViewModel sends no second suggest
     * request.
     */
    private var started = false

    /**
     * 只在首次调用时生成。
     */
    fun start(scopeGroupId: String?) {
        if (started) return
        started = true
        // 空白的分组 id 按 null 处理。
        groupId = scopeGroupId?.takeIf { it.isNotBlank() }
        load()
    }

    fun load() {
        // Selection is cleared together with the state because its indices refer to the previous
        // list and would point at different suggestions after a reload.
        _state.value = State.Loading
        _selected.value = emptySet()
        viewModelScope.launch {
            locationRepository.suggest(groupId)
                .onSuccess { result ->
                    _state.value = State.Loaded(
                        LocationSuggestionPlan.displayable(result.suggestions ?: emptyList()),
                        result.note
                    )
                }
                .onFailure { error ->
                    _state.value = State.Failed(error.message ?: "没能生成建议，请稍后再试")
                }
        }
    }

    fun toggle(index: Int) {
        if (_applying.value) return
        val current = _selected.value
        // Example: with {0, 2} selected, toggle(2) gives {0} and toggle(1) gives {0, 1}; the index
        // is not checked against the list size.
        _selected.value = if (current.contains(index)) current - index else current + index
    }

    /** 全选 / 全不选开关：已全选再点一下就清空。 */
    fun toggleAll() {
        if (_applying.value) return
        val loaded = _state.value as? State.Loaded ?: return
        val size = loaded.suggestions?.size ?: return
        // Example: with three suggestions and all three selected, the set is cleared; with only
        // {1} selected it becomes {0, 1, 2}.
        _selected.value =
            if (_selected.value.size == size) emptySet() else (0 until size).toSet()
    }

    /** 当前分组的缓存位置树。 */
    fun tree() = LocationTree(locationRepository.cached(groupId))

    /** 按勾选逐条正式执行。 */
    fun apply() {
        if (_applying.value) return
        val loaded = _state.value as? State.Loaded ?: return
        // Keeps list order, so suggestions run in display order rather than the order they were
        // ticked.
        val selectedSuggestions = loaded.suggestions.filterIndexed { index, _ ->
            index in _selected.value
        }
        if (selectedSuggestions.isEmpty()) return
        // Set before launching, so a tap that arrives while the coroutine is starting is rejected
        // by the checks above.
        _applying.value = true

        viewModelScope.launch {
            // 先刷新树，再按最新的树逐条校验。
            locationRepository.refresh(groupId)
            // 拿不到树就按网络异常处理，不拿空树去校验。
            if (tree().isEmpty) {
                _applying.value = false
                _message.value = Event("网络异常，请检查网络后重试")
                return@launch
            }

            var ok = 0
            val failed = mutableListOf<String>()
            // 已成功合并掉的来源位置。
            val mergedAway = HashSet<String>()
            for (s in selectedSuggestions) {
                // Fetched again for every item because each successful step can change the cached
                // tree used by the next check and failure text.
                val t = tree()
                // mergedAway lets later items see the sources that were already merged earlier in
                // this run.
                val reason = LocationSuggestionPlan.skipReason(s, t, mergedAway)
                if (reason != null) {
                    failed.add(LocationSuggestionPlan.failureText(s, t, reason))
                    continue
                }
                // Any action other than move or merge is treated as a rename; a missing targetId
                // or newName yields null instead of a repository call.
                val step = when (s.action) {
                    "move" -> s.targetId?.let { locationRepository.move(s.sourceId, it, groupId, false) }
                    "merge" -> s.targetId?.let { locationRepository.merge(s.sourceId, it, groupId, false) }
                    else -> s.newName?.let { locationRepository.rename(s.sourceId, it, groupId, false) }
                }
                if (step == null) {
                    // 内容不全：记为失败并跳过。
                    failed.add(LocationSuggestionPlan.failureText(s, t, "建议内容不完整"))
                    continue
                }
                step.fold(
                    onSuccess = {
                        ok++
                        if (s.action == "merge") mergedAway.add(s.sourceId)
                    },
                    onFailure = {
                        failed.add(
                            LocationSuggestionPlan.failureText(s, t, it.message ?: "操作失败，请稍后重试")
                        )
                    }
                )
            }
            // 有成功的条目就静默刷新物品。
            if (ok > 0) locationRepository.refreshItemsQuietly()

            // Cleared before publishing, so selection unlocks even when every item failed; changed
            // is true only if at least one step succeeded.
            _applying.value = false
            _finished.value = Event(
                Finished(LocationSuggestionPlan.summary(ok, failed), ok > 0)
            )
        }
    }
}
