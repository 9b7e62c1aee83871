/*
 * Shows a bottom sheet that edits one item. newInstance packs the item's fields into arguments,
 * and onViewCreated fills each control from those arguments, or from saved instance state for
 * location and category. save then gathers the edited values into a Result, hands it to onSave and
 * dismisses. Location and category are chosen in child picker sheets, and their answers come back
 * as child-fragment results keyed by the REQUEST_ constants. A picked category is tied to a scope,
 * the group selected when it was picked, and save compares that scope with the final group choice.
 * Two coroutines on the view lifecycle keep the category label in step with the category
 * repository and fill in the location history.
 */
package com.example.itemfinder.ui.sheet

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import coil.load
import com.example.itemfinder.ItemFinderApplication
import com.example.itemfinder.R
import com.example.itemfinder.config.ServerConfig
import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.service.CategoryTree
import com.example.itemfinder.service.LocationHistoryFormatter
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.snackbar.Snackbar
import java.time.LocalDate
import kotlinx.coroutines.launch

/** 编辑物品：调整位置 / 名称 / 备注 / 状态 / 所属分组。 */
class ItemEditSheetFragment : BottomSheetDialogFragment() {

    /**
     * Value handed to onSave. category and categoryId stay null unless a category was picked in
     * this session, and categoryId is also null when a non-system category was picked under a
     * different group than the one finally chosen.
     */
    data class Result(
        val location: String,
        val locationId: String?,
        val remark: String,
        val status: Int,
        /** 新的分组（null = 脱离分组）。 */
        val groupId: String?,
        /** 用户新选的图片 URI（未改图则 null）。 */
        val newImageUri: Uri?,
        /** 分类名；用户选过分类才有值。 */
        val category: String? = null,
        /** 分类节点 id；与 category 同步（含系统分类）。 */
        val categoryId: String? = null,
        /** 物品名称（必填）。 */
        val name: String = "",
        /** 已借给谁；仅 status=已借出 时填写。 */
        val borrowedTo: String = "",
        /** 借出日期 yyyy-MM-dd；仅 status=已借出 时填写。 */
        val borrowedAt: String = "",
        /** 物品过期日期 yyyy-MM-dd；空串 = 清除。 */
        val expiryDate: String = "",
        /** 物品数量（≥ 0）。 */
        val quantity: Int = 1,
    )

    /**
     * Bound in onViewCreated or its setup helpers; being lateinit, any access before onViewCreated
     * throws.
     */
    private lateinit var nameInput: EditText
    private lateinit var locationField: TextView
    private lateinit var remarkInput: EditText
    private lateinit var statusSpinner: Spinner
    private lateinit var groupSpinner: Spinner
    /**
     * Visible only while the status spinner sits on the borrowed status (see
     * syncBorrowVisibility).
     */
    private lateinit var borrowSection: View
    private lateinit var borrowedToInput: EditText
    private lateinit var expiryField: TextView
    private lateinit var quantityInput: EditText
    /**
     * Built together by buildGroupOptions as parallel lists: group spinner position i maps to
     * groupIds[i], and a null id means no group.
     */
    private var groupLabels: List<String> = emptyList()
    private var groupIds: List<String?> = emptyList()
    /**
     * Set only by the image picker callback, so it stays null when the image was not changed; it
     * is not written to saved state.
     */
    private var selectedImageUri: Uri? = null
    private var previewImageView: ImageView? = null
    /**
     * Working values that save reads. Location and category are restored from saved state, while
     * expiry and borrowed-at are re-read from arguments every time the view is created.
     */
    private var currentLocation: String = ""
    private var currentLocationId: String? = null
    private var currentCategory: String = ""
    private var currentCategoryId: String? = null
    private var currentExpiry: String = ""
    private var currentBorrowedAt: String = ""

    /** 当前物品 id。 */
    val itemId: String? get() = arguments?.getString(ARG_ITEM_ID)

    /**
     * The host assigns this after creating the sheet. A lambda is not kept in saved state, so
     * after recreation it is null, and save shows a message and keeps the sheet open instead of
     * saving.
     */
    var onSave: ((Result) -> Unit)? = null
    /** 用户是否在本次会话中主动换选过分类。 */
    private var categoryPicked: Boolean = false
    /** 选分类时的「操作范围」：null=无分组，否则分组 id。 */
    private var categoryScope: String? = null

