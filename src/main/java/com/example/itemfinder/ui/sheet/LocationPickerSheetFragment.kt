/*
 * Lets the user choose a location from a tree in a bottom sheet, either by browsing, by searching,
 * by tapping a frequent-use chip or by creating a new node on the spot. show() packs the options
 * into arguments, and onViewCreated reads them, wires the adapter and buttons, draws the cached
 * tree, then subscribes to repository updates and starts a refresh. Every change goes through
 * render(): search text, expand toggles, new data and the end of loading all rebuild the list, the
 * chips, the label and the empty message from the shared tree, expanded, loaded and loadFailed
 * state. Every pick ends in deliver(), which posts the result bundle that parseResult decodes and
 * then dismisses the sheet.
 */
package com.example.itemfinder.ui.sheet

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.itemfinder.ItemFinderApplication
import com.example.itemfinder.R
import com.example.itemfinder.data.repository.LocationRepository
import com.example.itemfinder.network.LocationNode
import com.example.itemfinder.service.LocationTree
import com.example.itemfinder.ui.location.LocationDialogs
import com.example.itemfinder.ui.location.LocationTreeAdapter
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import kotlinx.coroutines.launch

/**
 * Place selector as a drawer with search, "frequently used" quick buttons and
 * the tree itself. Contract through [FragmentManager.setFragmentResult]: the
 * caller passes a requestKey, and when selecting a location the sheet
 * returns `location_id` + `location_path` (+ `to_root` for the extra root
 * button) and closes itself.
 */
class LocationPickerSheetFragment : BottomSheetDialogFragment() {

    /**
     * The target. The extra root button delivers id == null with toRoot set
     * (path is empty).
     */
    data class Picked(
        val id: String?,
        val path: String,
        val toRoot: Boolean,
    )

    /**
     * Set in onViewCreated from the application object; used only there and in createUnder.
     */
    private lateinit var repository: LocationRepository

    private lateinit var searchInput: EditText
    private lateinit var frequentSection: LinearLayout
    private lateinit var frequentChips: ChipGroup
    private lateinit var listLabel: TextView
    private lateinit var progress: ProgressBar
    private lateinit var emptyText: TextView
    private lateinit var treeList: RecyclerView

    private lateinit var adapter: LocationTreeAdapter

    /**
     * Replaced wholesale by the cache read and by each emission of observe(); it starts empty so
     * that render() and excluded work before any data exists.
     */
    private var tree: LocationTree = LocationTree(emptyList())
    /**
     * True once the cache had content or refresh() has returned. Until then an empty list shows no
     * message, so the sheet does not claim "empty" while it is still loading.
     */
    private var loaded = false
    /**
     * Set only when refresh() reports failure and the tree is still empty. A failed refresh over
     * cached data keeps showing the cache without an error.
     */
    private var loadFailed = false

    /** null until the first render with a non-empty tree: the initial expansion is computed then. */
    private var expanded: MutableSet<String>? = null

