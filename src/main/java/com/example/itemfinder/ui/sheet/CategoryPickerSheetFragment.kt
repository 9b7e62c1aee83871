/*
 * Shows a bottom-sheet picker over a group's category tree and returns the chosen category's id
 * and name as a fragment result, sent through the parent FragmentManager under the caller's
 * request key. onViewCreated first draws from the repository cache, then collects
 * repository.observe and starts a refresh. Each data change replaces the CategoryTree and calls
 * render, which rebuilds the frequent row and the family sections from scratch. Rename, merge and
 * delete go through runMutation and rely on observe to redraw. Merge opens a nested copy of this
 * sheet on childFragmentManager, and mergeSourceId carries the source from that moment until the
 * nested result arrives, surviving recreation via saved state.
 */
package com.example.itemfinder.ui.sheet

import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.example.itemfinder.ItemFinderApplication
import com.example.itemfinder.R
import com.example.itemfinder.data.repository.ItemCategoryRepository
import com.example.itemfinder.network.CategoryNode
import com.example.itemfinder.service.CategoryIcons
import com.example.itemfinder.service.CategoryTree
import com.example.itemfinder.ui.category.CategoryDialogs
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.launch

/**
 * 分类选择面板（底部抽屉）。
 *
 * 两段式结构：
 *   1. "常用"一行 —— 按使用频率取前几项，单击就是选定。
 *   2. 下方是分类树 —— 每个大类一个标题、下面一排它的子分类 chip；大类标题本身
 *      也可整个点选。
 *
 * 面板内也可新建分类。长按非系统分类可重命名、合并或删除；这些管理动作可用
 * [ARG_ALLOW_MANAGE] 整体关闭。
 *
 * 数据来自 [ItemCategoryRepository]：先用本地缓存渲染，再刷新。
 * 选定的结果经 parentFragmentManager 回传（标题取调用方传入的 [ARG_TITLE]）：
 *   - Bundle{[RESULT_ID]: String, [RESULT_NAME]: String}
 *
 * 用法：
 * ```
 *   CategoryPickerSheetFragment.show(supportFragmentManager, REQ, groupId, selectedId = currentId)
 *   val picked = CategoryPickerSheetFragment.parseResult(bundle)
 * ```
 */
class CategoryPickerSheetFragment : BottomSheetDialogFragment() {

    companion object {
        /** 当前已选类目 id（高亮显示） */
        private const val ARG_SELECTED_ID = "selected_id"
        // 需排除的整棵子树根
        private const val ARG_EXCLUDE_ID = "exclude_id"
        /**
         * deliver reads this key; if it is absent, deliver returns without sending a result and
         * without dismissing.
         */
        private const val ARG_REQUEST_KEY = "request_key"
        /** 面板标题；为空则保留布局里的标题 */
        private const val ARG_TITLE = "title"
        /** 分组 id，作为仓库读写的作用域 */
        private const val ARG_GROUP_ID = "group_id"
        /** 是否允许新建与长按管理（重命名/合并/删除） */
        private const val ARG_ALLOW_MANAGE = "allow_manage"

        /** 结果 bundle 的两个键 */
        private const val RESULT_ID = "category_id"
        private const val RESULT_NAME = "category_name"

        /**
         * The nested merge picker is shown on childFragmentManager, so its result reaches the
         * listener registered on this fragment's childFragmentManager, not the outer caller.
         */
        private const val REQUEST_MERGE_TARGET = "category_picker_merge_target"
        private const val STATE_MERGE_SOURCE = "merge_source_id"
        /**
         * Upper bound on chips in the frequent row, applied after excluded ids are removed.
         */
        private const val FREQUENT_LIMIT = 8
        /**
         * Used both to show the sheet and to detect one already attached; the nested picker uses
         * the same tag but in a different FragmentManager, so the two do not collide.
         */
        const val TAG = "CategoryPicker"

        /**
         * 挂分类面板；已有同 tag 的面板时不重复挂。
         *
         * @param fm 挂面板用的 FragmentManager；结果也经它回传
         * @param requestKey 回传结果的 request key（父侧据此注册 listener）
         * @param groupId 分组 id，作为仓库读写的作用域
         * @param title 面板标题；null 或空白则不改
         * @param selectedId 当前已选类目 id，高亮显示
         * @param excludeId 把该整棵子树从可选结果里剔除
         * @param allowManage 是否允许新建与长按管理
         */
        fun show(
            fm: FragmentManager,
            requestKey: String,
            groupId: String?,
            title: String? = null,
            selectedId: String? = null,
            excludeId: String? = null,
            allowManage: Boolean = true,
        ) {
            // A second call while a sheet with this tag is attached to the same manager is
            // ignored, so a double tap opens only one sheet.
            if (fm.findFragmentByTag(TAG) != null) return
            CategoryPickerSheetFragment().apply {
                arguments = bundleOf(
                    ARG_REQUEST_KEY to requestKey,
                    ARG_GROUP_ID to groupId,
                    ARG_TITLE to title,
                    ARG_SELECTED_ID to selectedId,
                    ARG_EXCLUDE_ID to excludeId,
                    ARG_ALLOW_MANAGE to allowManage,
                )
            }.show(fm, TAG)
        }

        /** 解析面板回传的 Bundle */
        fun parseResult(bundle: Bundle): Picked = Picked(
            id = bundle.getString(RESULT_ID) ?: "",
            name = bundle.getString(RESULT_NAME) ?: "",
        )
    }

