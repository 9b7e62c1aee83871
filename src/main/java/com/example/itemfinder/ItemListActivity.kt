/*
 * The item list screen, opened from the home screen's list button, from a voice query that lands
 * on one item (extra_focus_item_id) and from an item-expiry notification. It shows ItemListViewModel's
 * items either as a flat list (a category pie chart, then one section per category) or as a shelf
 * grid by first location segment, where tapping a shelf opens its detail (sections by the second
 * segment). A tap on a card opens the edit sheet, a tap on its location row opens the location
 * picker for a quick change or fill (with undo), and a swipe deletes with an undo snackbar. The
 * group filter, location management and the voice button sit in the header. A focused item is
 * scrolled to with FocusScroller, recovering through FocusScrollPolicy when a seek ends short or
 * overshoots, and flashed once in view.
 */
package com.example.itemfinder

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.example.itemfinder.auth.AuthEventBus
import com.example.itemfinder.config.ServerConfig
import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.databinding.ActivityItemListBinding
import com.example.itemfinder.databinding.ItemListCardBinding
import com.example.itemfinder.databinding.ItemListChartHeaderBinding
import com.example.itemfinder.databinding.ItemListSectionHeaderBinding
import com.example.itemfinder.network.CategoryNode
import com.example.itemfinder.service.CategoryTree
import com.example.itemfinder.service.ConversationFeedbackTracker
import com.example.itemfinder.service.FocusScrollPolicy
import com.example.itemfinder.service.LocationTapZone
import com.example.itemfinder.service.PendingLocation
import com.example.itemfinder.service.QuickLocationChange
import com.example.itemfinder.ui.nav.VoiceEntry
import com.example.itemfinder.ui.sheet.ItemEditSheetFragment
import com.example.itemfinder.ui.sheet.LocationPickerSheetFragment
import com.example.itemfinder.ui.shelf.ListDisplayMode
import com.example.itemfinder.ui.shelf.ShelfAdapter
import com.example.itemfinder.ui.shelf.ShelfDetail
import com.example.itemfinder.ui.shelf.ShelfStyle
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.theme.ThemeManager
import com.example.itemfinder.ui.viewmodel.ItemListViewModel
import com.example.itemfinder.ui.viewmodel.LatestItemsCollector
import com.example.itemfinder.ui.widget.CategoryPieChart
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.launch

/**
 * Renders everything from local copies of three view-model flows (items, category nodes, group
 * names), so a change to any one of them rebuilds the whole flat list through renderList. Two
 * ItemListAdapter instances are kept: one for the flat list and one for the open shelf's detail,
 * plus a ShelfAdapter for the shelf grid. As GroupOptionsProvider it hands the edit sheet the
 * current group options on request.
 */
class ItemListActivity : BaseActivity(), ItemEditSheetFragment.GroupOptionsProvider {

    companion object {
        /**
         * The key callers use to put a focus item id on the launch intent; both onCreate and
         * onNewIntent read it.
         */
        const val EXTRA_FOCUS_ITEM_ID = "extra_focus_item_id"
        /**
         * Used both when showing the location picker and when registering the fragment result
         * listener in onCreate; if the two differ, picks never reach onQuickLocationPicked.
         */
        private const val REQUEST_QUICK_LOCATION = "item_list_quick_location"
        /**
         * Saved-state keys, written in onSaveInstanceState and read back in onCreate before any
         * list is built.
         */
        private const val STATE_QUICK_LOCATION_ITEM = "quick_location_item"
        private const val STATE_BY_FAMILY = "chart_by_family"
        private const val STATE_FOCUS_ITEM = "focus_item"
        /**
         * Custom Snackbar duration in milliseconds, shared by the delete-undo and the
         * quick-location snackbars.
         */
        private const val UNDO_SHOW_MS = 5000
        /**
         * How long a focused card keeps its highlight stroke before flash clears it.
         */
        private const val FLASH_MS = 1600L
        /**
         * The one status whose label gets the borrower appended on a card.
         */
        private const val STATUS_BORROWED = 2
        /**
         * Only the status codes in this map get a label on a card; any other status, such as 1,
         * shows no status text.
         */
        private val STATUS_LABELS = mapOf(2 to "已借出", 3 to "已丢失", 4 to "已损坏", 5 to "已用完", 6 to "已归档")
        /**
         * Weight 600 marks the selected display-mode tab; the other tab falls back to
         * Typeface.DEFAULT.
         */
        private val SEMIBOLD: Typeface = Typeface.create(Typeface.DEFAULT, 600, false)
    }

    private lateinit var themeManager: ThemeManager
    private lateinit var binding: ActivityItemListBinding
    /**
     * The view model outlives recreation, so its flows replay their current values into the fields
     * below after a rotation.
     */
    private val viewModel: ItemListViewModel by viewModels()

    /** The flat list (FocusScroller reads it). */
    internal val recyclerItems: RecyclerView get() = binding.recyclerItems
    /**
     * Positions in this adapter count the chart row and section headers, so an item's row index
     * differs from its index in items; focus scrolling works on row indexes.
     */
    internal lateinit var adapter: ItemListAdapter
    /**
     * Same adapter class as the flat list, filled from shelfRows instead; it gets its own
     * swipe-to-delete helper.
     */
    private lateinit var shelfItemsAdapter: ItemListAdapter
    private lateinit var shelfAdapter: ShelfAdapter
    /**
     * Held directly so the focus code and pie-chart slice taps can scroll the flat list and check
     * visibility.
     */
    private lateinit var listLayout: LinearLayoutManager

