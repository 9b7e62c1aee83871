/*
 * Holds the main screen's state for voice, agent, photo and query-card flows and publishes it
 * through LiveData. Each voice input begins a round in voiceRound. The round then goes either to
 * an agent run driven by agentRuns, or through IntentRecognitionService via launchOutcomeDelivery,
 * and every outcome is shown only if deliveryFor still allows it for that round.
 * resultScreen.claim() marks which result owns the screen, so result buttons and undos apply only
 * to what is visible. Undoable writes are registered in pendingRecordUndos, item updates are
 * serialised by the shared updateMutex, and most background writes run in ItemWrites.scope with a
 * captured session, so their effects are dropped when the session changes.
 */
package com.example.itemfinder.ui.viewmodel

import android.app.Application
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.example.itemfinder.ItemFinderApplication
import com.example.itemfinder.R
import com.example.itemfinder.auth.RequestSession
import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.data.repository.FileRepository
import com.example.itemfinder.data.repository.ItemRepository
import com.example.itemfinder.network.AgentAvailability
import com.example.itemfinder.network.AgentClient
import com.example.itemfinder.network.AgentEvent
import com.example.itemfinder.network.IntentResultResponse
import com.example.itemfinder.network.NetworkConfig
import com.example.itemfinder.network.RecognizedItem
import com.example.itemfinder.network.SessionChangedException
import com.example.itemfinder.network.VisionItemRequest
import com.example.itemfinder.service.AgentConfirmGate
import com.example.itemfinder.service.AgentIntentHandoff
import com.example.itemfinder.service.AgentMode
import com.example.itemfinder.service.AgentModePrefs
import com.example.itemfinder.service.AgentModeRoute
import com.example.itemfinder.service.AgentProgress
import com.example.itemfinder.service.AgentRecordUndo
import com.example.itemfinder.service.AgentResultActions
import com.example.itemfinder.service.AgentRunDriver
import com.example.itemfinder.service.AgentServerCancel
import com.example.itemfinder.service.AgentSessionId
import com.example.itemfinder.service.ConversationFeedbackTracker
import com.example.itemfinder.service.IntentRecognitionService
import com.example.itemfinder.service.ProcessedResult
import com.example.itemfinder.service.QueryCardEditRewire
import com.example.itemfinder.service.QueryCardEdits
import com.example.itemfinder.service.QueryCardSaves
import com.example.itemfinder.service.RecordEntries
import com.example.itemfinder.service.RecordMergeUndo
import com.example.itemfinder.service.RecordUndoRegistry
import com.example.itemfinder.service.ResultAction
import com.example.itemfinder.service.ResultErrorOrder
import com.example.itemfinder.service.ResultScreenOwner
import com.example.itemfinder.service.VisionDefaultLocation
import com.example.itemfinder.service.VoiceResultRound
import com.example.itemfinder.ui.util.Event
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

/**
 * Takes a SavedStateHandle only to keep the query-card edit item id across recreation; all other
 * state here lives in memory and is lost with the ViewModel.
 */
