/*
 * Shows the location hierarchy for a group id, which may be null, as an expandable tree and sends
 * every edit through LocationManageViewModel. onCreate restores the saved state, wires the views
 * and subscribes to the view model's tree, loading, failure and message streams. It also registers
 * the picker result listeners and only then calls start(groupId). Every stream emission ends in
 * render(), which flattens the current LocationTree through the set of expanded ids and submits
 * the rows to the adapter. Move and merge take two steps: showActions stores actionNodeId and
 * opens the shared picker sheet, and the matching fragment-result listener reads that id back, so
 * the id must survive activity recreation.
 */
package com.example.itemfinder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.itemfinder.auth.AuthEventBus
import com.example.itemfinder.network.LocationNode
import com.example.itemfinder.service.LocationTree
import com.example.itemfinder.ui.location.LocationDialogs
import com.example.itemfinder.ui.location.LocationTreeAdapter
import com.example.itemfinder.ui.sheet.LocationPickerSheetFragment
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.theme.ThemeManager
import com.example.itemfinder.ui.viewmodel.LocationManageViewModel
import kotlinx.coroutines.launch

class LocationManageActivity : BaseActivity() {

    companion object {
        private const val EXTRA_GROUP_ID = "extra_group_id"
        private const val STATE_EXPANDED = "expanded"
        private const val STATE_ACTION_NODE_ID = "action_node_id"
        /**
         * These request keys keep move and merge results apart even though both use the same
         * picker sheet.
         */
        private const val REQUEST_MOVE = "location_manage_move"
        private const val REQUEST_MERGE = "location_manage_merge"
        /** 首次进入自动展开的节点数上限：位置不多全展开省得一层层点；太多就默认收起 */
        private const val EXPAND_ALL_THRESHOLD = 30

        /**
         * A blank group id passed here is later turned into null by onCreate.
         */
        fun intent(context: Context, groupId: String?): Intent =
            Intent(context, LocationManageActivity::class.java).putExtra(EXTRA_GROUP_ID, groupId)
    }

    private lateinit var themeManager: ThemeManager
    private var groupId: String? = null
    private lateinit var viewModel: LocationManageViewModel
    private lateinit var adapter: LocationTreeAdapter
    private lateinit var recycler: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var emptyText: TextView

    /**
     * Starts empty so that render and the result listeners can read it before the first emission.
     * It is replaced as a whole on every tree emission from the view model.
     */
    private var tree: LocationTree = LocationTree(emptyList())
    /** null = 还没决定（需要用 tree 现算一次默认展开）；实际在第一次 render 初始化 */
    private var expanded: MutableSet<String>? = null
    /** 移动/合并 picker 结果回来时定位目标节点 */
    private var actionNodeId: String? = null