    /** 面板回传的选定类目 */
    data class Picked(val id: String, val name: String)

    private val groupId: String? get() = arguments?.getString(ARG_GROUP_ID)
    private val selectedId: String? get() = arguments?.getString(ARG_SELECTED_ID)
    /**
     * Falls back to true when the argument is missing or arguments is null, so management is on
     * unless a caller turns it off.
     */
    private val allowManage: Boolean get() = arguments?.getBoolean(ARG_ALLOW_MANAGE, true) ?: true

    /**
     * Recomputed from the current tree on every access, so the excluded subtree follows tree
     * updates; render reads it once per pass and hands the set down.
     */
    private val excluded: Set<String>
        get() = arguments?.getString(ARG_EXCLUDE_ID)?.let { tree.subtreeIds(it) } ?: emptySet()

    /**
     * Assigned in onViewCreated, and every use in this class happens after that.
     */
    private lateinit var repository: ItemCategoryRepository
    /**
     * Starts empty so render and excluded have a tree before any data arrives; it is always
     * replaced, never mutated.
     */
    private var tree: CategoryTree = CategoryTree(emptyList())
    /** 长按合并的源类目 id；存入 saved state，等合并目标选定后使用 */
    private var mergeSourceId: String? = null

    private lateinit var frequentSection: LinearLayout
    private lateinit var frequentChips: ChipGroup
    private lateinit var familiesContainer: LinearLayout
    private lateinit var progress: ProgressBar
    private lateinit var emptyText: TextView

    /** 已有数据（缓存非空或刷新完成）；之前不显示空态 */
    private var loaded = false
    /** 刷新失败且没有任何类目 */
    private var loadFailed = false

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        // 始终展开到最高，避免在半展开处截断树
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // With skipCollapsed, dragging the sheet down hides it instead of stopping at the peek
        // height.
        dialog.behavior.skipCollapsed = true
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.sheet_category_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val args = requireArguments()
        // The repository is the single instance held by the application object, so this sheet
        // shares its cache and observe stream with other screens.
        repository = (requireActivity().application as ItemFinderApplication).categoryRepository

        // 恢复重建前待合并的源类目
        mergeSourceId = savedInstanceState?.getString(STATE_MERGE_SOURCE)

        // 标题：调用方传了非空标题才覆盖布局里的标题
        (args.getString(ARG_TITLE)?.takeIf { it.isNotBlank() })?.let {
            view.findViewById<TextView>(R.id.category_picker_title).text = it
        }