class MainViewModel(application: Application, private val savedState: SavedStateHandle) :
    AndroidViewModel(application) {

    private companion object {
        /**
         * Written by beginQueryCardEdit and read back by queryCardEditRewire, so the id is still
         * known after recreation even when queryCardEditTarget is null.
         */
        @Deprecated("SavedStateHandle key used internally by MainViewModel")
        const val KEY_QUERY_CARD_EDIT_ITEM_ID = "query_card_edit_item_id"
    }

    /**
     * The one delete awaiting confirmation, paired with the session captured when it was
     * scheduled; confirmDelete and flushPendingDelete perform it, cancelDelete drops it.
     */
    private var _pendingDelete: PendingDelete? = null
    /**
     * Round of the latest started agent run; cancelAgentRun acts only while this round is current,
     * and deliverAgentFinal ties a suggestion action to it and to agentText.
     */
    private var agentRound = 0L
    /**
     * Set in onCleared and handed to ItemWrites.notifyIfLeft when a query-card save fails, because
     * such saves keep running in ItemWrites.scope after the ViewModel is cleared.
     */
    internal var left = false
    /**
     * At most one result button is pending: offerRemedy and deliverAgentFinal overwrite it, and
     * onResultAction consumes it only for the same action object while its round and screen
     * generation still match.
     */
    private var pendingResultAction: PendingResultAction? = null

    // 拍照识别的原图，保存识别结果时上传；null 表示没有原图
    private var pendingVisionImageUri: Uri? = null
    /**
     * In-memory edit target; restoreQueryCardEdit fills it only while it is null, so a target set
     * by beginQueryCardEdit is never replaced by a restored copy.
     */
    private var queryCardEditTarget: Item? = null
    /**
     * A one-time handover: takeQueryCardLocationPick returns it and clears it, so a second take
     * yields null.
     */
    private var queryCardLocationPick: Item? = null
    /**
     * Id whose lookup is running in restoreQueryCardEdit; a second call for the same id returns
     * early, and finally clears it even if the lookup throws.
     */
    private var restoringQueryCardEditId: String? = null

    internal val TAG = "MainViewModel"

    /**
     * Stages, uploads and discards images for query-card saves, and uploads the photo in
     * saveRecognizedItems.
     */
    private val fileRepository = FileRepository()

    private val _recognizedText = MutableLiveData<String>()
    val recognizedText: LiveData<String> = _recognizedText

    /**
     * 展示给用户的结果；每次赋值都登记到 [resultErrorOrder]，
     * 故 [errorIsStale] 可由此直接派生。
     */
    internal val resultErrorOrder = ResultErrorOrder()
    /**
     * Because setValue is overridden, every assignment records a result in resultErrorOrder before
     * observers run; LiveData's postValue ends in setValue on the main thread, so posted results
     * are counted as well.
     */
    internal val _processedResult = object : MutableLiveData<ProcessedResult>() {
        override fun setValue(value: ProcessedResult?) {
            resultErrorOrder.onResult()
            super.setValue(value)
        }
    }
    val processedResult: LiveData<ProcessedResult> = _processedResult

    internal val _queriedItemId = MutableLiveData<Event<String>>()
    val queriedItemId: LiveData<Event<String>> = _queriedItemId
    internal val _queriedItems = MutableLiveData<Event<List<Item>>>()
    val queriedItems: LiveData<Event<List<Item>>> = _queriedItems

    /**
     * Shared busy flag for voice, agent and photo work; rounds clear it only when
     * voiceRound.deliveryFor reports endProcessing, so a superseded round does not end a newer
     * round's spinner.
     */
    internal val _isProcessing = MutableLiveData(false)
    val isProcessing: LiveData<Boolean> = _isProcessing

    /** 结果轮次：决定某一轮的结果是否还能上屏、是否结束处理中状态。 */
    internal val voiceRound = VoiceResultRound()

    /** 结果屏所有权计数：每条上屏的结果 claim 一次，撤销等操作只对当前可见的结果生效。 */
    internal val resultScreen = ResultScreenOwner()
    /**
     * One-shot notices for failures of superseded rounds and for result buttons tapped too late.
     */
    internal val _staleRoundNotice = MutableLiveData<Event<String>>()
    val staleRoundNotice: LiveData<Event<String>> = _staleRoundNotice

    /**
     * Each undo offered here is published once and also kept in pendingRecordUndos, where
     * undoRecord, keepRecord and the remedy path settle it later.
     */
    internal val _recordUndo = MutableLiveData<Event<RecordUndoState>>()
    val recordUndo: LiveData<Event<RecordUndoState>> = _recordUndo

    /**
     * undoRecord and onResultAction go on only when take returns true for the undo; keepRecord
     * releases it instead.
     */
    internal val pendingRecordUndos = RecordUndoRegistry<RecordUndoState>()
    internal val _recordUndone = MutableLiveData<Event<String>>()
    val recordUndone: LiveData<Event<String>> = _recordUndone

    /**
     * Emitted after an undo attempt finishes in an unchanged session, whether it succeeded or not.
     */
    internal val _recordUndoSettled = MutableLiveData<Event<Unit>>()
    val recordUndoSettled: LiveData<Event<Unit>> = _recordUndoSettled

    /**
     * Mirrors the result override: each error is recorded in resultErrorOrder, so errorIsStale can
     * tell whether a later result has come since.
     */
    internal val _errorMessage = object : MutableLiveData<String>() {
        override fun setValue(value: String?) {
            resultErrorOrder.onError()
            super.setValue(value)
        }
    }
    val errorMessage: LiveData<String> = _errorMessage

    /** 被更晚的结果订正过的错误不再展示 */
    val errorIsStale: Boolean get() = resultErrorOrder.errorIsStale

    // 视觉识别
    private val _visionResult = MutableLiveData<Event<VisionResult>>()
    /**
     * Posted by recognizeFromImage on success; items is an empty list when the response has none,
     * and emptyReason carries the response's reason text.
     */
    val visionResult: LiveData<Event<VisionResult>> = _visionResult

    private val _visionMessage = MutableLiveData<Event<String>>()
    val visionMessage: LiveData<Event<String>> = _visionMessage

    /**
     * Posted with the item name each time a delete is scheduled.
     */
    private val _showUndoSnackbar = MutableLiveData<Event<String>>()
    val showUndoSnackbar: LiveData<Event<String>> = _showUndoSnackbar

    private val _deleteCancelled = MutableLiveData<Event<Boolean>>()
    val deleteCancelled: LiveData<Event<Boolean>> = _deleteCancelled

    // 群组下拉选项（id 到名称）；加载失败时为空列表
    private val _groupOptions = MutableLiveData<List<Pair<String, String>>>(emptyList())
    val groupOptions: LiveData<List<Pair<String, String>>> = _groupOptions

    /**
     * The cast requires the Application to be ItemFinderApplication; with any other Application,
     * construction throws ClassCastException.
     */
    internal val itemRepository: ItemRepository = (application as ItemFinderApplication).itemRepository

    /**
     * 注意：intentRecognitionService 和 allItems 使用相同的 Repository 实例，
     * 确保数据一致性（添加/更新/删除都同步）
     */
    internal val intentRecognitionService = IntentRecognitionService(itemRepository, application)

    /**
     * Assigned once in init to a MutableLiveData that is fed from the repository flow, and exposed
     * only as LiveData.
     */
    val allItems: LiveData<List<Item>>

    /**
     * Kotlin runs this block in declaration order, so it can rely only on properties declared
     * above it; the coroutines it starts use only those.
     */
    init {
        val itemsLiveData = MutableLiveData<List<Item>>()
        allItems = itemsLiveData

        // 监听数据库变化
        viewModelScope.launch {
            // Collects for the whole lifetime of viewModelScope; postValue accepts emissions from
            // any dispatcher the flow uses.
            itemRepository.getAllItems().collect { items ->
                itemsLiveData.postValue(items)
            }
        }

        // 强制从网络刷新数据
        refreshItems()

        loadGroupOptions()
    }

    /**
     * Tracks query-card saves per item id: submit returns a sequence number and stores the
     * rollback copy, and succeeded or failed must later be called with that same number.
     */
    private val queryCardSaves = QueryCardSaves()

    /**
     * True while any query-card save is in flight; publishQueryCardWriting recomputes it after
     * each submit and each completion.
     */
    private val _queryCardWriting = MutableLiveData(false)
    val queryCardWriting: LiveData<Boolean> = _queryCardWriting

    /**
     * Emitted when a save with a new image failed and queryCardSaves offered nothing to restore.
     */
    private val _queryCardImageNotSaved = MutableLiveData<Event<Item>>()
    val queryCardImageNotSaved: LiveData<Event<Item>> = _queryCardImageNotSaved

    /** 已替换图片的物品：item id 到（旧图，新图） */
    private val replacedImages = ItemWrites.savedImages

    /**
     * Used when a full-page edit fails with a rollback, and when a location save fails after an
     * earlier save of the same item had already failed.
     */
    private val _queryCardItemEditFailed = MutableLiveData<Event<Item>>()
    val queryCardItemEditFailed: LiveData<Event<Item>> = _queryCardItemEditFailed

    /**
     * Shared through ItemWrites rather than owned here, so query-card saves, location saves and
     * merge reverts are serialised with every other holder of this lock.
     */
    private val updateMutex = ItemWrites.mainPageMutex

    /**
     * Used by saveQueryCardLocation when its failure is the first for the item.
     */
    private val _queryCardEditFailed = MutableLiveData<Event<Item>>()
    val queryCardEditFailed: LiveData<Event<Item>> = _queryCardEditFailed

    /**
     * item is null when the lookup found nothing, so observers still learn which id finished.
     */
    data class QueryCardEditRestored(
        val itemId: String,
        val item: Item?,
    )

    private val _queryCardEditRestored = MutableLiveData<Event<QueryCardEditRestored>>()
    val queryCardEditRestored: LiveData<Event<QueryCardEditRestored>> = _queryCardEditRestored

    /**
     * Remembers card edits against the result on screen so replayed results show edited items; fed
     * by onQueryCardEdited, onResultRendered and onQueryCardShown.
     */
    private val queryCardEdits = QueryCardEdits()

    /**
     * Null hides progress; reset by superseding input, cancelAgentRun and result actions.
     */
    private val _agentProgress = MutableLiveData<AgentProgress?>(null)
    val agentProgress: LiveData<AgentProgress?> = _agentProgress

    /**
     * Drives one agent event stream at a time in viewModelScope and reports to the Listener built
     * in startAgentRun.
     */
    private val agentRuns = AgentRunDriver(viewModelScope)

    /**
     * Runs in ItemWrites.scope, so a server-side cancel request is not tied to viewModelScope; its
     * after call wraps each new run's event stream.
     */
    private val agentServerCancel = AgentServerCancel(
        ItemWrites.scope,
        { runId, session -> AgentClient.getInstance(getApplication<Application>()).cancel(runId, session) },
    )

    /**
     * Ids from next combine the current request session with the elapsed-realtime clock passed in
     * here.
     */
    private val agentSessionId = AgentSessionId(SystemClock::elapsedRealtime)

    private var agentText: String = ""

    private val _agentConfirm = MutableLiveData<AgentConfirmGate.Pending?>(null)
    val agentConfirm: LiveData<AgentConfirmGate.Pending?> = _agentConfirm

    /**
     * The gate gets a clock, a sender that posts answers to the server, and a callback that
     * mirrors the open confirmation into _agentConfirm (null once closed).
     */
    private val agentConfirms = AgentConfirmGate(
        { SystemClock.elapsedRealtime() },
        ::sendAgentConfirm,
        { pending -> _agentConfirm.value = pending },
    )

    /**
     * Goes through the overridden setValue, so a restored result counts as newer than any error
     * shown before it.
     */
    fun restoreConversationResult(result: ProcessedResult) {
        _processedResult.value = result
    }

    fun restoreQueryResult(result: ProcessedResult) {
        _processedResult.value = result
    }

    /**
     * Any failure, HTTP or thrown, leaves the options unchanged, which at start means the empty
     * list.
     */
    private fun loadGroupOptions() {
        viewModelScope.launch {
            try {
                val resp = NetworkConfig.groupApiService.getGroups(1, 50)
                val body = resp.body()
                // Accepted only with a successful response, a body, and a body code of 200; groups
                // without an id are dropped and a missing name becomes an empty string.
                if (resp.isSuccessful && body != null && body.code == 200) {
                    _groupOptions.value = body.data?.records.orEmpty()
                        .mapNotNull { g -> g.id?.let { it to (g.name ?: "") } }
                } else {
                    Log.w(TAG, "加载群组选项失败: http=${resp.code()} code=${body?.code}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "加载群组选项异常（下拉将为空）: ${e.message}")
            }
        }
    }

    /**
     * Failures go to refreshFailureHandler rather than the scope; called after successful writes
     * so allItems catches up.
     */
    fun refreshItems() {
        viewModelScope.launch(refreshFailureHandler(TAG)) {
            itemRepository.refreshItems()
        }
    }

    /**
     * 保存查询卡片的整页编辑：新图先暂存再上传，写入在 [updateMutex] 下串行，
     * 暂存文件无论成败都清理。
     */
    fun saveQueryCardEdit(updated: Item, rollback: Item, newImageUri: Uri? = null) {
        // Captured before any work so the checks after the write can tell whether the session
        // changed while it ran.
        val session = ItemWrites.session(getApplication<Application>())
        // Submitted before the launch so the save counts as in flight at once and the writing flag
        // turns on immediately.
        val seq = queryCardSaves.submit(updated.id, rollback)
        publishQueryCardWriting()
        // Staging starts at once and outside the lock, so copying the image overlaps the wait for
        // earlier writes; it is awaited inside the lock.
        val staging = newImageUri?.let { uri ->
            ItemWrites.scope.async { fileRepository.stageImage(getApplication<Application>(), uri) }
        }
        // Runs in ItemWrites.scope, so the save continues after the ViewModel is cleared;
        // invokeOnCompletion republishes the writing flag whether the job succeeds, fails or is
        // cancelled.
        ItemWrites.scope.launch {
            var staged: Uri? = null
            val saved = try {
                updateMutex.withLock {
                    val stagedUri = staging?.await()
                    staged = stagedUri
                    // If an earlier save of this item replaced its image and updated still carries
                    // the old URL, the new URL is used, so this write does not put the old image
                    // back.
                    val base = withSavedImage(updated)
                    // With a staged image, a failed upload yields null and the update is skipped,
                    // so saved becomes null.
                    val candidate = if (stagedUri == null) {
                        base
                    } else {
                        fileRepository.uploadImage(getApplication<Application>(), stagedUri, session)
                            ?.let { base.copy(imageUrl = it) }
                    }
                    // The old-to-new pair is recorded only after update returns true; it is keyed
                    // by the item id and stores the URL from updated, which is what withSavedImage
                    // later compares against.
                    candidate?.takeIf { itemRepository.update(it, session) }?.also {
                        if (newImageUri != null) replacedImages[it.id] = updated.imageUrl to it.imageUrl
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "查询卡片保存异常: ${e.message}", e)
                null
            } finally {
                // The staged copy is discarded whether the upload, the update or the wait for the
                // lock failed.
                staged?.let { fileRepository.discardStaged(it) }
            }
            // With a changed session only the bookkeeping is settled: no refresh, no rollback and
            // no events.
            if (ItemWrites.sessionChanged(getApplication<Application>(), session)) {
                if (saved != null) {
                    queryCardSaves.succeeded(updated.id, seq, saved)
                } else {
                    queryCardSaves.failed(updated.id, seq)
                }
                return@launch
            }
            if (saved != null) {
                queryCardSaves.succeeded(updated.id, seq, saved)
                refreshItems()
            } else {
                ItemWrites.notifyIfLeft(getApplication<Application>(), left)
                // failed returns the item to restore, or null; with null, only a save that carried
                // a new image tells the user its image was not kept.
                val restore = queryCardSaves.failed(updated.id, seq).restore
                if (restore == null) {
                    if (newImageUri != null) _queryCardImageNotSaved.value = Event(updated)
                    return@launch
                }
                // Records the rollback copy as the card's edit before the failure event is sent.
                onQueryCardEdited(restore)
                _queryCardItemEditFailed.value = Event(restore)
            }
        }.invokeOnCompletion { publishQueryCardWriting() }
    }

    /**
     * Assigns only on change, so observers are not woken by repeated equal values.
     */
    private fun publishQueryCardWriting() {
        val anyInFlight = queryCardSaves.anyInFlight()
        if (_queryCardWriting.value != anyInFlight) {
            _queryCardWriting.value = anyInFlight
        }
    }

    // 若该物品的旧图已被替换，改用替换后的新图
    private fun withSavedImage(item: Item): Item =
        replacedImages[item.id]
            ?.takeIf { it.first == item.imageUrl }
            ?.let { item.copy(imageUrl = it.second) }
            ?: item

    /**
     * left is set before super.onCleared, so saves still running in ItemWrites.scope see it when
     * they fail.
     */
    override fun onCleared() {
        left = true
        super.onCleared()
    }

    fun beginQueryCardLocationPick(item: Item) {
        queryCardLocationPick = item
    }

    fun takeQueryCardLocationPick(): Item? {
        val pick = queryCardLocationPick
        queryCardLocationPick = null
        return pick
    }

    /**
     * Only the id goes into saved state; the Item object itself is lost on recreation.
     */
    fun beginQueryCardEdit(item: Item) {
        queryCardEditTarget = item
        savedState[KEY_QUERY_CARD_EDIT_ITEM_ID] = item.id
    }

    /**
     * Returns the target only when its id matches; a null or different id yields null.
     */
    fun queryCardEditTarget(itemId: String?): Item? =
        queryCardEditTarget?.takeIf { it.id == itemId }

    /**
     * The decision combines the in-memory target, the id from saved state and the requested id.
     */
    fun queryCardEditRewire(itemId: String?): QueryCardEditRewire =
        QueryCardEditRewire.decide(
            queryCardEditTarget(itemId),
            savedState.get<String>(KEY_QUERY_CARD_EDIT_ITEM_ID),
            itemId,
        )

    /**
     * A repeat call for an id that is still loading is ignored; after a lookup that returns, a
     * QueryCardEditRestored is always published, even when item is null.
     */
    fun restoreQueryCardEdit(itemId: String) {
        if (restoringQueryCardEditId == itemId) return
        restoringQueryCardEditId = itemId
        viewModelScope.launch {
            val item = try {
                itemRepository.getItemById(itemId)
            } finally {
                restoringQueryCardEditId = null
            }
            if (item != null && queryCardEditTarget == null) {
                queryCardEditTarget = item
            }
            _queryCardEditRestored.value = Event(QueryCardEditRestored(itemId, item))
        }
    }

    fun isRestoringQueryCardEdit(itemId: String): Boolean = restoringQueryCardEditId == itemId

    /**
     * Unlike saveQueryCardEdit, the card is updated before the write and rolled back on failure,
     * only the update runs under the lock, and on success the submitted item itself is reported as
     * saved.
     */
    fun saveQueryCardLocation(updated: Item, rollback: Item) {
        onQueryCardEdited(updated)
        val session = ItemWrites.session(getApplication<Application>())
        val seq = queryCardSaves.submit(updated.id, rollback)
        publishQueryCardWriting()
        ItemWrites.scope.launch {
            val saved = try {
                updateMutex.withLock {
                    itemRepository.update(withSavedImage(updated), session)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "查询卡片位置保存异常: ${e.message}", e)
                false
            }
            if (ItemWrites.sessionChanged(getApplication<Application>(), session)) {
                if (saved) {
                    queryCardSaves.succeeded(updated.id, seq, updated)
                } else {
                    queryCardSaves.failed(updated.id, seq)
                }
                return@launch
            }
            if (saved) {
                queryCardSaves.succeeded(updated.id, seq, updated)
                refreshItems()
            } else {
                ItemWrites.notifyIfLeft(getApplication<Application>(), left)
                val failure = queryCardSaves.failed(updated.id, seq)
                val restore = failure.restore ?: return@launch
                onQueryCardEdited(restore)
                // earlierFailed selects the general edit-failed event instead of the
                // location-specific one.
                if (failure.earlierFailed) {
                    _queryCardItemEditFailed.value = Event(restore)
                } else {
                    _queryCardEditFailed.value = Event(restore)
                }
            }
        }.invokeOnCompletion { publishQueryCardWriting() }
    }

    /**
     * Records the edit against whichever result is current, which may still be null.
     */
    fun onQueryCardEdited(updated: Item) {
        queryCardEdits.record(_processedResult.value, updated)
    }

    fun onResultRendered(result: ProcessedResult) {
        queryCardEdits.rendered(result)
    }

    val renderedResult: ProcessedResult?
        get() = queryCardEdits.onScreen

    fun queryCardsForReplay(result: ProcessedResult): List<Item> = queryCardEdits.resolve(result)

    fun queryCardUndoBase(cardItem: Item?, updated: Item) = queryCardEdits.undoBase(cardItem, updated)

    /**
     * Skipped while a save for this item is in flight, so showing the card during a save does not
     * reach queryCardEdits.
     */
    fun onQueryCardShown(item: Item) {
        if (!queryCardSaves.inFlight(item.id)) {
            queryCardEdits.shown(item)
        }
    }

    /**
     * A round begins first; supersedesPrevious false keeps earlier progress and confirmation. Only
     * input that supersedes, does not come from the list and runs in a mode other than MINIMAL
     * asks the agent; everything else goes straight to intent recognition. In the agent branch the
     * processing flag is set before the availability check, so the spinner covers that wait.
     */
    fun processVoiceInput(text: String, fromList: Boolean = false, supersedesPrevious: Boolean = true) {
        // 立即发布文本
        _recognizedText.postValue(text)
        val round = voiceRound.begin(supersedesPrevious)
        if (supersedesPrevious) _agentProgress.value = null
        if (supersedesPrevious) closeAgentConfirm(reject = true)
        val mode = AgentModePrefs.get(getApplication<Application>())
        if (!fromList && supersedesPrevious && mode != AgentMode.MINIMAL) {
            _isProcessing.value = true
            viewModelScope.launch {
                // An availability failure counts as null and lets requestedMode decide;
                // cancellation is rethrown so the coroutine still stops.
                val availability: AgentAvailability? = try {
                    AgentClient.getInstance(getApplication<Application>()).availability.get()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                // 代理不可用或本轮已被取代时，改走普通意图识别
                val requested = AgentModeRoute.requestedMode(mode, availability)
                // Even with a mode requested, the round must still be current; otherwise the text
                // goes to local recognition and launchOutcomeDelivery decides by round whether it
                // is shown.
                if (requested != null && voiceRound.isCurrent(round)) {
                    startAgentRun(round, text, requested, nextAgentSessionId())
                } else {
                    // enterProcessing is false because the flag was already set above.
                    launchOutcomeDelivery(round, fromList, false) {
                        intentRecognitionService.processUserInput(text)
                    }
                }
            }
            return
        }
        launchOutcomeDelivery(round, fromList, true) {
            intentRecognitionService.processUserInput(text)
        }
    }

    /**
     * Runs process and routes its outcome by round: a thrown exception becomes an error for the
     * round, a round allowed on screen claims it and shows the result, and any other round shows
     * nothing. When remedyText is given, offerRemedy may attach a retry action. The processing
     * flag is cleared only when deliveryFor allows it.
     */
    private fun launchOutcomeDelivery(
        round: Long,
        fromList: Boolean,
        enterProcessing: Boolean,
        remedyText: String? = null,
        process: suspend () -> IntentRecognitionService.ProcessOutcome,
    ) {
        // The delivery itself is LaunchOutcomeDelivery.kt.
        viewModelScope.launch { launchOutcomeDelivery(enterProcessing, process, round, fromList, remedyText) }
    }

    internal fun nextAgentSessionId(): String? = agentSessionId.next(ItemWrites.session(getApplication<Application>()))

    /**
     * Always supersedes: starts a new round and rejects any open confirmation before the run
     * starts.
     */
    fun processAgentInput(text: String, requestedMode: String?) {
        _recognizedText.value = text
        closeAgentConfirm(reject = true)
        startAgentRun(voiceRound.begin(true), text, requestedMode, nextAgentSessionId())
    }

    /**
     * Only one run is driven at a time: a running one is cancelled on the server before the new
     * stream starts. agentRound and agentText record this run for cancelAgentRun and for
     * suggestions, and a non-null retryOf marks the request as a retry.
     */
    internal fun startAgentRun(
        round: Long,
        text: String,
        requestedMode: String?,
        sessionId: String?,
        retryOf: String? = null,
    ) {
        closeAgentConfirm(reject = true)
        // 同一时间只跑一个代理运行：旧的先在服务端取消
        if (agentRuns.isRunning) {
            agentServerCancel.cancel(agentRuns.runId, ItemWrites.session(getApplication<Application>()))
        }
        agentRound = round
        agentText = text
        if (_isProcessing.value != true) {
            _isProcessing.value = true
        }
        val events = agentServerCancel.after(
            AgentClient.getInstance(getApplication<Application>()).run(
                text, requestedMode, sessionId, retry = retryOf != null, retryOf = retryOf,
            ),
        )
        agentRuns.start(events, object : AgentRunDriver.Listener {
            override fun onProgress(progress: AgentProgress?) {
                // Progress from a superseded round is replaced by null, clearing the indicator
                // rather than showing old progress.
                _agentProgress.value = progress?.takeIf { voiceRound.isCurrent(round) }
            }

            override fun onEvent(event: AgentEvent) {
                if (event is AgentEvent.NeedConfirm) {
                    offerAgentConfirm(event)
                }
            }

            override fun onTerminal(event: AgentEvent) {
                // Terminal and failure paths close the confirmation with reject false, whereas new
                // input closes it with reject true.
                closeAgentConfirm(reject = false)
                val delivery = voiceRound.deliveryFor(round)
                when (event) {
                    is AgentEvent.Final -> deliverAgentFinal(event, delivery.showOnScreen)
                    is AgentEvent.Error -> deliverAgentError(
                        round,
                        AgentModeRoute.errorText(event.code, event.message),
                    )
                    is AgentEvent.Fallback, is AgentEvent.Direct -> {
                        // Returns before the flag check because the local recognition launched by
                        // the hand-off now decides when processing ends.
                        handOffToIntentSwitch(round, text, event)
                        return
                    }
                    else -> Unit
                }
                if (delivery.endProcessing) _isProcessing.value = false
            }

            override fun onFailure(error: Throwable) {
                closeAgentConfirm(reject = false)
                // A SessionChangedException shows no error, but the flag is still cleared below
                // when the round allows it.
                if (error !is SessionChangedException) {
                    Log.w(TAG, "agent 事件流失败: ${error.message}")
                    deliverAgentError(round, "网络不太稳，这句没处理完，请再说一次")
                }
                if (voiceRound.deliveryFor(round).endProcessing) _isProcessing.value = false
            }
        })
    }

    /** 代理返回的意图交给本地意图识别处理 */
    private fun handOffToIntentSwitch(round: Long, text: String, event: AgentEvent) {
        // No intent in the event is an error for the round. Only Direct events pass the text as
        // remedyText, so only their results can offer the retry action.
        val recognized = AgentIntentHandoff.intentOf(event)
        if (recognized == null) {
            deliverAgentError(round, "这句没处理成功，请再说一次")
            if (voiceRound.deliveryFor(round).endProcessing) _isProcessing.value = false
            return
        }
        launchOutcomeDelivery(round, false, false, if (event is AgentEvent.Direct) text else null) {
            intentRecognitionService.processRecognizedIntent(text, recognized)
        }
    }

    private fun deliverAgentFinal(event: AgentEvent.Final, showOnScreen: Boolean) {
        // Off-screen finals use generation 0 and do not claim the screen.
        val screenGen = if (showOnScreen) resultScreen.claim() else 0L
        val record = AgentRecordUndo.recordOf(event)
        // The undo is registered even when the result is not shown; its card shows only on screen
        // and when every write created items (allCreate).
        if (record != null) {
            val undo = RecordUndoState(
                ids = record.ids, names = record.names, location = record.location, category = record.category,
                requestId = event.requestId, showCard = showOnScreen && record.allCreate, screenGen = screenGen,
                agentRun = record,
            )
            pendingRecordUndos.offer(undo)
            _recordUndo.value = Event(undo)
        }
        if (!showOnScreen) return
        // A null or blank reply falls back to the default text.
        val reply = event.reply?.takeIf { it.isNotBlank() } ?: "处理好了"
        val suggestion = AgentResultActions.suggestionOf(event)
        val result = if (suggestion == null) {
            ProcessedResult(reply)
        } else {
            // The suggestion becomes the pending action, tied to this run's round, this screen
            // generation and its input text.
            val action = ResultAction(AgentResultActions.suggestionLabel(suggestion.label), true)
            pendingResultAction = PendingResultAction.Suggestion(
                action, agentRound, screenGen, agentText, suggestion.intentResult,
            )
            ProcessedResult(reply, action = action)
        }
        _processedResult.value = result
    }

    private fun offerAgentConfirm(confirm: AgentEvent.NeedConfirm) {
        agentConfirms.offer(confirm, ItemWrites.session(getApplication<Application>()))
    }

    /**
     * Returns whatever the gate reports for the answer.
     */
    fun answerAgentConfirm(confirm: AgentEvent.NeedConfirm, approve: Boolean): Boolean =
        agentConfirms.answer(confirm, approve)

    private fun closeAgentConfirm(reject: Boolean) {
        agentConfirms.close(reject)
    }

    /**
     * Runs in ItemWrites.scope with the session stored in pending, so the answer uses the session
     * from when the confirmation was offered; failures are only logged.
     */
    internal fun sendAgentConfirm(pending: AgentConfirmGate.Pending, approve: Boolean) {
        val application = getApplication<Application>()
        val confirm = pending.confirm
        ItemWrites.scope.launch {
            try {
                AgentClient.getInstance(application).confirm(confirm, approve, pending.session)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "agent 确认发送失败: ${e.message}")
            }
        }
    }

    /** 当前轮次的错误上屏；已被取代的轮次只给一条提示 */
    internal fun deliverAgentError(round: Long, message: String) {
        if (voiceRound.deliveryFor(round).showOnScreen) {
            // An error also claims the screen, so buttons offered with an earlier generation stop
            // applying.
            resultScreen.claim()
            _errorMessage.value = message
            return
        }
        _staleRoundNotice.value = Event("上一句没处理成功，请再说一次")
    }

    /**
     * runId is read before agentRuns.cancel, and that value is what the server is told to cancel.
     * Returns false with no other effect if the run's round was superseded or cancel refuses.
     */
    fun cancelAgentRun(): Boolean {
        val runId = agentRuns.runId
        if (!voiceRound.isCurrent(agentRound) || !agentRuns.cancel()) return false
        agentServerCancel.cancel(runId, ItemWrites.session(getApplication<Application>()))
        closeAgentConfirm(reject = true)
        _agentProgress.value = null
        _isProcessing.value = false
        return true
    }

    /**
     * Returns null when remedyFor gives NONE or no retry id can be derived from the request id.
     * Only REVERT_THEN_RESEND keeps the undo state, so only then are writes reverted before
     * resending; offeredAt is later checked by remedyExpired.
     */
    internal fun offerRemedy(
        round: Long,
        screenGen: Long,
        text: String,
        outcome: IntentRecognitionService.ProcessOutcome,
        undoState: RecordUndoState?,
    ): ResultAction? {
        val remedy = AgentResultActions.remedyFor(
            outcome.intentType,
            outcome.createdItemIds,
            outcome.pendingDeleteName != null,
        )
        if (remedy == AgentResultActions.Remedy.NONE) return null
        val retryOf = AgentResultActions.remedyRetryOf(outcome.requestId) ?: return null
        val action = ResultAction("没听对？仔细处理一下")
        val record = if (remedy == AgentResultActions.Remedy.REVERT_THEN_RESEND) undoState else null
        pendingResultAction = PendingResultAction.Remedy(
            action, round, screenGen, text, record, retryOf, SystemClock.elapsedRealtime(),
        )
        return action
    }

    /**
     * Matching uses ===, so only the exact action object offered can fire. The pending action is
     * cleared before the expiry and undo checks, so a rejected tap cannot be repeated. Returns the
     * undo state being reverted for a remedy with a record, otherwise null.
     */
    fun onResultAction(action: ResultAction): RecordUndoState? {
        val pending = pendingResultAction?.takeIf {
            it.action === action && voiceRound.isCurrent(it.round) && resultScreen.owns(it.screenGen)
        } ?: return null
        pendingResultAction = null
        if (pending is PendingResultAction.Remedy &&
            AgentResultActions.remedyExpired(pending.offeredAt, SystemClock.elapsedRealtime())
        ) {
            _staleRoundNotice.value = Event(
                getApplication<Application>().getString(R.string.remedy_window_expired),
            )
            return null
        }
        // If the undo can no longer be taken, the remedy is refused and the user is told the undo
        // window has passed.
        if (pending is PendingResultAction.Remedy && pending.record != null &&
            !pendingRecordUndos.take(pending.record)
        ) {
            _staleRoundNotice.value = Event("已过撤回时间，这句没有重新处理。可以在列表里改一下，再说一次")
            return null
        }
        // A new round supersedes the result the action belonged to.
        val round = voiceRound.begin(true)
        _agentProgress.value = null
        closeAgentConfirm(reject = true)
        return when (pending) {
            is PendingResultAction.Suggestion -> {
                launchOutcomeDelivery(round, false, true) {
                    intentRecognitionService.processRecognizedIntent(pending.text, pending.intent)
                }
                null
            }
            is PendingResultAction.Remedy -> remedy(
                round,
                pending.text,
                pending.record,
                pending.retryOf,
            )
        }
    }

    /** 重新处理：有写入要撤回时先撤回，再以 retryOf 重新提交代理 */
    private fun remedy(
        round: Long,
        text: String,
        record: RecordUndoState?,
        retryOf: String,
    ): RecordUndoState? {
        // Nothing to revert: resend at once in AUTO mode with retryOf.
        if (record == null) {
            startAgentRun(round, text, AgentMode.AUTO.wire, nextAgentSessionId(), retryOf)
            return null
        }
        _isProcessing.value = true
        // distinct reverts an id listed twice only once.
        val ids = record.ids.distinct()
        ConversationFeedbackTracker.shared.onUndo(record.requestId, ids)
        val application = getApplication<Application>()
        val session = ItemWrites.session(application)
        // The revert runs in ItemWrites.scope, and the resend waits for it in viewModelScope.
        val revert = ItemWrites.scope.async { revertRecordWrites(ids, record.merged, session) }
        viewModelScope.launch {
            val tally = revert.await()
            if (ItemWrites.sessionChanged(application, session)) {
                if (voiceRound.deliveryFor(round).endProcessing) _isProcessing.value = false
                return@launch
            }
            refreshItems()
            // Any failed, stale or partial revert blocks the resend and ends the round with an
            // error.
            if (tally.clean) {
                startAgentRun(round, text, AgentMode.AUTO.wire, nextAgentSessionId(), retryOf)
            } else {
                Log.w(TAG, "撤回记录未完全成功: ids=$ids")
                deliverAgentError(round, "这句没处理成功，请再说一次")
                if (voiceRound.deliveryFor(round).endProcessing) _isProcessing.value = false
            }
        }
        // The record is returned as soon as the revert has started, before its result is known.
        return record
    }

    /** 逐条撤回写入：新建的删除，就地合并的按字段还原；单条异常计为失败 */
    private suspend fun revertRecordWrites(
        ids: List<String>,
        merged: Map<String, RecordMergeUndo.Merge>,
        session: RequestSession?,
    ): RevertTally {
        // Counted separately so the caller can see why a revert was not clean.
        var failed = 0; var stale = 0; var partial = 0
        for (id in ids) {
            try {
                val merge = merged[id]
                // Ids without a merge entry are deleted; deleteById returning false counts as
                // failed.
                if (merge == null) {
                    if (!itemRepository.deleteById(id, session)) failed++
                } else when (revertMerge(id, merge, session)) {
                    MergeRevert.Done -> {}
                    MergeRevert.Partial -> partial++
                    MergeRevert.Stale -> stale++
                    MergeRevert.Failed -> failed++
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "撤回记录失败: id=$id, ${e.message}", e)
                failed++
            }
        }
        return RevertTally(failed, stale, partial)
    }

    internal enum class MergeRevert { Done, Partial, Stale, Failed }

    /**
     * clean needs all three counts at zero; for example, three ids with one partial merge are not
     * clean.
     */
    internal class RevertTally(val failed: Int, val stale: Int, val partial: Int) {
        val clean: Boolean get() = failed == 0 && stale == 0 && partial == 0
    }

    /**
     * The current item is read and written under the same lock as query-card saves, so no such
     * save can run between the read and the write. If the planned item already equals the current
     * one, nothing is written and only the partial flag decides the result.
     */
    internal suspend fun revertMerge(
        id: String,
        merge: RecordMergeUndo.Merge,
        session: RequestSession?,
    ): MergeRevert {
        updateMutex.withLock {
            val current = itemRepository.getItemById(id, session) ?: return MergeRevert.Failed
            return when (val plan = RecordMergeUndo.plan(current, merge)) {
                RecordMergeUndo.Plan.Stale -> MergeRevert.Stale
                is RecordMergeUndo.Plan.Revert -> {
                    if (plan.item == current) {
                        if (plan.partial) MergeRevert.Partial else MergeRevert.Done
                    } else {
                        // withSavedImage keeps a newer uploaded image instead of reverting to the
                        // replaced URL.
                        val item = withSavedImage(plan.item)
                        if (itemRepository.update(item, session)) {
                            if (plan.partial) MergeRevert.Partial else MergeRevert.Done
                        } else MergeRevert.Failed
                    }
                }
            }
        }
    }

    /**
     * sourceUri is kept before the request so saveRecognizedItems can upload it, and is cleared on
     * failure; processing is cleared in finally.
     */
    fun recognizeFromImage(base64: String, mimeType: String, hintLocation: String? = null, sourceUri: Uri? = null) {
        pendingVisionImageUri = sourceUri
        viewModelScope.launch {
            _isProcessing.value = true
            try {
                val resp = NetworkConfig.aiApiService.recognizeItems(VisionItemRequest(base64, mimeType, hintLocation))
                val body = resp.body()
                val data = body?.data
                if (resp.isSuccessful && data != null) {
                    _visionResult.postValue(Event(VisionResult(data.items.orEmpty(), data.imageLocationGuess, data.reason)))
                } else {
                    Log.w(TAG, "拍照识别失败：HTTP ${resp.code()}, ${body?.message}")
                    pendingVisionImageUri = null  // 失败后不再沿用这张原图
                    _visionMessage.postValue(Event("识别失败，请稍后再试"))
                }
            } catch (e: Exception) {
                Log.e(TAG, "拍照识别异常：${e.message}", e)
                pendingVisionImageUri = null
                _visionMessage.postValue(Event("识别失败，请稍后再试"))
            } finally {
                _isProcessing.postValue(false)
            }
        }
    }

    /**
     * Chosen from the currently loaded items, using an empty list when allItems has no value yet.
     */
    fun defaultVisionLocation() = VisionDefaultLocation.pick(allItems.value.orEmpty())

    /** 保存识别结果：同名只记一次，有原图时先上传，成功的记录可撤销 */
    fun saveRecognizedItems(
        items: List<RecognizedItem>,
        location: String,
        locationId: String? = null,
    ) {
        viewModelScope.launch {
            _isProcessing.value = true
            try {
                // A failed upload gives a null URL; the items are still saved, with an empty
                // string as their image URL.
                val imageUrl = pendingVisionImageUri?.let { uri ->
                    fileRepository.uploadImage(getApplication<Application>(), uri)?.also { Log.d(TAG, "识别原图已归档：$it") }
                }
                // Cleared right after the attempt so this photo is not uploaded again by a later
                // save.
                pendingVisionImageUri = null
                val savedIds = mutableListOf<String>()
                val savedNames = mutableListOf<String>()
                val failedNames = mutableListOf<String>()
                val merged = LinkedHashMap<String, RecordMergeUndo.Merge>()
                // distinctBy keeps the first item per name; for [cup, cup, pen] only cup and pen
                // are recorded.
                for (item in items.distinctBy { it.name }) {
                    // A null or blank category falls back to the default.
                    val category = item.category?.takeIf { it.isNotBlank() } ?: "其他"
                    // onMerged lets the repository report an in-place merge; collect receives both
                    // the merged map and savedIds.
                    val id = itemRepository.recordItemLocation(
                        item.name, location, category,
                        imageUrl = imageUrl ?: "",
                        locationId = locationId,
                        categoryId = item.categoryId,
                        onMerged = { m -> RecordMergeUndo.collect(m, merged, savedIds) },
                    )
                    // An empty id means nothing was recorded, so the item stays out of the undo
                    // and the summary names it as failed.
                    if (id.isNotEmpty()) {
                        savedIds += id
                        savedNames += item.name
                    } else {
                        failedNames += item.name
                    }
                }
                if (savedIds.isNotEmpty()) {
                    // The undo claims the screen when it is created, so its generation belongs to
                    // the summary posted next.
                    val undo = RecordUndoState(
                        ids = savedIds,
                        names = savedNames,
                        screenGen = resultScreen.claim(),
                        merged = merged,
                    )
                    pendingRecordUndos.offer(undo)
                    _recordUndo.postValue(Event(undo))
                    // One name gives a single-item summary; for example, three names give the
                    // count 3 and the names joined with the separator.
                    val summary = if (savedNames.size == 1) {
                        "已记下「${savedNames.first()}」→ $location"
                    } else {
                        "已记下 ${savedNames.size} 件：${savedNames.joinToString("、")} → $location"
                    }
                    _processedResult.postValue(ProcessedResult(
                        if (failedNames.isEmpty()) summary
                        else summary + "\n以下物品记录失败，请重试：" + failedNames.joinToString("、")
                    ))
                } else {
                    _visionMessage.postValue(Event("保存失败，请检查网络后重试"))
                }
            } catch (e: Exception) {
                Log.e(TAG, "保存识别结果异常：${e.message}", e)
                _visionMessage.postValue(Event("保存失败，请检查网络后重试"))
            } finally {
                _isProcessing.postValue(false)
            }
        }
    }

    /**
     * Passes through the overridden setValue, so the text counts as a newer result than any
     * earlier error.
     */
    fun setProcessedResult(result: String) {
        _processedResult.value = ProcessedResult(result)
    }

    fun clearRecognizedText() {
        _recognizedText.value = ""
    }

    // 添加物品
    fun addItem(item: Item) {
        viewModelScope.launch {
            itemRepository.insert(item)
        }
    }

    // 搜索物品
    suspend fun searchItemsByName(name: String): List<Item> =
            itemRepository.searchItemsByName(name)

    /** 延迟删除：新的待删除到来时，上一个立即真正删除 */
    internal fun scheduleDelete(item: Item, showText: Boolean = true) {
        _pendingDelete?.let { previous ->
            _pendingDelete = null
            val previousItem = previous.item
            viewModelScope.launch {
                try {
                    if (itemRepository.delete(previousItem, previous.session)) {
                        if (!ItemWrites.sessionChanged(getApplication<Application>(), previous.session)) {
                            ConversationFeedbackTracker.shared.onItemDeleted(previousItem.id)
                        }
                    } else {
                        Log.w(TAG, "删除上一个待删除物品失败: id=${previousItem.id}")
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "删除上一个待删除物品失败: ${e.message}", e)
                }
            }
        }
        _pendingDelete = PendingDelete(item, ItemWrites.session(getApplication<Application>()))
        if (showText) {
            _processedResult.postValue(ProcessedResult("已删除 ${item.name} 的记录"))
        }
        _showUndoSnackbar.postValue(Event(item.name))
    }

    /**
     * Returns false for an empty id list or when take refuses; otherwise it returns true once the
     * revert has started, before its outcome is known. A pending remedy holding this same undo is
     * cleared so it cannot revert it again, and the request id goes to feedback only for non-agent
     * undos.
     */
    fun undoRecord(undo: RecordUndoState): Boolean {
        val ids = undo.ids.distinct()
        if (ids.isEmpty()) return false
        if (!pendingRecordUndos.take(undo)) return false
        if ((pendingResultAction as? PendingResultAction.Remedy)?.record === undo) {
            pendingResultAction = null
        }
        ConversationFeedbackTracker.shared.onUndo(
            if (undo.agentRunId == null) undo.requestId else null,
            ids,
        )
        undo.agentRun?.let { run ->
            undoAgentRun(undo, run)
            return true
        }
        val session = ItemWrites.session(getApplication<Application>())
        ItemWrites.scope.launch {
            val tally = revertRecordWrites(ids, undo.merged, session)
            // With a changed session nothing is published, not even recordUndoSettled.
            if (ItemWrites.sessionChanged(getApplication<Application>(), session)) return@launch
            if (tally.clean) {
                _recordUndone.value = Event(undo.names.joinToString("、"))
            } else {
                _errorMessage.value = "部分记录没有撤回，请在列表里检查"
            }
            _recordUndoSettled.value = Event(Unit)
            refreshItems()
        }
        return true
    }

    /** 代理模式写入按运行整组撤销 */
    private fun undoAgentRun(undo: RecordUndoState, record: AgentRecordUndo.Record) {
        val runId = record.runId
        val application = getApplication<Application>()
        val session = ItemWrites.session(application)
        ItemWrites.scope.launch {
            // The server's UndoResult becomes result, error and notice events in UndoAgentRunJob.kt.
            try {
                undoAgentRunJob(application, runId, session, this@MainViewModel, undo, record)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "agent 撤回失败: ${e.message}", e)
                _errorMessage.value = "撤回失败，请稍后重试"
            }
            if (!ItemWrites.sessionChanged(application, session)) refreshItems()
        }
    }

    /**
     * Releases the undo without reverting, so later take calls for it refuse.
     */
    fun keepRecord(undo: RecordUndoState) {
        pendingRecordUndos.release(undo)
    }

    /**
     * The pending delete is taken and cleared before the launch, so a second call does nothing;
     * errors are shown only while the session is unchanged.
     */
    fun confirmDelete() {
        val (item, session) = _pendingDelete ?: return
        _pendingDelete = null
        viewModelScope.launch {
            try {
                if (itemRepository.delete(item, session)) {
                    if (!ItemWrites.sessionChanged(getApplication<Application>(), session)) {
                        ConversationFeedbackTracker.shared.onItemDeleted(item.id)
                    }
                } else if (!ItemWrites.sessionChanged(getApplication<Application>(), session)) {
                    _errorMessage.postValue("删除失败，请稍后重试")
                }
            } catch (e: Exception) {
                if (ItemWrites.sessionChanged(getApplication<Application>(), session)) return@launch
                _errorMessage.postValue("删除失败: ${e.message}")
            }
        }
    }

    /**
     * Only forgets the pending delete; no write has been made for it yet.
     */
    fun cancelDelete() {
        _pendingDelete = null
        _deleteCancelled.postValue(Event(true))
    }

    /**
     * Performs the pending delete like confirmDelete, but failures are only logged and never
     * shown.
     */
    fun flushPendingDelete() {
        val (item, session) = _pendingDelete ?: return
        _pendingDelete = null
        viewModelScope.launch {
            try {
                if (itemRepository.delete(item, session)) {
                    if (!ItemWrites.sessionChanged(getApplication<Application>(), session)) {
                        ConversationFeedbackTracker.shared.onItemDeleted(item.id)
                    }
                } else {
                    Log.w(TAG, "flush 待删除物品失败: id=${item.id}")
                }
            } catch (e: Exception) {
                Log.w(TAG, "flush 待删除物品失败: ${e.message}", e)
            }
        }
    }

    /**
     * round and screenGen decide whether a tap still applies; text is the input to resend or
     * reprocess.
     */
    private sealed class PendingResultAction(
        val action: ResultAction,
        val round: Long,
        val screenGen: Long,
        val text: String,
    ) {
        /**
         * record is the undo to revert before resending, or null; retryOf goes to the agent run;
         * offeredAt is elapsed realtime, compared by remedyExpired.
         */
        class Remedy(
            action: ResultAction,
            round: Long,
            screenGen: Long,
            text: String,
            val record: RecordUndoState?,
            val retryOf: String,
            val offeredAt: Long,
        ) : PendingResultAction(action, round, screenGen, text)

        /**
         * intent is reprocessed by local intent recognition, with no agent run.
         */
        class Suggestion(
            action: ResultAction,
            round: Long,
            screenGen: Long,
            text: String,
            val intent: IntentResultResponse,
        ) : PendingResultAction(action, round, screenGen, text)
    }

    /**
     * screenGen ties the undo to the result it was offered with, and showCard false keeps its card
     * hidden; undoRecord compares instances with ===, not by value, when clearing a pending
     * remedy.
     */
    data class RecordUndoState(
        val ids: List<String>,
        val names: List<String>,
        val location: String? = null,
        val category: String? = null,
        val quantityNote: String? = null,
        val placed: List<RecordEntries.Placed> = emptyList(),
        val requestId: String? = null,
        val showCard: Boolean = true,
        val screenGen: Long = 0L,
        /** 就地合并的回滚登记（key = item id） */
        val merged: Map<String, RecordMergeUndo.Merge> = emptyMap(),
        /** 代理模式写入的撤销；不为 null 时按运行整组撤销 */
        val agentRun: AgentRecordUndo.Record? = null,
    ) {
        /** 代理模式撤销用的 runId */
        val agentRunId: String? get() = agentRun?.runId
    }

    /**
     * items, the location guess and the reason come straight from the recognition response.
     */
    data class VisionResult(val items: List<RecognizedItem>, val locationFromImage: String?, val emptyReason: String?)
}