    /** 要滚到并闪一下的物品（语音查询落地）；滚到后清空。 */
    internal var pendingFocusItemId: String? = null
        private set
    /**
     * The smooth scroller now running toward the focus target. It is replaced on each start and
     * cleared on a jump or on landing; recoverShortSeek compares identity against it to ignore
     * callbacks from older scrollers.
     */
    private var focusScroller: FocusScroller? = null
    /**
     * Restarts and jumps spent on the current focus target, passed to FocusScrollPolicy; it resets
     * only when requestFocus gets a different id.
     */
    private var focusRestarts = 0

    /** 删除撤销窗口内先藏起来的物品；最近一件可被撤销。 */
    private val hiddenIds = HashSet<String>()
    /**
     * Only the latest swiped item is tracked, so a cancel un-hides just that one. Earlier hidden
     * ids stay hidden until renderList sees that the list no longer holds them.
     */
    private var pendingDeleteId: String? = null
    /** 正在快速改位置的物品 id（跨重建保存）。 */
    private var quickLocationItemId: String? = null
    /** 饼图与分区按大类（true）还是小类（false）统计。 */
    private var byFamily = false

    private var items: List<Item> = emptyList()
    private var categoryNodes: List<CategoryNode> = emptyList()
    private var groupNames: Map<String, String> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be applied before super.onCreate and inflation so the layout picks it
        // up; onResume recreates the screen if it changes later.
        themeManager = ThemeManager(this)
        themeManager.applyCurrentTheme(this)
        super.onCreate(savedInstanceState)
        binding = ActivityItemListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Restored before setupLists and observeViewModel, because the collectors start rendering
        // and renderList already reads these fields.
        quickLocationItemId = savedInstanceState?.getString(STATE_QUICK_LOCATION_ITEM)
        byFamily = savedInstanceState?.getBoolean(STATE_BY_FAMILY) ?: false
        // The id saved across recreation comes first; if none was saved, the launch intent's extra
        // is used.
        pendingFocusItemId = savedInstanceState?.getString(STATE_FOCUS_ITEM)
            ?: intent.getStringExtra(EXTRA_FOCUS_ITEM_ID)
        // Only a fresh launch reports the signal and forces list mode; a recreation must do
        // neither a second time.
        if (savedInstanceState == null) {
            // Landing on the list right after a query answers it: report that signal.
            ConversationFeedbackTracker.shared.onListOpened()
            // Focus scrolling only runs on the flat list (requestFocus returns while recyclerItems
            // is not visible), so shelf mode is switched off for this visit.
            if (pendingFocusItemId != null) viewModel.shelfBrowser.showListOnce()
        }

        setupHeader()
        setupLists()
        observeViewModel()
        // Collected for the whole lifecycleScope, not just while started, so auth events are
        // handled even when the screen is in the background.
        lifecycleScope.launch { AuthEventBus.events.collect(ItemListAuthEventCollector(this@ItemListActivity)) }
        // Each fresh item list also rebuilds the item expiry alarms.
        lifecycleScope.launch { viewModel.allItems.collect(LatestItemsCollector(viewModel, this)) }