        frequentSection = view.findViewById(R.id.category_frequent_section)
        frequentChips = view.findViewById(R.id.category_frequent_chips)
        familiesContainer = view.findViewById(R.id.category_families)
        progress = view.findViewById(R.id.category_progress)
        emptyText = view.findViewById(R.id.category_empty)

        val btnNew = view.findViewById<MaterialButton>(R.id.category_btn_new)
        if (allowManage) {
            btnNew.setOnClickListener { createNew() }
        } else {
            // 不允许管理时藏起新建按钮和提示
            btnNew.isGone = true
            view.findViewById<View>(R.id.category_picker_hint).isGone = true
        }

        // 合并目标选择器的结果：选中目标后二次确认再合并
        childFragmentManager.setFragmentResultListener(REQUEST_MERGE_TARGET, viewLifecycleOwner) { _, bundle ->
            val target = parseResult(bundle)
            // The source id is read and then cleared before confirming, so a later result cannot
            // reuse it. Nothing happens if the source no longer exists in the tree or the target
            // id is empty, which is what parseResult yields for a missing key.
            val sourceId = mergeSourceId
            val source = sourceId?.let { tree.node(it) }
            mergeSourceId = null
            if (source != null && target.id.isNotEmpty()) confirmMerge(source, target)
        }

        // 先用缓存渲染
        tree = CategoryTree(repository.cached(groupId))
        // loaded is true only when the cache has nodes, so an empty cache neither shows the empty
        // state nor hides the progress bar yet.
        loaded = !tree.isEmpty
        render()