    /**
     * Only an OK result triggers a refresh. Any other result code leaves the shown tree as it is.
     */
    private val suggestLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                viewModel.refresh()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that the layout inflates with it. onResume
        // recreates the activity if the theme has changed since then.
        themeManager = ThemeManager(this)
        themeManager.applyCurrentTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_manage)

        // takeIf turns a blank extra into null, so an empty or missing extra both mean no group.
        // In that case the plain page title is used.
        groupId = intent.getStringExtra(EXTRA_GROUP_ID)?.takeIf { it.isNotBlank() }

        // The set is restored only when one was saved. Otherwise expanded stays null and the first
        // render computes the default expansion.
        savedInstanceState?.getStringArrayList(STATE_EXPANDED)?.let { expanded = it.toMutableSet() }
        // The picker sheet can deliver its result after recreation. Without restoring this id, the
        // listener would find nothing pending and drop the result.
        actionNodeId = savedInstanceState?.getString(STATE_ACTION_NODE_ID)

        viewModel = ViewModelProvider(this)[LocationManageViewModel::class.java]

        initViews()
        observeViewModel()
        observePickerResults()
        observeAuthEvents()

        viewModel.start(groupId)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null set is not written, so after a restore the default expansion is still computed
        // from the tree.
        expanded?.let { outState.putStringArrayList(STATE_EXPANDED, ArrayList(it)) }
        outState.putString(STATE_ACTION_NODE_ID, actionNodeId)
    }

    override fun onResume() {
        super.onResume()
        if (themeManager.isThemeChanged()) recreate()
    }

    private fun initViews() {
        findViewById<View>(R.id.btn_back).setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        findViewById<TextView>(R.id.page_title).setText(
            if (groupId == null) R.string.location_manage_title else R.string.location_manage_title_group,
        )
        recycler = findViewById(R.id.recycler_locations)
        progress = findViewById(R.id.locations_progress)
        emptyText = findViewById(R.id.locations_empty)

        adapter = LocationTreeAdapter(
            onClick = { showItemsUnder(it) },
            onToggle = { toggle(it) },
            showZeroCount = true,
            onLongClick = { showActions(it) },
        )
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        findViewById<View>(R.id.btn_suggest).setOnClickListener {
            suggestLauncher.launch(LocationSuggestActivity.intent(this, groupId))
        }
        findViewById<View>(R.id.fab_new_location).setOnClickListener {
            LocationDialogs.promptName(this, getString(R.string.location_manage_new)) { name ->
                viewModel.create(name, parentId = null)
            }
        }
    }

    private fun observeViewModel() {
        // Only tree emissions replace the snapshot. Loading and failure emissions just re-render,
        // because render reads their current values directly.
        viewModel.tree.asLiveData().observe(this) {
            tree = it
            render()
        }
        viewModel.loading.asLiveData().observe(this) { render() }
        viewModel.loadFailed.asLiveData().observe(this) { render() }
        viewModel.message.observe(this) { event ->
            event.contentIfNotHandled?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
        }
    }

    private fun observePickerResults() {
        // 移动和合并共用同一个 picker，按 request key 分开接收结果
        supportFragmentManager.setFragmentResultListener(REQUEST_MOVE, this) { _, bundle ->
            val movingId = actionNodeId ?: return@setFragmentResultListener
            val moving = tree.node(movingId) ?: return@setFragmentResultListener
            // The id is cleared before acting, so a second delivery for this key finds nothing
            // pending.
            actionNodeId = null
            val result = LocationPickerSheetFragment.parseResult(bundle)
            // toRoot is checked first, so choosing the outermost level wins. Picking the node's
            // current parent, or getting neither a root choice nor an id, calls nothing.
            when {
                // 选在最外层：直接移到根下
                result.toRoot -> viewModel.move(moving, null, "最外层")
                result.id != null && result.id != moving.parentId ->
                    viewModel.move(moving, result.id, result.path)
            }
        }
        supportFragmentManager.setFragmentResultListener(REQUEST_MERGE, this) { _, bundle ->
            val srcId = actionNodeId ?: return@setFragmentResultListener
            val src = tree.node(srcId) ?: return@setFragmentResultListener
            actionNodeId = null
            val picked = LocationPickerSheetFragment.parseResult(bundle)
            // Merging needs a concrete target id, and a result without one is ignored. Even with a
            // target, the merge waits for the confirmation dialog.
            picked.id?.let { confirmMerge(src, it, picked.path) }
        }
    }

    private fun observeAuthEvents() {
        // The collection runs for as long as lifecycleScope lives. A LoginRequired event at any
        // time sends the user back to login.
        lifecycleScope.launch {
            AuthEventBus.events.collect { event -> when (event) {
                is AuthEventBus.AuthEvent.LoginRequired -> returnToLogin()
            } }
        }
    }

    private fun render() {
        // Default expansion is decided once, on the first render where the tree has nodes. An
        // empty tree leaves the set null so the decision waits for real data. If tree.size is 30,
        // every id from tree.flatten() goes into the set; at 31 the set starts empty.
        if (expanded == null && !tree.isEmpty) {
            expanded = if (tree.size <= EXPAND_ALL_THRESHOLD)
                tree.flatten().map { it.node.id }.toMutableSet()
            else mutableSetOf()
        }
        val nodes = tree.flatten(expanded ?: emptySet())
        adapter.submit(nodes.map { LocationTreeAdapter.Entry(it) }, null)

        val loading = viewModel.loading.value
        // The spinner shows only when loading with nothing listed, so a refresh over an existing
        // list keeps the rows visible.
        progress.visibility = if (loading && nodes.isEmpty()) View.VISIBLE else View.GONE
        when {
            nodes.isEmpty() && !loading -> {
                // The load-failure text takes priority over the empty hint. The replace drops the
                // trailing ellipsis from the new-location label quoted in the shared empty hint.
                emptyText.text = if (viewModel.loadFailed.value)
                    getString(R.string.location_picker_load_failed)
                else
                    getString(R.string.location_picker_empty)
                        .replace("「新建位置…」", "「新建位置」")
                emptyText.visibility = View.VISIBLE
            }
            else -> emptyText.visibility = View.GONE
        }
    }

    private fun toggle(node: LocationNode) {
        // The set is created here if a toggle comes before any default was set. remove returns
        // false when the id is absent, so a single call flips the node's state.
        val set = expanded ?: mutableSetOf<String>().also { expanded = it }
        if (!set.remove(node.id)) set.add(node.id)
        render()
    }

    /**
     * 这个位置下面放了什么：只读。放在子位置里的物品后面附上相对这个位置的路径。
     */
    private fun showItemsUnder(node: LocationNode) {
        // The dialog is read-only: its item rows get no click listener and OK only closes it.
        val path = tree.pathOf(node.id)
        val items = viewModel.itemsUnder(node.id)
        AlertDialog.Builder(this)
            .setTitle(if (items.isEmpty()) path else "$path · ${items.size} 件")
            .setPositiveButton(android.R.string.ok, null)
            .apply {
                if (items.isEmpty()) {
                    setMessage("这里还没有物品")
                } else {
                    // The trailing slash keeps a sibling such as "A/B2" from matching path "A/B".
                    // For example, path "Home/Kitchen" and item location "Home/Kitchen/Drawer"
                    // give the suffix "Drawer". An item stored directly at "Home/Kitchen" fails
                    // startsWith, gets null and shows only its name.
                    val prefix = "$path/"
                    val lines = items.map { item ->
                        val sub = item.location.removePrefix(prefix)
                            .takeIf { item.location.startsWith(prefix) }
                        if (sub.isNullOrBlank()) item.name else "${item.name}　·　$sub"
                    }.toTypedArray()
                    setItems(lines, null)
                }
            }
            .show()
    }

    // ---- 对单节点的管理动作 ----

    private fun showActions(node: LocationNode) {
        // The order of these labels must match the which indices in the when below. Reordering one
        // without the other sends taps to the wrong action.
        val items = arrayOf("改名", "在此下新建…", "移动到…", "合并到…", "删除")
        AlertDialog.Builder(this)
            .setTitle(tree.pathOf(node.id))
            .setItems(items) { _, which ->
                when (which) {
                    0 -> LocationDialogs.promptName(this, "改名", node.name) { name ->
                        if (name != node.name) viewModel.rename(node, name)
                    }
                    1 -> {
                        // A missing depth counts as 1. Depth 7 may get a new child, but depth 8 or
                        // more is refused with a toast.
                        if ((node.depth ?: 1) >= LocationTreeAdapter.MAX_DEPTH) {
                            Toast.makeText(this, "位置最多 8 层", Toast.LENGTH_SHORT).show()
                        } else {
                            LocationDialogs.promptName(this, "在「${node.name}」下新建") { name ->
                                viewModel.create(name, parentId = node.id)
                            }
                        }
                    }
                    // If a fragment tagged LocationPicker already exists, the tap does nothing.
                    // This keeps a second picker from overwriting the pending actionNodeId.
                    2 -> if (supportFragmentManager.findFragmentByTag("LocationPicker") == null) {
                        actionNodeId = node.id
                        // The node itself is excluded as a target and its parent is passed as the
                        // current location. The root option is offered only when the node has a
                        // parent.
                        LocationPickerSheetFragment.show(
                            supportFragmentManager, REQUEST_MOVE, groupId,
                            title = "把「${node.name}」移动到…",
                            selectedId = node.parentId,
                            excludeId = node.id,
                            allowCreate = false,
                            rootOption = if (node.parentId != null) "移到最外层" else null,
                        )
                    }
                    3 -> if (supportFragmentManager.findFragmentByTag("LocationPicker") == null) {
                        actionNodeId = node.id
                        LocationPickerSheetFragment.show(
                            supportFragmentManager, REQUEST_MERGE, groupId,
                            title = "把「${node.name}」合并到…",
                            excludeId = node.id,
                            allowCreate = false,
                        )
                    }
                    else -> confirmDelete(node)
                }
            }
            .show()
    }

    private fun confirmMerge(src: LocationNode, targetId: String, targetPath: String) {
        // The merge runs only on the positive button. Cancelling does nothing more, because the
        // listener has already cleared actionNodeId.
        AlertDialog.Builder(this)
            .setTitle("合并到「$targetPath」？")
            .setMessage(
                "「${src.name}」里的物品和下级位置会并入「$targetPath」，同名的下级位置会合成一个。" +
                    "合并后「${src.name}」不再保留。",
            )
            .setPositiveButton("合并") { _, _ -> viewModel.merge(src, targetId, targetPath) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun confirmDelete(node: LocationNode) {
        // The parent is looked up in the current tree. If parentId is set but that node is not
        // found, the root wording is shown.
        val parent = node.parentId?.let { tree.node(it) }
        val message = if (parent != null) {
            "「${node.name}」里的物品和下级位置会移到上一级「${tree.pathOf(parent.id)}」，物品不会被删除。"
        } else {
            // 根节点没有上一级：它的子孙要变成最外层、直接放在它里面的物品失去归属
            "「${node.name}」是最外层位置：删除后它的下级位置会变成最外层，" +
                "直接放在这里的物品会变为「待补充」（物品不会被删除）。"
        }
        AlertDialog.Builder(this)
            .setTitle("删除「${node.name}」？")
            .setMessage(message)
            .setPositiveButton("删除") { _, _ -> viewModel.delete(node) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