    private val groupId: String? get() = arguments?.getString(ARG_GROUP_ID)
    private val selectedId: String? get() = arguments?.getString(ARG_SELECTED_ID)
    /**
     * Recomputed against the current tree on every access, so it follows fresh data. It is empty
     * when no exclude id was passed.
     */
    private val excluded: Set<String>
        get() = arguments?.getString(ARG_EXCLUDE_ID)?.let { tree.subtreeIds(it) } ?: emptySet()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        dialog.behavior.apply {
            // Opens fully expanded, and skipCollapsed makes a downward drag hide the sheet instead
            // of stopping at the collapsed height.
            state = BottomSheetBehavior.STATE_EXPANDED
            skipCollapsed = true
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.sheet_location_picker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val args = requireArguments()
        repository =
            (requireActivity().application as ItemFinderApplication).locationRepository

        // Restoring before the first render() means ensureExpandedInitialized sees a non-null set
        // and keeps the user's expansion state.
        savedInstanceState?.getStringArrayList(STATE_EXPANDED)?.let { expanded = it.toMutableSet() }

        args.getString(ARG_TITLE)?.takeIf { it.isNotBlank() }?.let {
            view.findViewById<TextView>(R.id.picker_title).text = it
        }

        searchInput = view.findViewById(R.id.picker_search)
        frequentSection = view.findViewById(R.id.picker_frequent_section)
        frequentChips = view.findViewById(R.id.picker_frequent_chips)
        listLabel = view.findViewById(R.id.picker_list_label)
        progress = view.findViewById(R.id.picker_progress)
        emptyText = view.findViewById(R.id.picker_empty)
        treeList = view.findViewById(R.id.picker_tree)

        // An absent argument counts as allowed.
        val allowCreate = args.getBoolean(ARG_ALLOW_CREATE, true)
        // Row taps deliver the node's path from the current tree. onAddChild is null when creation
        // is off, which leaves the adapter without a create callback.
        adapter = LocationTreeAdapter(
            onClick = { deliver(Picked(it.id, tree.pathOf(it.id), false)) },
            onToggle = ::toggle,
            onAddChild = if (allowCreate) ::createUnder else null,
        )
        treeList.layoutManager = LinearLayoutManager(requireContext())
        treeList.adapter = adapter

        // New root via the button; hidden when creation isn't allowed.
        val newRootButton = view.findViewById<MaterialButton>(R.id.picker_btn_new_root)
        if (allowCreate) {
            newRootButton.setOnClickListener { createUnder(null) }
        } else {
            newRootButton.visibility = View.GONE
        }

        // Extra root button, shown only when a label is given.
        args.getString(ARG_ROOT_OPTION)?.takeIf { it.isNotBlank() }?.let { label ->
            view.findViewById<MaterialButton>(R.id.picker_btn_root_option).apply {
                text = label
                visibility = View.VISIBLE
                setOnClickListener { deliver(Picked(null, "", true)) }
            }
        }

        searchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit re-renders, so search results follow each keystroke.
            override fun afterTextChanged(s: Editable?) = render()
        })

        // We draw from the cache immediately (and re-draw when fresh data arrives).
        tree = LocationTree(repository.cached(groupId))
        // Non-empty cached data counts as loaded, which suppresses the progress bar below.
        loaded = !tree.isEmpty
        render()

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs in the view's lifecycle scope, so it stops when the view is
            // destroyed; each emission rebuilds the tree and redraws.
            repository.observe(groupId).collect {
                tree = LocationTree(it)
                render()
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            if (!loaded) progress.visibility = View.VISIBLE
            val fresh = repository.refresh(groupId)
            loaded = true
            // Refresh failure matters only when there is nothing to show. For example, a failed
            // refresh with cached nodes leaves loadFailed false.
            loadFailed = !fresh && tree.isEmpty
            progress.visibility = View.GONE
            render()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved only once the set has been computed; a null value stays absent, so the restored
        // sheet recomputes it from data.
        expanded?.let { outState.putStringArrayList(STATE_EXPANDED, ArrayList(it)) }
    }

    /** A small tree shows entirely, a large one - only the current selection path. */
    private fun ensureExpandedInitialized() {
        // Runs at most once. It stays pending while the tree is empty, so the choice is made
        // against real data. With 12 nodes every id is expanded; with 40 nodes only the ancestors
        // of the selected id are expanded, and with no selection nothing is.
        if (expanded != null) return
        if (tree.isEmpty) return
        expanded = if (tree.size <= EXPAND_ALL_THRESHOLD) {
            tree.flatten().map { it.node.id }.toMutableSet()
        } else {
            selectedId?.let { tree.ancestorIds(it).toMutableSet() } ?: mutableSetOf()
        }
    }

    private fun toggle(node: LocationNode) {
        // Creates the set on demand if a toggle arrives before it has been initialized.
        val set = expanded ?: mutableSetOf<String>().also { expanded = it }
        // remove() returns false when the id was absent, in which case it is added, so each call
        // flips one node's state.
        if (!set.remove(node.id)) set.add(node.id)
        render()
    }

    private fun render() {
        // render() is reached from text watchers and coroutines that can fire after the fragment
        // is detached or its view is gone.
        if (!isAdded || view == null) return
        ensureExpandedInitialized()

        // A whitespace-only query counts as empty and shows the tree.
        val query = searchInput.text?.toString()?.trim().orEmpty()
        // Read once because each access to excluded walks the tree again.
        val forbidden = excluded

        val entries = if (query.isNotEmpty()) {
            // Search: a flat list of matches with full paths.
            tree.search(query, forbidden).map { node ->
                val row = LocationTree.Row(node, 0, false, false)
                // The path is shown only when it differs from the name.
                val path = tree.pathOf(node.id)
                // A null path lets the adapter show the name alone.
                LocationTreeAdapter.Entry(row, path.takeIf { it != node.name })
            }
        } else {
            // Browse mode flattens only the expanded branches; before initialization no ids are
            // expanded.
            tree.flatten(expanded.orEmpty(), forbidden).map { LocationTreeAdapter.Entry(it) }
        }
        adapter.submit(entries, selectedId)

        renderFrequent(query, forbidden)

        // Service label: only when the list is shown and has content.
        listLabel.visibility =
            if (entries.isEmpty() || query.isNotEmpty()) View.GONE else View.VISIBLE

        // Priority of messages: load failure first, then no match for the query, then a plain
        // empty tree.
        if (entries.isEmpty() && loaded) {
            when {
                loadFailed -> showEmpty(getString(R.string.location_picker_load_failed))
                query.isNotEmpty() ->
                    showEmpty(getString(R.string.location_picker_no_match, query))
                else -> showEmpty(getString(R.string.location_picker_empty))
            }
        } else {
            emptyText.visibility = View.GONE
        }
    }

    private fun showEmpty(text: String) {
        emptyText.text = text
        emptyText.visibility = View.VISIBLE
    }

    /** Quick buttons: the most frequently used nodes (only while the query is empty). */
    private fun renderFrequent(query: String, forbidden: Set<String>) {
        frequentChips.removeAllViews()
        val picks = if (query.isEmpty()) {
            // We take a little more to compensate for filtering out the excluded ones.
            tree.frequent(limit = FREQUENT_LIMIT + forbidden.size)
                .filterNot { it.id in forbidden }
                .take(FREQUENT_LIMIT)
        } else {
            emptyList()
        }
        if (picks.isEmpty()) {
            frequentSection.visibility = View.GONE
            return
        }
        frequentSection.visibility = View.VISIBLE
        // Density converts the 220 dp chip width cap into pixels.
        val dp = resources.displayMetrics.density
        picks.forEach { node ->
            val path = tree.pathOf(node.id)
            val chip = Chip(requireContext()).apply {
                text = path
                // Deep paths are cut from the left (the leaf end is more informative).
                ellipsize = TextUtils.TruncateAt.START
                maxWidth = (220 * dp).toInt()
                isCheckable = false
                setOnClickListener { deliver(Picked(node.id, path, false)) }
            }
            frequentChips.addView(chip)
        }
    }

    /**
     * Creates a place without leaving the picker and delivers it as the
     * selection. [parent] == null means creating at the root of the tree.
     */
    private fun createUnder(parent: LocationNode?) {
        val title = if (parent == null) {
            getString(R.string.location_picker_new_root).trimEnd(*charArrayOf())
        } else {
            "${parent.name}"
        }
        // The current search text is offered as the new node's name, so typing a missing name and
        // then tapping create saves retyping it.
        val typed = searchInput.text?.toString()?.trim().orEmpty()
        // A typed query containing a separator isn't used as the preset name.
        val preset = if (LocationDialogs.hasSeparator(typed)) "" else typed

        // The callback can arrive after the sheet has closed, hence the attachment check before
        // launching work.
        LocationDialogs.promptName(requireContext(), title, preset) { name ->
            if (!isAdded || view == null) return@promptName
            viewLifecycleOwner.lifecycleScope.launch {
                // When the created node has no non-blank path, one is built from the parent's path
                // and the name. For example, parent "Home/Kitchen" and name "Drawer" give
                // "Home/Kitchen/Drawer", and at the root it is just "Drawer".
                repository.create(name, parent?.id, groupId)
                    .onSuccess { node ->
                        val path = node.path?.takeIf { it.isNotBlank() }
                            ?: listOfNotNull(
                                parent?.let { tree.pathOf(it.id) },
                                node.name,
                            ).joinToString("/")
                        deliver(Picked(node.id, path, false))
                    }
                    .onFailure { t ->
                        if (isAdded) Toast.makeText(
                            requireContext(), t.message.orEmpty(), Toast.LENGTH_LONG,
                        ).show()
                    }
            }
        }
    }

    private fun deliver(picked: Picked) {
        // Without a request key nothing is delivered and the sheet stays open.
        val key = arguments?.getString(ARG_REQUEST_KEY) ?: return
        if (!isAdded) return
        // The caller must listen on the same FragmentManager with the same key; the sheet is
        // dismissed only after the result is posted.
        parentFragmentManager.setFragmentResult(
            key,
            bundleOf(
                RESULT_ID to picked.id,
                RESULT_PATH to picked.path,
                RESULT_TO_ROOT to picked.toRoot,
            ),
        )
        dismiss()
    }

    companion object {
        const val TAG = "LocationPicker"

        /**
         * Result keys are shared by deliver() and parseResult(), so both sides must agree on them.
         */
        private const val RESULT_ID = "location_id"
        private const val RESULT_PATH = "location_path"
        private const val RESULT_TO_ROOT = "to_root"

        private const val ARG_REQUEST_KEY = "request_key"
        private const val ARG_GROUP_ID = "group_id"
        private const val ARG_TITLE = "title"
        private const val ARG_SELECTED_ID = "selected_id"
        private const val ARG_EXCLUDE_ID = "exclude_id"
        private const val ARG_ALLOW_CREATE = "allow_create"
        private const val ARG_ROOT_OPTION = "root_option"
        private const val STATE_EXPANDED = "expanded"

        private const val FREQUENT_LIMIT = 8
        // The small tree shows entirely; the large one - only the path to the selection.
        private const val EXPAND_ALL_THRESHOLD = 15

        fun show(
            fm: FragmentManager,
            requestKey: String,
            groupId: String?,
            title: String? = null,
            selectedId: String? = null,
            excludeId: String? = null,
            allowCreate: Boolean = true,
            rootOption: String? = null,
        ) {
            // A picker already registered under TAG blocks a second one, for example after a
            // double tap.
            if (fm.findFragmentByTag(TAG) != null) return
            LocationPickerSheetFragment().apply {
                // Null arguments are stored as null entries, and the getters above read them back
                // as null.
                arguments = bundleOf(
                    ARG_REQUEST_KEY to requestKey,
                    ARG_GROUP_ID to groupId,
                    ARG_TITLE to title,
                    ARG_SELECTED_ID to selectedId,
                    ARG_EXCLUDE_ID to excludeId,
                    ARG_ALLOW_CREATE to allowCreate,
                    ARG_ROOT_OPTION to rootOption,
                )
            }.show(fm, TAG)
        }

        /**
         * A missing path decodes as an empty string and a missing to_root as false.
         */
        fun parseResult(bundle: Bundle): Picked = Picked(
            id = bundle.getString(RESULT_ID),
            path = bundle.getString(RESULT_PATH).orEmpty(),
            toRoot = bundle.getBoolean(RESULT_TO_ROOT),
        )
    }
}