    /**
     * Registered as a property initializer so registration happens before the fragment starts, as
     * the Activity Result API requires. A null uri (picker cancelled) is ignored, so an earlier
     * choice and its preview stay.
     */
    private val imagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            selectedImageUri = uri
            previewImageView?.setImageURI(uri)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.sheet_item_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Throws if the sheet was created without arguments; newInstance always supplies them.
        val args = requireArguments()

        // 图片预览 + 更换图片
        val preview = view.findViewById<ImageView>(R.id.edit_preview).also { previewImageView = it }
        // A null resolved URL skips the network load and shows the placeholder directly.
        val url = ServerConfig.resolveImageUrl(args.getString(ARG_IMAGE_URL))
        if (url != null) {
            preview.load(url) {
                placeholder(R.drawable.placeholder_image)
            }
        } else {
            preview.setImageResource(R.drawable.placeholder_image)
        }
        view.findViewById<View>(R.id.btn_pick_image).setOnClickListener {
            imagePicker.launch("image/*")
        }

        view.findViewById<TextView>(R.id.edit_title).text =
            getString(R.string.item_edit_title, args.getString(ARG_NAME) ?: "")

        // Saved state takes priority so a location picked before recreation survives. The id uses
        // an explicit branch rather than an elvis because a saved null id must stay null instead
        // of falling back to the original id.
        currentLocation = savedInstanceState?.getString(STATE_LOCATION) ?: args.getString(ARG_LOCATION) ?: ""
        currentLocationId = if (savedInstanceState != null) {
            savedInstanceState.getString(STATE_LOCATION_ID)
        } else {
            args.getString(ARG_LOCATION_ID)
        }
        locationField = view.findViewById<TextView>(R.id.field_location).apply {
            text = currentLocation
            setOnClickListener { openLocationPicker() }
        }
        // Registered with viewLifecycleOwner so the listener goes away with the view. Results
        // without an id are ignored, which leaves the current location unchanged.
        childFragmentManager.setFragmentResultListener(REQUEST_PICK_LOCATION, viewLifecycleOwner) { _, bundle ->
            val p = LocationPickerSheetFragment.parseResult(bundle)
            if (p.id != null) {
                currentLocationId = p.id
                currentLocation = p.path
                locationField.text = p.path
            }
        }
        // Runs asynchronously; the history section stays hidden unless rows arrive.
        loadLocationHistory(view, args.getString(ARG_ITEM_ID))

        // On a fresh start categoryPicked stays false and categoryScope null, so an untouched
        // category is never sent back in Result.
        if (savedInstanceState != null) {
            currentCategory = savedInstanceState.getString(STATE_CATEGORY) ?: ""
            currentCategoryId = savedInstanceState.getString(STATE_CATEGORY_ID)
            categoryPicked = savedInstanceState.getBoolean(STATE_CATEGORY_PICKED)
            categoryScope = savedInstanceState.getString(STATE_CATEGORY_SCOPE)
        } else {
            currentCategory = args.getString(ARG_CATEGORY) ?: ""
            currentCategoryId = args.getString(ARG_CATEGORY_ID)
        }
        // categoryField is declared further down but must be assigned here, before
        // observeCategoryChanges starts a collector that writes to it.
        categoryField = view.findViewById<TextView>(R.id.field_category).apply {
            text = currentCategory
            setOnClickListener { openCategoryPicker() }
        }
        childFragmentManager.setFragmentResultListener(
            REQUEST_PICK_CATEGORY, viewLifecycleOwner
        ) { _, bundle ->
            val r = CategoryPickerSheetFragment.parseResult(bundle)
            // An empty id means nothing was chosen. The scope recorded here is the group selected
            // at pick time, which save compares with the final group.
            if (r.id.isNotEmpty()) {
                currentCategoryId = r.id
                currentCategory = r.name
                categoryPicked = true
                categoryScope = currentScope()
                categoryField.text = r.name
            }
        }
        observeCategoryChanges()