        // 持续订阅：仓库数据变化时重建树并重绘
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection lasts for the view's lifetime. Each emission swaps the tree and redraws
            // but leaves loaded and loadFailed untouched.
            repository.observe(groupId).collect { nodes ->
                tree = CategoryTree(nodes)
                render()
            }
        }

        // 后台刷新；还没有数据时显示进度
        viewLifecycleOwner.lifecycleScope.launch {
            // The progress bar shows only when nothing has been drawn yet, so a sheet that
            // rendered from cache refreshes silently.
            if (!loaded) progress.isVisible = true
            val ok = repository.refresh(groupId)
            // loaded becomes true whether or not the refresh worked. loadFailed is set only when
            // the refresh failed and the tree is still empty. Example: a cache with 5 nodes plus a
            // failed refresh gives loadFailed false and keeps the tree; an empty cache plus a
            // failed refresh gives loadFailed true.
            loaded = true
            loadFailed = !ok && tree.isEmpty
            progress.isVisible = false
            render()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored even when null, so a restored sheet with no pending merge reads back null.
        outState.putString(STATE_MERGE_SOURCE, mergeSourceId)
    }

    /** 按当前树重绘常用区、分类树和空态 */
    private fun render() {
        // render is called from onViewCreated and two coroutines; it does nothing once the
        // fragment is detached or its view is gone.
        if (!isAdded || view == null) return
        val exclude = excluded
        renderFrequent(exclude)
        renderFamilies(exclude)

        // Cases: empty, loaded and failed shows the load-failed text; empty and loaded without
        // failure shows nothing; any other combination also hides the text.
        if (tree.isEmpty && loaded) {
            // 只有加载失败时才显示提示
            if (loadFailed) {
                emptyText.text = getString(R.string.category_picker_load_failed)
                emptyText.isVisible = true
            } else {
                emptyText.isVisible = false
            }
        } else {
            emptyText.isVisible = false
        }
    }

    /** 常用一行：取频率前 N（多取几个、剔除被排除项，再截到上限），有项才显示其区块 */
    private fun renderFrequent(exclude: Set<String>) {
        frequentChips.removeAllViews()
        // Fetches extra entries so exclusions do not shrink the row. Example: with the limit at 8
        // and 3 excluded ids, 11 are fetched, up to 3 are dropped, and up to 8 remain.
        val items = tree
            .frequent(limit = FREQUENT_LIMIT + exclude.size)
            .filterNot { it.id in exclude }
            .take(FREQUENT_LIMIT)
        if (items.isEmpty()) {
            frequentSection.isGone = true
            return
        }
        frequentSection.isVisible = true
        for (node in items) frequentChips.addView(chipFor(node))
    }

    /** 按大类分段：每个大类一个可点标题，下面其子分类排成一排 chip（叶子大类自成一段） */
    private fun renderFamilies(exclude: Set<String>) {
        familiesContainer.removeAllViews()
        // Multiplies dp sizes into pixels; at a density of 2.75, 8 dp becomes 22 px.
        val d = resources.displayMetrics.density
        // Skipping an excluded root also skips its whole section. Children are filtered separately
        // because the excluded subtree may start below a root.
        for (root in tree.roots().filterNot { it.id in exclude }) {
            familiesContainer.addView(headerFor(root, d))
            val kids = tree.children(root.id).filterNot { it.id in exclude }
            // A root with no visible children gets only its header and no chip group.
            if (kids.isEmpty()) continue
            val group = com.google.android.material.chip.ChipGroup(requireContext()).apply {
                chipSpacingHorizontal = (8 * d).toInt()
                chipSpacingVertical = 0
            }
            for (child in kids) group.addView(chipFor(child))
            familiesContainer.addView(group)
        }
    }

    /** 大类标题：轻量可点文字（整段都能选该大类），已选时主色突出，与 chip 区分层级 */
    private fun headerFor(node: CategoryNode, d: Float): android.widget.TextView {
        val ctx = requireContext()
        val selected = node.id == selectedId
        return android.widget.TextView(ctx).apply {
            // listOfNotNull drops a null emoji, so the text is the bare name; otherwise it is the
            // emoji and the name joined by a space.
            text = listOfNotNull(CategoryIcons.emojiOf(tree.iconKeyFor(node.id)), node.name).joinToString(" ")
            setTextAppearance(R.style.TextAppearance_WaterDrop_LabelLarge)
            setTextColor(ContextCompat.getColor(ctx, if (selected) R.color.primary else R.color.neutral_700))
            setPadding((8 * d).toInt(), (8 * d).toInt(), (8 * d).toInt(), (8 * d).toInt())
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = (6 * d).toInt() }
            // 点按水波
            val out = android.util.TypedValue()
            // Resolving the theme's selectableItemBackground gives the header the standard touch
            // ripple.
            ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, out, true)
            setBackgroundResource(out.resourceId)
            // Tapping a header picks the root category itself, not one of its children.
            setOnClickListener { deliver(Picked(node.id, node.name)) }
            bindManage(this, node)
        }
    }

    /** 单个可点 chip（常用区与分类树共用样式/交互）；已选高亮 */
    private fun chipFor(node: CategoryNode): Chip {
        val ctx = requireContext()
        val selected = node.id == selectedId
        return Chip(ctx).apply {
            text = node.name
            // Not checkable, so tapping never toggles chip state; the selection shows only through
            // the colours chosen from selectedId.
            isCheckable = false
            chipBackgroundColor = ColorStateList.valueOf(
                ContextCompat.getColor(ctx, if (selected) R.color.primary_light else R.color.neutral_100),
            )
            setTextColor(ContextCompat.getColor(ctx, if (selected) R.color.primary else R.color.neutral_800))
            setOnClickListener { deliver(Picked(node.id, node.name)) }
            bindManage(this, node)
        }
    }

    /** 给树内节点挂长按管理。系统分类不可管理，跳过 */
    private fun bindManage(view: View, node: CategoryNode) {
        // Returns before any listener is set, so system categories and sheets opened without
        // management ignore long presses.
        if (!allowManage || node.system) return
        view.setOnLongClickListener { showActions(node); true }
    }

    /** 长按动作：重命名 / 合并 / 删除（系统类不可改删，不会进到这里） */
    private fun showActions(node: CategoryNode) {
        // Positions in this array decide the action: index 0 renames, index 1 merges, and any
        // other index deletes.
        val items = arrayOf(
            "",
            "",
            "",
        )
        AlertDialog.Builder(requireContext())
            .setTitle(node.name)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> CategoryDialogs.promptName(
                        requireContext(),
                        title = "",
                        initial = node.name,
                    ) { name, _ ->
                        if (name != node.name) runMutation { repository.rename(node.id, name, groupId) }
                    }
                    1 -> {
                        // Set before opening the nested picker so the result listener can find the
                        // source; onSaveInstanceState keeps it if the sheet is recreated
                        // meanwhile.
                        mergeSourceId = node.id
                        // 合并目标选择器：不允许管理，源及其子孙经 excludeId 剔除
                        CategoryPickerSheetFragment.show(
                            childFragmentManager,
                            REQUEST_MERGE_TARGET,
                            groupId,
                            title = "" + node.name + "",
                            excludeId = node.id,
                            allowManage = false,
                        )
                    }
                    else -> confirmDelete(node)
                }
            }
            .show()
    }

    /** 合并二次确认：明示走向（源的物品改挂到目标，之后"源"不再单独存在） */
    private fun confirmMerge(source: CategoryNode, target: Picked) {
        AlertDialog.Builder(requireContext())
            .setTitle("" + target.name + "")
            .setMessage(
                "" + source.name + "」里的物品会改挂到「" + target.name +
                    "」，合并后「" + source.name + "」不再保留。",
            )
            .setPositiveButton("") { _, _ ->
                runMutation { repository.merge(source.id, target.id, groupId) }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** 删除二次确认：说明物品移到上一级分类；没有上一级时说明归入「其他」、下级分类变成大类 */
    private fun confirmDelete(node: CategoryNode) {
        // A node whose parent id is null or missing from the tree gets the general message instead
        // of one naming the parent.
        val parent = node.parentId?.let { tree.node(it) }
        val message = if (parent != null) {
            "" + node.name + "」里的物品会移到上一级分类「" + parent.name + "」，物品不会被删除。"
        } else {
            "物品会移到上一级分类，没有上一级则归入「其他」；它的下级分类会变成大类。物品不会被删除。"
        }
        AlertDialog.Builder(requireContext())
            .setTitle("" + node.name + "")
            .setMessage(message)
            .setPositiveButton("") { _, _ ->
                runMutation { repository.delete(node.id, groupId) }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** 执行树改动（重命名/合并/删除）；失败 toast，成功靠 observe 自动刷新 */
    private fun runMutation(op: suspend () -> Result<*>) {
        // viewLifecycleOwner throws when there is no view, so the guard must run before launching.
        if (!isAdded || view == null) return
        viewLifecycleOwner.lifecycleScope.launch {
            op().exceptionOrNull()?.let { e ->
                if (isAdded) Toast.makeText(requireContext(), e.message ?: "", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * 面板内新建分类：弹窗里填名，并可选大类作为父级（建完即选中返回）。
     */
    private fun createNew() {
        // Only roots are offered as parents, so a new category is either a root or a direct child
        // of a root.
        val parents = tree.roots()
        CategoryDialogs.promptName(
            requireContext(),
            title = getString(R.string.category_picker_new).trimEnd(*charArrayOf()),
            parents = parents,
        ) { name, parentId ->
            if (!isAdded || view == null) return@promptName
            viewLifecycleOwner.lifecycleScope.launch {
                repository.create(name, parentId, groupId)
                    .onSuccess { deliver(Picked(it.id, it.name)) }
                    .onFailure { e ->
                        if (isAdded) Toast.makeText(requireContext(), e.message ?: "", Toast.LENGTH_LONG).show()
                    }
            }
        }
    }

    /** 回传结果并收起面板（也用于创建成功后"选中即返回"） */
    private fun deliver(picked: Picked) {
        // Without a request key there is nowhere to send the result, so the sheet stays open.
        val key = arguments?.getString(ARG_REQUEST_KEY) ?: return
        // parentFragmentManager throws once the fragment is detached, hence the isAdded check.
        if (!isAdded) return
        parentFragmentManager.setFragmentResult(
            key,
            bundleOf(RESULT_ID to picked.id, RESULT_NAME to picked.name),
        )
        // The result is set before dismissing, so the listener receives it even though the sheet
        // is closing.
        dismiss()
    }
}