        // Registered on every onCreate with the activity as owner, so a pick made before a
        // recreation is still delivered to the new instance.
        supportFragmentManager.setFragmentResultListener(REQUEST_QUICK_LOCATION, this) { _, bundle ->
            onQuickLocationPicked(LocationPickerSheetFragment.parseResult(bundle))
        }
        // On an empty shelf stack, the callback turns itself off so the nested onBackPressed
        // reaches the default handling that leaves the screen, then turns back on for later
        // presses.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // An open shelf closes first; otherwise leave the screen.
                if (!viewModel.shelfBrowser.close()) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent see the new extra; an intent without a focus id
        // changes nothing here.
        setIntent(intent)
        intent.getStringExtra(EXTRA_FOCUS_ITEM_ID)?.let { id ->
            ConversationFeedbackTracker.shared.onListOpened()
            // Same as a fresh launch: report the signal, show the flat list once, then seek the
            // item; requestFocus resets the restart count when the id is new.
            viewModel.shelfBrowser.showListOnce()
            requestFocus(id)
        }
    }

    override fun onStart() {
        super.onStart()
        // A sheet restored by the fragment manager has lost its callback: re-attach it to the item
        // being edited, or drop it when that item is gone.
        val sheet = supportFragmentManager.findFragmentByTag(ItemEditSheetFragment.TAG) as? ItemEditSheetFragment
        if (sheet != null) {
            // The view model's edit target, the snapshot taken by beginEdit, is preferred;
            // otherwise the live item by id. If the sheet has no id, both are null and the sheet
            // is dismissed.
            val target = viewModel.editTarget(sheet.itemId) ?: sheet.itemId?.let { viewModel.itemById(it) }
            if (target != null) attachEditSheet(sheet, target) else sheet.dismissAllowingStateLoss()
        }
    }

    override fun onResume() {
        super.onResume()
        // recreate runs onCreate again, which re-applies the current theme before inflating.
        if (themeManager.isThemeChanged()) recreate()
    }

    /**
     * onRestart only follows an onStop, such as returning from LocationManageActivity, so a
     * refresh here reloads locations edited there.
     */
    override fun onRestart() {
        super.onRestart()
        // Locations may have changed in the location manager.
        viewModel.refreshItems()
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen commits a delete still waiting in its undo window.
        if (!isChangingConfigurations) viewModel.flushPendingDelete()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_QUICK_LOCATION_ITEM, quickLocationItemId)
        outState.putBoolean(STATE_BY_FAMILY, byFamily)
        outState.putString(STATE_FOCUS_ITEM, pendingFocusItemId)
    }

    /**
     * Reads the StateFlow's value at the moment the sheet asks, so the sheet always gets the
     * current options.
     */
    override fun groupOptions(): List<Pair<String, String>> = viewModel.groupOptions.value

    // ── header ──

    private fun setupHeader() {
        binding.btnBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        binding.pageTitle.setText(R.string.title_item_list)
        binding.btnManageLocations.setOnClickListener {
            startActivity(LocationManageActivity.intent(this, viewModel.groupFilter.value))
        }
        binding.groupFilter.setOnClickListener { showGroupFilterMenu() }
        binding.displayModeList.setOnClickListener { viewModel.shelfBrowser.select(ListDisplayMode.LIST) }
        binding.displayModeShelf.setOnClickListener { viewModel.shelfBrowser.select(ListDisplayMode.SHELF) }
        binding.shelfBack.setOnClickListener { viewModel.shelfBrowser.close() }
        findViewById<FloatingActionButton>(R.id.global_voice_fab)?.setOnClickListener {
            VoiceEntry.startListening(this, VoiceEntry.SOURCE_LIST)
        }
    }

    /**
     * Menu item id 0 means all groups and id i+1 maps to options[i]. For example, options [(g1,
     * "Home"), (g2, "")] give ids 1 and 2; picking 2 filters on g2, and its title shows the
     * unnamed-group label.
     */
    private fun showGroupFilterMenu() {
        val options = viewModel.groupOptions.value
        val menu = PopupMenu(this, binding.groupFilter)
        menu.menu.add(0, 0, 0, R.string.group_filter_all)
        options.forEachIndexed { i, (_, name) ->
            menu.menu.add(0, i + 1, i + 1, name.ifBlank { getString(R.string.group_unnamed) })
        }
        menu.setOnMenuItemClickListener { mi ->
            viewModel.setGroupFilter(if (mi.itemId == 0) null else options.getOrNull(mi.itemId - 1)?.first)
            true
        }
        menu.show()
    }

    /**
     * The chip hides only when there are no groups and no filter. A selected id with no matching
     * option still keeps the chip visible and falls back to the "all" label, so the filter can be
     * cleared.
     */
    private fun renderGroupFilter(selected: String?) {
        val options = viewModel.groupOptions.value
        binding.groupFilter.visibility = if (options.isEmpty() && selected == null) View.GONE else View.VISIBLE
        binding.groupFilter.text = selected?.let { id -> options.firstOrNull { it.first == id }?.second }
            ?.ifBlank { getString(R.string.group_unnamed) } ?: getString(R.string.group_filter_all)
    }

    /**
     * Called from the mode collector, the detail collector and renderList. Empty is worked out
     * from items minus hidden ids, so swiping away the last item shows the empty state at once,
     * before the delete commits.
     */
    private fun renderMode(mode: ListDisplayMode, detail: ShelfDetail?) {
        val shelf = mode == ListDisplayMode.SHELF
        listOf(binding.displayModeList to !shelf, binding.displayModeShelf to shelf).forEach { (tab, on) ->
            tab.isSelected = on
            // Unselected tabs are dimmed and non-bold; both tabs are set on every call, so no
            // stale state is left behind.
            tab.alpha = if (on) 1f else 0.55f
            tab.typeface = if (on) SEMIBOLD else Typeface.DEFAULT
        }
        val empty = items.none { it.id !in hiddenIds }
        binding.emptyContainer.visibility = if (empty) View.VISIBLE else View.GONE
        // Exactly one of the flat list, the grid and the detail is visible in a non-empty state:
        // list mode shows the flat list, shelf mode with no open shelf shows the grid, and an open
        // shelf shows its detail.
        binding.recyclerItems.visibility = if (!shelf && !empty) View.VISIBLE else View.GONE
        binding.recyclerShelves.visibility = if (shelf && detail == null && !empty) View.VISIBLE else View.GONE
        binding.shelfDetail.visibility = if (shelf && detail != null) View.VISIBLE else View.GONE
        if (detail != null) {
            ShelfStyle.applyCard(binding.shelfBanner, detail.shelf)
            binding.shelfBannerIcon.setImageResource(ShelfStyle.iconRes(detail.shelf))
            binding.shelfBannerName.text = ShelfStyle.displayName(this, detail.shelf)
            // Sections with a null name hold items placed directly on the shelf, so only named
            // sections count as spots. For example, sections [null, "top", "bottom"] give 2 spots
            // and pick the with-spots text.
            val spots = detail.sections.count { it.name != null }
            binding.shelfBannerCount.text = if (spots > 0) {
                getString(R.string.shelf_count_with_spots, detail.shelf.count, spots)
            } else {
                getString(R.string.shelf_count, detail.shelf.count)
            }
            // The detail rows are rebuilt on each render so swipe-hidden ids disappear from the
            // open shelf as well.
            shelfItemsAdapter.submit(shelfRows(detail))
        }
    }

    // ── lists ──

    private fun setupLists() {
        adapter = ItemListAdapter()
        listLayout = LinearLayoutManager(this)
        binding.recyclerItems.layoutManager = listLayout
        binding.recyclerItems.adapter = adapter
        binding.recyclerItems.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Posted so the check runs after the final layout pass of the scroll;
                // checkFocusLanded still returns while a smooth scroll is running.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) recyclerView.post { checkFocusLanded() }
            }
        })

        shelfItemsAdapter = ItemListAdapter()
        binding.recyclerShelfItems.layoutManager = LinearLayoutManager(this)
        binding.recyclerShelfItems.adapter = shelfItemsAdapter

        // A tap only asks the browser to open the shelf; the mode and detail flows then call
        // renderMode.
        shelfAdapter = ShelfAdapter { viewModel.shelfBrowser.open(it.key) }
        binding.recyclerShelves.layoutManager = GridLayoutManager(this, ShelfAdapter.COLUMNS).apply {
            // The adapter's span lookup lets some grid rows span several of the COLUMNS columns.
            spanSizeLookup = shelfAdapter.spanSizeLookup
        }
        binding.recyclerShelves.adapter = shelfAdapter

        // Each helper is bound to its own adapter, so onSwiped maps the swiped position through
        // the adapter that produced the row.
        ItemTouchHelper(SwipeToDelete(adapter)).attachToRecyclerView(binding.recyclerItems)
        ItemTouchHelper(SwipeToDelete(shelfItemsAdapter)).attachToRecyclerView(binding.recyclerShelfItems)
    }

    private fun observeViewModel() {
        // These flows are collected only while STARTED and are re-collected after each restart.
        // The first three all end in renderList, whose submit skips work when the rows are
        // unchanged.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                launch { viewModel.filteredItems.collect { items = it; renderList() } }
                launch { viewModel.categoryNodes.collect { categoryNodes = it; renderList() } }
                launch { viewModel.groupNames.collect { groupNames = it; renderList() } }
                launch { viewModel.groupFilter.collect { renderGroupFilter(it) } }
                // A new options list can rename the selected group, so the label is redrawn for
                // the current filter.
                launch { viewModel.groupOptions.collect { renderGroupFilter(viewModel.groupFilter.value) } }
                launch { viewModel.shelves.collect { shelfAdapter.submit(it) } }
                launch {
                    // Mode and detail are separate flows, and each collector reads the other's
                    // current value so renderMode always gets both.
                    viewModel.shelfBrowser.mode.collect { renderMode(it, viewModel.shelfDetail.value) }
                }
                launch {
                    viewModel.shelfDetail.collect { renderMode(viewModel.shelfBrowser.mode.value, it) }
                }
            }
        }
        // Events are consumed once through contentIfNotHandled, so a re-attached observer after
        // recreation does not show the snackbar again; the payload is the deleted item's name.
        viewModel.showUndoSnackbar.observe(this, ItemListObserver { value ->
            @Suppress("UNCHECKED_CAST")
            (value as com.example.itemfinder.ui.util.Event<String>).contentIfNotHandled?.let(::showDeleteUndo)
        })
        viewModel.deleteCancelled.observe(this) { event ->
            if (event.contentIfNotHandled == true) {
                // A cancelled delete un-hides only the most recent swiped id, then re-renders so
                // the card returns.
                pendingDeleteId?.let { hiddenIds.remove(it) }
                pendingDeleteId = null
                renderList()
                Toast.makeText(this, R.string.delete_cancelled, Toast.LENGTH_SHORT).show()
            }
        }
        viewModel.editResult.observe(this) { event ->
            if (event.contentIfNotHandled == false) {
                Toast.makeText(this, R.string.query_card_edit_save_failed, Toast.LENGTH_SHORT).show()
            }
        }
        viewModel.imageUploadFailed.observe(this) { event ->
            event.contentIfNotHandled?.let {
                Toast.makeText(this, R.string.item_list_image_upload_failed, Toast.LENGTH_SHORT).show()
            }
        }
        viewModel.quickLocationResult.observe(this) { event ->
            event.contentIfNotHandled?.let(::onQuickLocationResult)
        }
        // The stale-location event shows the same toast that onQuickLocationPicked shows when a
        // deferral is refused.
        viewModel.quickLocationStale.observe(this) { event ->
            event.contentIfNotHandled?.let {
                Toast.makeText(this, R.string.item_list_location_stale, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Order matters: hidden ids are pruned, the visible items are counted and submitted,
     * renderMode refreshes both the visibility and the shelf detail, and only then is focus
     * retried, so indexOfItem sees the new rows.
     */
    private fun renderList() {
        // Hidden ids that the list no longer has are done with.
        hiddenIds.retainAll(items.map { it.id }.toSet())
        val shown = items.filter { it.id !in hiddenIds }
        binding.itemCount.text = getString(R.string.item_count_format, shown.size)
        adapter.submit(listRows(shown))
        renderMode(viewModel.shelfBrowser.mode.value, viewModel.shelfDetail.value)
        pendingFocusItemId?.let { requestFocus(it) }
    }

    /** 分类名：按小类直接取物品分类，按大类经分类树归到家族。 */
    private fun categoryOf(item: Item, tree: CategoryTree?): String {
        // A blank category is shown under the others label. With no tree (leaf mode), the leaf
        // name is used as is; with a tree, the family name is used, falling back to the leaf.
        val leaf = item.category.ifBlank { getString(R.string.chart_others_label) }
        return tree?.familyNameOf(item.categoryId, leaf) ?: leaf
    }

    /** 饼图 + 按分类分区的卡片；分类按件数从多到少。 */
    private fun listRows(shown: List<Item>): List<Row> {
        // An empty list yields no chart row at all; renderMode then shows the empty container in
        // place of the list.
        if (shown.isEmpty()) return emptyList()
        val tree = if (byFamily) CategoryTree(categoryNodes) else null
        // Groups are ordered by item count, largest first, and ties are ordered by name, so the
        // order is stable between renders.
        val groups = shown.groupBy { categoryOf(it, tree) }.entries
            .sortedWith(compareByDescending<Map.Entry<String, List<Item>>> { it.value.size }.thenBy { it.key })
        val top = CategoryPieChart.MAX_CHART_CATEGORIES
        val others = CategoryPieChart.othersColorOf(this)
        // The first top groups take palette colors by rank and every later group shares the others
        // color, so section dots match their chart slices.
        val colors = groups.mapIndexed { i, _ -> if (i < top) CategoryPieChart.paletteColor(this, i) else others }
        val slices = groups.take(top).mapIndexed { i, g -> CategoryPieChart.Slice(g.key, g.value.size, colors[i]) }
            .toMutableList()
        // For example, with 7 groups and a top of 5, there are five named slices plus one Others
        // slice holding the last two groups' items, and foldedCategories is 2.
        if (groups.size > top) {
            slices += CategoryPieChart.Slice(
                getString(R.string.chart_others_label), groups.drop(top).sumOf { it.value.size }, others, isOthers = true,
            )
        }
        // coerceAtLeast keeps the folded count at 0 when there are no more groups than top.
        val rows = mutableListOf<Row>(Row.Chart(slices, (groups.size - top).coerceAtLeast(0)))
        groups.forEachIndexed { i, g ->
            rows += Row.Header(g.key, g.value.size, colors[i])
            // updateTime is compared as a string, so cards are ordered by the text of the
            // timestamp, newest first when the format sorts that way.
            g.value.sortedByDescending { it.updateTime }.forEach { rows += Row.Card(it) }
        }
        return rows
    }

    /** 货架详情：每个分区一个标题，其下是卡片。 */
    private fun shelfRows(detail: ShelfDetail): List<Row> {
        // Every section header in the detail uses the one primary color rather than a palette
        // color.
        val color = ContextCompat.getColor(this, R.color.primary)
        return detail.sections.flatMap { section ->
            val shown = section.items.filter { it.id !in hiddenIds }
            // A section whose items are all hidden is dropped together with its header, and the
            // header count shows only the visible items.
            if (shown.isEmpty()) emptyList()
            else listOf(Row.Header(section.name ?: getString(R.string.shelf_section_direct), shown.size, color)) +
                shown.map { Row.Card(it) }
        }
    }

    // ── focus ──

    private fun requestFocus(itemId: String) {
        // A new id resets the restart budget; repeated calls for the same id keep it, because
        // renderList calls this on every render while a focus is pending.
        if (pendingFocusItemId != itemId) {
            pendingFocusItemId = itemId
            focusRestarts = 0
        }
        val index = adapter.indexOfItem(itemId)
        // Not in the list yet: the next render tries again.
        if (index < 0 || binding.recyclerItems.visibility != View.VISIBLE) return
        // Without this check, every render during a seek would start a new scroller.
        if (focusScroller?.isRunning == true) return
        // This start time is carried unchanged through restarts and jumps rather than reset.
        val startedAt = SystemClock.uptimeMillis()
        if (binding.recyclerItems.isLaidOut) {
            startFocusScroll(listLayout, index, startedAt, false)
        } else {
            // Before the first layout, positions cannot be scrolled to, so the seek starts from
            // the next layout change.
            binding.recyclerItems.addOnLayoutChangeListener(
                NextLayoutChangeListener(this, itemId, index, listLayout, startedAt)
            )
        }
    }

    internal fun startFocusScroll(layoutManager: LinearLayoutManager, index: Int, startedAt: Long, retargeted: Boolean) {
        // focusScroller is replaced before scrolling starts, so callbacks from any older scroller
        // fail the identity check in recoverShortSeek.
        val scroller = FocusScroller(this, startedAt, retargeted, layoutManager, index)
        scroller.targetPosition = index
        focusScroller = scroller
        layoutManager.startSmoothScroll(scroller)
        // A target already in place may settle without any scroll state change: check once the
        // longest scroll would be over.
        binding.recyclerItems.postDelayed({ checkFocusLanded() }, FocusScrollPolicy.maxDurationMillis + 200L)
    }

    /** 一次滚动没到位就停了：按策略重来、跳过去或作罢。 */
    internal fun recoverShortSeek(layoutManager: LinearLayoutManager, scroller: FocusScroller, index: Int, startedAt: Long) {
        // A stale scroller (replaced by a newer one) has nothing to recover.
        if (scroller !== focusScroller) return
        // If the list changed so the target moved or vanished, recovery is abandoned; a later
        // render's requestFocus works from the new index.
        val itemId = pendingFocusItemId ?: return
        if (adapter.indexOfItem(itemId) != index) return
        // The policy chooses from the restarts used so far and whether the target is already fully
        // visible.
        when (FocusScrollPolicy.afterSeekEndedShort(focusRestarts, onScreen(layoutManager, index))) {
            FocusScrollPolicy.ShortSeekRecovery.RESTART -> {
                focusRestarts++
                binding.recyclerItems.post { startFocusScroll(layoutManager, index, startedAt, true) }
            }
            FocusScrollPolicy.ShortSeekRecovery.JUMP -> {
                focusRestarts++
                jumpTo(layoutManager, itemId, index, startedAt)
            }
            // NONE ends recovery: the target flashes if it is fully visible, or else stays pending
            // for the next render.
            FocusScrollPolicy.ShortSeekRecovery.NONE -> checkFocusLanded()
        }
    }

    /** 反复越过目标：直接跳到附近，布局后再平滑居中。 */
    internal fun recoverPassedFocus(layoutManager: LinearLayoutManager, targetIndex: Int, startedAt: Long) {
        // Unlike a short seek, this jump does not count against focusRestarts.
        val itemId = pendingFocusItemId ?: return
        jumpTo(layoutManager, itemId, targetIndex, startedAt)
    }

    private fun jumpTo(layoutManager: LinearLayoutManager, itemId: String, index: Int, startedAt: Long) {
        // Clearing the scroller first makes late callbacks from it stale. The listener is added
        // before the scroll so it catches the layout that the scroll triggers.
        focusScroller = null
        binding.recyclerItems.addOnLayoutChangeListener(
            NextLayoutChangeListener(this, itemId, index, layoutManager, startedAt)
        )
        // The offset puts the target a third of the way down; for example, a 1800px list places it
        // 600px from the top.
        layoutManager.scrollToPositionWithOffset(index, binding.recyclerItems.height / 3)
    }

    /**
     * Only fully visible rows count. With no visible rows both ends are -1, and no valid index
     * falls inside that range.
     */
    private fun onScreen(layoutManager: LinearLayoutManager, index: Int): Boolean =
        index in layoutManager.findFirstCompletelyVisibleItemPosition()..layoutManager.findLastCompletelyVisibleItemPosition()

    /** 滚动停下后目标已在屏上：闪一下，结束聚焦。 */
    private fun checkFocusLanded() {
        // The flat layout manager is checked even after a seek that used the layout passed in by a
        // caller.
        val itemId = pendingFocusItemId ?: return
        if (listLayout.isSmoothScrolling) return
        val index = adapter.indexOfItem(itemId)
        if (index < 0 || !onScreen(listLayout, index)) return
        // The pending id is cleared before flashing, so renderList stops asking for focus and the
        // same item does not flash again.
        pendingFocusItemId = null
        focusScroller = null
        adapter.flash(itemId)
    }

    // ── delete ──

    private fun delete(item: Item) {
        // The card hides and the count drops at once; the delete itself waits in the view model,
        // whose showUndoSnackbar event brings up the undo bar.
        hiddenIds += item.id
        pendingDeleteId = item.id
        renderList()
        viewModel.scheduleDelete(item)
    }

    private fun showDeleteUndo(name: String) {
        // The undo action cancels the delete. Any other dismissal, including a timeout, a swipe or
        // being replaced by a newer snackbar, confirms it, so a second swipe commits the first
        // one.
        Snackbar.make(binding.root, getString(R.string.delete_undo_message, name), UNDO_SHOW_MS)
            .setAction(R.string.delete_undo_action) { viewModel.cancelDelete() }
            .addCallback(object : Snackbar.Callback() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    if (event != DISMISS_EVENT_ACTION) viewModel.confirmDelete()
                }
            })
            .show()
    }

    // ── edit ──

    private fun openEditSheet(item: Item) {
        // A sheet already showing, for example after a double tap, blocks a second one.
        if (supportFragmentManager.findFragmentByTag(ItemEditSheetFragment.TAG) != null) return
        // The same withInFlight result goes to beginEdit, to the sheet and to attachEditSheet, so
        // all three work from one original.
        val current = viewModel.withInFlight(item)
        viewModel.beginEdit(current)
        val sheet = ItemEditSheetFragment.newInstance(current)
        attachEditSheet(sheet, current)
        sheet.show(supportFragmentManager, ItemEditSheetFragment.TAG)
    }

    /**
     * Called both for a new sheet and from onStart for a restored one, since the onSave lambda
     * does not survive recreation.
     */
    private fun attachEditSheet(sheet: ItemEditSheetFragment, original: Item) {
        // A null category keeps both the original category and its id; a non-null one takes both
        // from the result. Fields not listed here keep the original's values.
        sheet.onSave = { result ->
            val edited = original.copy(
                name = result.name,
                category = result.category ?: original.category,
                categoryId = if (result.category != null) result.categoryId else original.categoryId,
                location = result.location,
                locationId = result.locationId,
                remark = result.remark,
                status = result.status,
                quantity = result.quantity,
                groupId = result.groupId,
                expiryDate = result.expiryDate,
                borrowedTo = result.borrowedTo,
                borrowedAt = result.borrowedAt,
            )
            // Fields the sheet left alone follow any write that landed meanwhile.
            viewModel.updateItem(viewModel.mergeOntoLatest(original, edited), result.newImageUri)
        }
    }

    // ── quick location ──

    private fun openQuickLocation(item: Item) {
        // The id is kept in saved state, so a pick delivered after a recreation can still be
        // matched to its item.
        quickLocationItemId = item.id
        LocationPickerSheetFragment.show(
            supportFragmentManager, REQUEST_QUICK_LOCATION, item.groupId,
            title = getString(R.string.location_picker_title), selectedId = item.locationId,
        )
    }

    private fun onQuickLocationPicked(picked: LocationPickerSheetFragment.Picked) {
        // The id is cleared before any other check, so each pick is used at most once; a pick
        // without an id ends here with nothing saved.
        val itemId = quickLocationItemId ?: return
        quickLocationItemId = null
        val pickedId = picked.id ?: return
        val item = viewModel.itemById(itemId)
        if (item == null) {
            // The list may not be loaded yet (e.g. after recreation): try again once it is.
            if (!viewModel.deferQuickLocationUntilLoaded(itemId, pickedId, picked.path)) {
                Toast.makeText(this, R.string.item_list_location_stale, Toast.LENGTH_LONG).show()
            }
            return
        }
        val current = viewModel.withInFlight(item)
        // An item whose location is still pending gets filled in; any other item goes through
        // QuickLocationChange.
        if (PendingLocation.isPending(current.location)) {
            viewModel.fillLocation(current, picked.path, pickedId)
            return
        }
        // A null from apply means there is nothing to save. The last argument is false here and
        // true in the undo action.
        val updated = QuickLocationChange.apply(current, pickedId, picked.path) ?: return
        viewModel.saveQuickLocation(updated, current, current, false)
    }

    private fun onQuickLocationResult(r: ItemListViewModel.QuickLocationResult) {
        // Failures toast with the location that did not save; successful undo results show nothing
        // more.
        if (!r.ok) {
            Toast.makeText(this, getString(R.string.query_card_location_save_failed,
                PendingLocation.display(r.updated.location)), Toast.LENGTH_SHORT).show()
            return
        }
        if (r.isUndo) return
        // canUndo on the previous item picks both the message (changed or filled) and whether the
        // snackbar offers undo.
        val undo = QuickLocationChange.canUndo(r.previous)
        val message = getString(
            if (undo) R.string.query_card_location_changed else R.string.query_card_location_filled,
            PendingLocation.display(r.updated.location),
        )
        val bar = Snackbar.make(binding.root, message, UNDO_SHOW_MS)
        if (undo) {
            bar.setAction(R.string.record_undo_action) {
                // The freshest state comes first: an in-flight quick change, then the list's item,
                // then the snapshot in the result.
                val current = viewModel.quickLocationInFlight(r.updated.id) ?: viewModel.itemById(r.updated.id) ?: r.updated
                // If the item has changed since this result, undo is refused instead of
                // overwriting the newer location.
                if (QuickLocationChange.isUndoStale(current, r.updated, r.previous)) {
                    Toast.makeText(this, R.string.item_list_undo_location_stale, Toast.LENGTH_LONG).show()
                    return@setAction
                }
                viewModel.saveQuickLocation(QuickLocationChange.revert(current, r.previous), current, current, true)
            }
        }
        bar.show()
    }

    // ── rows and adapter ──

    sealed class Row {
        /**
         * Data classes give the structural equality that ItemListAdapter.submit relies on to skip
         * unchanged lists.
         */
        data class Chart(val slices: List<CategoryPieChart.Slice>, val foldedCategories: Int) : Row()
        data class Header(val name: String, val count: Int, val color: Int) : Row()
        data class Card(val item: Item) : Row()
    }

    /** 清单适配器：饼图头、分类分区标题、物品卡片。 */
    internal inner class ItemListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * rows is replaced as a whole by submit. flashId marks at most one card to draw with the
         * highlight stroke.
         */
        private var rows: List<Row> = emptyList()
        private var flashId: String? = null

        fun submit(next: List<Row>) {
            // Any difference rebinds every row, since no diff is computed; equal lists cost
            // nothing.
            if (next == rows) return
            rows = next
            notifyDataSetChanged()
        }

        /**
         * Returns -1 when no card row holds the id, and each caller checks for that.
         */
        fun indexOfItem(itemId: String): Int = rows.indexOfFirst { it is Row.Card && it.item.id == itemId }

        fun itemAt(position: Int): Item? = (rows.getOrNull(position) as? Row.Card)?.item

        fun flash(itemId: String) {
            flashId = itemId
            // The position is looked up again after the delay, because a render in between may
            // have moved the row.
            indexOfItem(itemId).takeIf { it >= 0 }?.let(::notifyItemChanged)
            binding.root.postDelayed({
                // A newer flash on another item owns flashId, so this older timer leaves it alone.
                if (flashId != itemId) return@postDelayed
                flashId = null
                indexOfItem(itemId).takeIf { it >= 0 }?.let(::notifyItemChanged)
            }, FLASH_MS)
        }

        override fun getItemCount() = rows.size

        /**
         * The view type numbers here must match the cases in onCreateViewHolder: 0 chart, 1
         * header, 2 card.
         */
        override fun getItemViewType(position: Int) = when (rows[position]) {
            is Row.Chart -> 0
            is Row.Header -> 1
            is Row.Card -> 2
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                0 -> ChartHolder(ItemListChartHeaderBinding.inflate(inflater, parent, false))
                1 -> HeaderHolder(ItemListSectionHeaderBinding.inflate(inflater, parent, false))
                else -> CardHolder(ItemListCardBinding.inflate(inflater, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = rows[position]) {
                is Row.Chart -> (holder as ChartHolder).bind(row)
                is Row.Header -> (holder as HeaderHolder).bind(row)
                is Row.Card -> (holder as CardHolder).bind(row.item, row.item.id == flashId)
            }
        }

        private inner class ChartHolder(private val v: ItemListChartHeaderBinding) : RecyclerView.ViewHolder(v.root) {
            fun bind(row: Row.Chart) {
                v.categoryPieChart.setSlices(row.slices)
                // A slice tap jumps to its category's section.
                v.categoryPieChart.setOnSliceClickListener { slice ->
                    if (slice.isOthers) return@setOnSliceClickListener
                    // A header is matched by name, so the slice scrolls its section to the top.
                    // The Others slice has no single section and does nothing.
                    val at = rows.indexOfFirst { it is Row.Header && it.name == slice.name }
                    if (at >= 0) listLayout.scrollToPositionWithOffset(at, 0)
                }
                v.chartGroupToggle.setText(if (byFamily) R.string.category_group_by_leaf else R.string.category_group_by_family)
                v.chartGroupToggle.contentDescription = getString(R.string.category_group_toggle_desc)
                // Toggling flips between leaf and family grouping and rebuilds every row; the
                // choice is kept in saved state.
                v.chartGroupToggle.setOnClickListener {
                    byFamily = !byFamily
                    renderList()
                }
                // The legend is cleared on each bind so a rebound holder never keeps old entries.
                v.chartLegend.removeAllViews()
                row.slices.forEach { slice ->
                    v.chartLegend.addView(TextView(this@ItemListActivity).apply {
                        text = if (slice.isOthers) {
                            "● " + getString(R.string.chart_others_row_format, row.foldedCategories)
                        } else {
                            "● " + getString(R.string.chart_legend_format, slice.name, slice.count)
                        }
                        setTextColor(slice.color)
                    })
                }
            }
        }

        private inner class HeaderHolder(private val v: ItemListSectionHeaderBinding) : RecyclerView.ViewHolder(v.root) {
            fun bind(row: Row.Header) {
                v.categoryName.text = row.name
                v.categoryCount.text = getString(R.string.category_count_format, row.count)
                // mutate keeps the tint from spreading to other dots that share the drawable; with
                // no background, a plain color is set instead.
                v.categoryDot.background?.mutate()?.setTint(row.color) ?: v.categoryDot.setBackgroundColor(row.color)
            }
        }

        /**
         * The down point is recorded and false is returned, so the click listener and the swipe
         * helper still receive the touch.
         */
        @SuppressLint("ClickableViewAccessibility")
        inner class CardHolder(val v: ItemListCardBinding) : RecyclerView.ViewHolder(v.root) {
            private var downX = 0f
            private var downY = 0f

            init {
                // The last touch point decides whether a tap hit the location row.
                v.cardForeground.setOnTouchListener { _, e ->
                    if (e.actionMasked == MotionEvent.ACTION_DOWN) {
                        downX = e.x
                        downY = e.y
                    }
                    false
                }
            }

            fun bind(item: Item, flashing: Boolean) {
                val ctx = itemView.context
                // A recycled holder's foreground may still be offset from an earlier swipe.
                v.cardForeground.translationX = 0f
                v.itemName.text = item.name
                v.itemCategoryTag.text = item.category
                v.itemCategoryTag.visibility = if (item.category.isBlank()) View.GONE else View.VISIBLE
                val group = item.groupId?.let { groupNames[it] }
                v.itemGroupTag.text = group.orEmpty()
                v.itemGroupTag.visibility = if (group.isNullOrBlank()) View.GONE else View.VISIBLE
                val location = PendingLocation.display(item.location)
                v.itemLocation.text = location
                v.itemLocation.contentDescription = getString(R.string.item_list_location_desc, location)
                val spec = listOfNotNull(
                    item.brand?.takeIf { it.isNotBlank() }?.let { getString(R.string.item_spec_brand_format, it) },
                    item.model?.takeIf { it.isNotBlank() }?.let { getString(R.string.item_spec_model_format, it) },
                    item.serialNumber?.takeIf { it.isNotBlank() }?.let { getString(R.string.item_spec_sn_format, it) },
                ).joinToString("  ")
                v.itemSpec.text = spec
                v.itemSpec.visibility = if (spec.isEmpty()) View.GONE else View.VISIBLE
                v.itemRemark.text = item.remark?.let { getString(R.string.item_remark_format, it) }
                v.itemRemark.visibility = if (item.remark.isNullOrBlank()) View.GONE else View.VISIBLE
                val status = STATUS_LABELS[item.status]?.let { label ->
                    if (item.status == STATUS_BORROWED && !item.borrowedTo.isNullOrBlank()) "$label · ${item.borrowedTo}" else label
                }
                // A quantity of 1 or null shows nothing. For example, quantity 3 with unit "box"
                // shows "×3box".
                val quantity = item.quantity?.takeIf { it != 1 }?.let { "×$it${item.unit.orEmpty()}" }
                v.itemStatus.text = listOfNotNull(status, quantity).joinToString("  ")
                v.itemStatus.visibility = if (status == null && quantity == null) View.GONE else View.VISIBLE
                // A blank update time falls back to the create time. A text like
                // yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm.
                v.itemTime.text = item.updateTime.ifBlank { item.createTime }.replace('T', ' ').take(16)
                // A null URL from ServerConfig hides the image view entirely.
                val url = ServerConfig.resolveImageUrl(item.imageUrl)
                if (url != null) {
                    v.itemImage.visibility = View.VISIBLE
                    v.itemImage.load(url) { placeholder(R.drawable.placeholder_image) }
                } else {
                    v.itemImage.visibility = View.GONE
                }
                v.cardForeground.strokeColor = ContextCompat.getColor(ctx, R.color.primary)
                // Stroke width is 2dp while flashing, for example 6px at density 3, and 0
                // otherwise.
                v.cardForeground.strokeWidth = if (flashing) (2 * ctx.resources.displayMetrics.density).toInt() else 0
                v.btnDelete.setOnClickListener { delete(item) }
                v.cardForeground.setOnClickListener {
                    val row = v.itemLocation.parent as View
                    // 48dp converted to pixels is passed to LocationTapZone.hits together with the
                    // row's bounds and the recorded down point.
                    val minPx = (48 * ctx.resources.displayMetrics.density).toInt()
                    // The location row's bounds in the card, from its offsets up to the card.
                    var top = 0
                    var left = 0
                    var p: View? = row
                    // View offsets are relative to each parent, so summing them up to the card
                    // gives the row's place in the card. For example, a row at top 40 inside a
                    // container at top 100 lands at 140.
                    while (p != null && p !== v.cardForeground) {
                        top += p.top
                        left += p.left
                        p = p.parent as? View
                    }
                    if (LocationTapZone.hits(downX, downY, left, top, left + row.width, top + row.height, minPx)) {
                        // The edit path takes the raw item, because openEditSheet applies
                        // withInFlight itself.
                        openQuickLocation(viewModel.withInFlight(item))
                    } else {
                        openEditSheet(item)
                    }
                }
            }
        }
    }

    /** 左滑删除：只滑动前景卡片，露出下面的删除区。 */
    private inner class SwipeToDelete(private val target: ItemListAdapter) :
        ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

        /**
         * Only card rows can be swiped; the chart and section headers return 0.
         */
        override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
            if (viewHolder is ItemListAdapter.CardHolder) super.getSwipeDirs(recyclerView, viewHolder) else 0

        /**
         * Dragging is disabled, so this callback only handles swipes.
         */
        override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) = false

        /**
         * A position that is not a card, including NO_POSITION, which getOrNull maps to null,
         * triggers a full refresh so the swiped view is drawn back in place.
         */
        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            val item = target.itemAt(viewHolder.bindingAdapterPosition)
            if (item != null) delete(item) else target.notifyDataSetChanged()
        }

        /**
         * Only the foreground card is moved, so the delete area under it shows through; holders
         * without a card draw nothing extra.
         */
        override fun onChildDraw(
            c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
            dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean,
        ) {
            val card = (viewHolder as? ItemListAdapter.CardHolder)?.v?.cardForeground ?: return
            getDefaultUIUtil().onDraw(c, recyclerView, card, dX, dY, actionState, isCurrentlyActive)
        }

        /**
         * The foreground's swipe offset is reset through the same helper that drew it.
         */
        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            val card = (viewHolder as? ItemListAdapter.CardHolder)?.v?.cardForeground ?: return
            getDefaultUIUtil().clearView(card)
        }
    }
}