        nameInput = view.findViewById<EditText>(R.id.input_name)
            .apply { setText(args.getString(ARG_NAME) ?: "") }
        remarkInput = view.findViewById<EditText>(R.id.input_remark)
            .apply { setText(args.getString(ARG_REMARK) ?: "") }

        // Status values 1..6 map to spinner positions 0..5. A missing status reads as 0 from
        // getInt, and coerceIn turns the resulting -1 into position 0.
        val statuses = arrayOf("正常", "已借出", "已丢失", "已损坏", "已用完", "已归档")
        statusSpinner = view.findViewById<Spinner>(R.id.spinner_status).apply {
            adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, statuses)
            // status 是 1~6，对应下标 0~5。
            setSelection((args.getInt(ARG_STATUS) - 1).coerceIn(0, 5))
        }

        // Order matters: setupBorrowSection attaches its listener to statusSpinner, so the spinner
        // must exist first. Once buildGroupOptions assigns groupSpinner, currentScope reads the
        // spinner instead of the original group argument.
        setupBorrowSection(view, args)
        setupQuantityStepper(view, args)
        setupExpiryField(view, args)
        buildGroupOptions(view, args.getString(ARG_GROUP_ID))

        view.findViewById<View>(R.id.btn_save).setOnClickListener { save() }
        view.findViewById<View>(R.id.btn_cancel).setOnClickListener { dismiss() }
    }

    /** 接口：宿主活动提供可选分组，便于在编辑里改挂分组。 */
    interface GroupOptionsProvider {
        /** 返回 (groupId, 可读标签) 列表；不含「无」。 */
        fun groupOptions(): List<Pair<String, String>>
    }

    /**
     * The "none" entry is added only when the item currently has no group. Example: current "g9"
     * with options [("g1","A"),("g2","")] gives labels [orphan, "A", unnamed] and ids
     * ["g9","g1","g2"], and indexOf selects position 0. A null current group gives ids
     * [null,"g1","g2"], also selecting position 0.
     */
    private fun buildGroupOptions(root: View, currentGroupId: String?) {
        val opts = when (val host = activity) {
            is GroupOptionsProvider -> host.groupOptions()
            else -> emptyList()
        }
        val labels = mutableListOf<String>()
        val ids = mutableListOf<String?>()
        if (currentGroupId == null) { labels.add(getString(R.string.group_field_none)); ids.add(null) }
        opts.forEach { (id, label) ->
            labels.add(label.ifBlank { getString(R.string.group_unnamed) })
            ids.add(id)
        }
        // 若当前分组已被删除（不在选项里），把它作为占位选项保留，避免丢失。
        if (currentGroupId != null && opts.none { it.first == currentGroupId }) {
            labels.add(0, getString(R.string.group_field_orphan))
            ids.add(0, currentGroupId)
        }
        groupLabels = labels
        groupIds = ids
        groupSpinner = root.findViewById<Spinner>(R.id.spinner_group).apply {
            adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, labels)
            val idx = ids.indexOf(currentGroupId)
            if (idx >= 0) setSelection(idx)
        }
    }

    /**
     * Borrowed-at has no input of its own. It keeps the value from the arguments, and save falls
     * back to today's date when that value is blank.
     */
    private fun setupBorrowSection(root: View, args: Bundle) {
        borrowSection = root.findViewById(R.id.borrow_section)
        borrowedToInput = root.findViewById(R.id.input_borrowed_to)
        borrowedToInput.setText(args.getString(ARG_BORROWED_TO) ?: "")
        currentBorrowedAt = args.getString(ARG_BORROWED_AT) ?: ""
        statusSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                syncBorrowVisibility()
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        // Called once directly so the section matches the initial status before any selection
        // event arrives.
        syncBorrowVisibility()
    }

    /**
     * Example: position 1 gives status 2, which equals STATUS_BORROWED, so the section is shown;
     * every other position hides it.
     */
    private fun syncBorrowVisibility() {
        // status 1..6，spinner pos 0..5；已借出 = STATUS_BORROWED = 2 → pos=1。
        val pos = statusSpinner.selectedItemPosition
        val status = pos + 1
        borrowSection.visibility = if (status == STATUS_BORROWED) View.VISIBLE else View.GONE
    }

    /**
     * A missing quantity argument reads as 0, but newInstance always stores at least 1 when the
     * item's quantity is null.
     */
    private fun setupQuantityStepper(root: View, args: Bundle) {
        quantityInput = root.findViewById(R.id.input_quantity)
        quantityInput.setText(args.getInt(ARG_QUANTITY).toString())
        val unit = root.findViewById<TextView>(R.id.text_quantity_unit)
        unit.text = args.getString(ARG_UNIT) ?: ""
        val hint = root.findViewById<View>(R.id.text_quantity_zero_hint)
        // The stepper reads unparsable text as 0 and never goes below 0. Minus at 0 stays 0, and
        // plus on blank text gives 1.
        root.findViewById<View>(R.id.btn_qty_minus).setOnClickListener {
            setQty(hint, curQty() - 1)
        }
        root.findViewById<View>(R.id.btn_qty_plus).setOnClickListener {
            setQty(hint, curQty() + 1)
        }
        // 手动改输入框时也同步提示。
        quantityInput.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) { syncZeroHint(hint) }
        })
        syncZeroHint(hint)
    }

    /**
     * The zero hint appears for blank or unparsable text as well as for values at or below 0.
     */
    private fun syncZeroHint(hint: View) {
        val v = quantityInput.text.toString().toIntOrNull() ?: 0
        hint.visibility = if (v <= 0) View.VISIBLE else View.GONE
    }

    private fun setQty(hint: View, value: Int) {
        val nv = value.coerceAtLeast(0)
        quantityInput.setText(nv.toString())
        syncZeroHint(hint)
    }
    private fun curQty(): Int = quantityInput.text.toString().toIntOrNull() ?: 0

    private fun setupExpiryField(root: View, args: Bundle) {
        expiryField = root.findViewById(R.id.field_expiry)
        currentExpiry = args.getString(ARG_EXPIRY_DATE) ?: ""
        expiryField.text = currentExpiry
        expiryField.setOnClickListener { openExpiryPicker() }
    }

    /**
     * The dialog starts at the stored expiry when it parses as an ISO date, otherwise at today.
     * DatePickerDialog months are 0-based, hence m + 1 on the way in and monthValue - 1 on the way
     * out; month index 2 becomes month 3, and LocalDate.toString gives yyyy-MM-dd.
     */
    private fun openExpiryPicker() {
        val ctx = requireContext()
        val initial = currentExpiry.takeIf { it.isNotBlank() }
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: LocalDate.now()
        val dlg = android.app.DatePickerDialog(
            ctx,
            { _, y, m, d ->
                currentExpiry = LocalDate.of(y, m + 1, d).toString()
                expiryField.text = currentExpiry
            },
            initial.year,
            initial.monthValue - 1,
            initial.dayOfMonth,
        )
        // The neutral button sets the expiry to an empty string, which Result treats as clearing
        // the date.
        dlg.setButton(android.app.DatePickerDialog.BUTTON_NEUTRAL, "清除") { _, _ ->
            currentExpiry = ""
            expiryField.text = ""
        }
        dlg.show()
    }

    /**
     * Only the location and category selections are saved here; the keys are the STATE_ constants
     * read back in onViewCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(STATE_LOCATION, currentLocation)
        outState.putString(STATE_LOCATION_ID, currentLocationId)
        outState.putString(STATE_CATEGORY, currentCategory)
        outState.putString(STATE_CATEGORY_ID, currentCategoryId)
        outState.putBoolean(STATE_CATEGORY_PICKED, categoryPicked)
        outState.putString(STATE_CATEGORY_SCOPE, categoryScope)
    }

    private lateinit var categoryField: TextView

    /** 操作范围 = Spinner 选中分组（无分组 = null）。 */
    private fun currentScope(): String? =
        if (::groupSpinner.isInitialized)
            /**
             * Before groupSpinner exists, the scope is the item's original group from the
             * arguments. getOrNull returns null for a position with no entry, such as -1 on an
             * empty spinner.
             */
            groupIds.getOrNull(groupSpinner.selectedItemPosition)
        else requireArguments().getString(ARG_GROUP_ID)

    private fun openCategoryPicker() {
        CategoryPickerSheetFragment.show(
            childFragmentManager,
            REQUEST_PICK_CATEGORY,
            groupId = currentScope(),
            title = getString(R.string.category_picker_title),
            selectedId = currentCategoryId,
        )
    }

    /** 观察分类树变化：分类改名时同步显示；用户选过的分类被删除时恢复为原分类。 */
    private fun observeCategoryChanges() {
        // The cast requires the application to be an ItemFinderApplication.
        val app = requireActivity().application as ItemFinderApplication
        val repo = app.categoryRepository
        viewLifecycleOwner.lifecycleScope.launch {
            repo.observeAll().collect { nodes ->
                val selectedId = currentCategoryId ?: return@collect
                if (nodes.isEmpty()) return@collect
                // The selected id has disappeared from the tree. A category the user picked is
                // reverted to the item's original category and the pick flag cleared; an original
                // category that was removed keeps its last shown name.
                if (nodes.none { it.id == selectedId }) {
                    if (!categoryPicked) return@collect
                    categoryPicked = false
                    currentCategoryId = requireArguments().getString(ARG_CATEGORY_ID)
                    currentCategory = requireArguments().getString(ARG_CATEGORY).orEmpty()
                    categoryField.text = currentCategory
                } else {
                    // The id still exists, so the label follows any rename.
                    currentCategory = nodes.first { it.id == selectedId }.name
                    categoryField.text = currentCategory
                }
            }
        }
    }

    /** 异步拉取位置转移记录，展示在编辑面板中。 */
    private fun loadLocationHistory(view: View, itemId: String?) {
        // With no item id there is nothing to look up, and the section keeps its layout
        // visibility.
        if (itemId.isNullOrBlank()) return
        val section = view.findViewById<View>(R.id.location_history_section)
        val linesTv = view.findViewById<TextView>(R.id.location_history_lines)
        val app = requireActivity().application as ItemFinderApplication
        viewLifecycleOwner.lifecycleScope.launch {
            val rows = app.itemRepository.getLocationHistory(itemId)
            if (rows.isEmpty()) return@launch
            val lines = LocationHistoryFormatter.lines(rows).toMutableList()
            // Over five rows appends a total line. For example, 8 rows give the formatter's lines
            // plus one line showing 8.
            if (rows.size > LocationHistoryFormatter.MAX_LINES) lines.add(getString(R.string.item_edit_location_history_total, rows.size))
            linesTv.text = lines.joinToString("\n")
            section.visibility = View.VISIBLE
        }
    }

    private fun openLocationPicker() {
        LocationPickerSheetFragment.show(
            childFragmentManager,
            REQUEST_PICK_LOCATION,
            groupId = currentScope(),
            title = getString(R.string.location_picker_title),
            selectedId = currentLocationId,
        )
    }

    /**
     * Validation runs in order (name, then location, then the callback check), and each failure
     * shows a Snackbar and returns without dismissing.
     */
    private fun save() {
        val name = nameInput.text.toString().trim()
        if (name.isEmpty()) {
            Snackbar.make(requireView(), "名称不能为空", Snackbar.LENGTH_SHORT).show()
            return
        }
        val location = currentLocation.trim()
        val origLoc = requireArguments().getString(ARG_LOCATION)
        // An empty location is rejected only when the item had one originally, so an item that
        // started without a location can still be saved without one.
        if (location.isEmpty() && !origLoc.isNullOrBlank()) {
            Snackbar.make(requireView(), "位置不能为空", Snackbar.LENGTH_SHORT).show()
            return
        }
        // Same mapping as the spinner setup: position plus 1 gives the status value.
        val status = statusSpinner.selectedItemPosition + 1
        val isBorrowed = status == STATUS_BORROWED
        val borrowedTo = if (isBorrowed) borrowedToInput.text.toString().trim() else ""
        // Outside the borrowed status both borrow fields are sent as empty strings; inside it, a
        // blank original date becomes today's ISO date.
        val borrowedAt = if (isBorrowed) {
            currentBorrowedAt.ifBlank { java.time.LocalDate.now().toString() }
        } else ""
        val callback = onSave
        if (callback == null) {
            Snackbar.make(requireView(), "正在恢复编辑，请稍候再保存", Snackbar.LENGTH_SHORT).show()
            return
        }
        callback(
            Result(
                location = location,
                locationId = currentLocationId,
                remark = remarkInput.text.toString().trim(),
                status = status,
                groupId = groupIds.getOrNull(groupSpinner.selectedItemPosition),
                newImageUri = selectedImageUri,
                category = if (categoryPicked) currentCategory else null,
                categoryId = run {
                    // Example: picking a non-system category while group "g1" is selected sets
                    // categoryScope to "g1". If the spinner is then moved to "g2", categoryId
                    // becomes null while category still carries the picked name. System ids pass
                    // through whatever group is chosen.
                    val cid = currentCategoryId
                    when {
                        cid == null || !categoryPicked -> null
                        // 系统分类：跨组也生效。
                        CategoryTree.isSystemId(cid) -> cid
                        // 其他分类：仅当选分类时的范围与当前分组一致才带上，否则该字段不更新。
                        categoryScope == groupIds.getOrNull(groupSpinner.selectedItemPosition) -> cid
                        else -> null
                    }
                },
                name = name,
                borrowedTo = borrowedTo,
                borrowedAt = borrowedAt,
                expiryDate = currentExpiry,
                quantity = quantityInput.text.toString().toIntOrNull()?.coerceAtLeast(0) ?: 1,
            ),
        )
        // The sheet is dismissed only after the callback has received the Result.
        dismiss()
    }

    /**
     * REQUEST_ keys name the child picker results, STATE_ keys the saved-state entries, and ARG_
     * keys the arguments that newInstance writes.
     */
    companion object {
        private const val REQUEST_PICK_LOCATION = "item_edit_pick_location"
        private const val REQUEST_PICK_CATEGORY = "item_edit_pick_category"
        private const val STATE_LOCATION = "state_location"
        private const val STATE_LOCATION_ID = "state_location_id"
        private const val STATE_CATEGORY = "state_category"
        private const val STATE_CATEGORY_ID = "state_category_id"
        private const val STATE_CATEGORY_PICKED = "state_category_picked"
        private const val STATE_CATEGORY_SCOPE = "state_category_scope"
        private const val ARG_ITEM_ID = "item_id"
        private const val ARG_NAME = "item_name"
        private const val ARG_LOCATION = "item_location"
        private const val ARG_LOCATION_ID = "item_location_id"
        private const val ARG_REMARK = "item_remark"
        private const val ARG_STATUS = "item_status"
        private const val ARG_IMAGE_URL = "item_image_url"
        private const val ARG_GROUP_ID = "item_group_id"
        private const val ARG_CATEGORY = "item_category"
        private const val ARG_CATEGORY_ID = "item_category_id"
        private const val ARG_BORROWED_TO = "item_borrowed_to"
        private const val ARG_BORROWED_AT = "item_borrowed_at"
        /** 「已借出」状态值。 */
        private const val STATUS_BORROWED = 2
        private const val ARG_EXPIRY_DATE = "item_expiry_date"
        private const val ARG_QUANTITY = "item_quantity"
        private const val ARG_UNIT = "item_unit"
        /**
         * Public so hosts can tag the sheet when showing it.
         */
        const val TAG = "ItemEditSheet"

        /**
         * A null item quantity is stored as 1. Null strings are stored as null, and the readers
         * above turn most of them into empty strings with elvis fallbacks.
         */
        fun newInstance(item: Item) = ItemEditSheetFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_ITEM_ID, item.id)
                putString(ARG_NAME, item.name)
                putString(ARG_LOCATION, item.location)
                putString(ARG_LOCATION_ID, item.locationId)
                putString(ARG_REMARK, item.remark)
                putInt(ARG_STATUS, item.status)
                putString(ARG_IMAGE_URL, item.imageUrl)
                putString(ARG_GROUP_ID, item.groupId)
                putString(ARG_CATEGORY, item.category)
                putString(ARG_CATEGORY_ID, item.categoryId)
                putString(ARG_BORROWED_TO, item.borrowedTo)
                putString(ARG_BORROWED_AT, item.borrowedAt)
                putString(ARG_EXPIRY_DATE, item.expiryDate)
                putInt(ARG_QUANTITY, item.quantity ?: 1)
                putString(ARG_UNIT, item.unit)
            }
        }
    }
}
