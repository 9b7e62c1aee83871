/*
 * Shows what a photo was recognised as, so the user can check it before anything is recorded.
 * newInstance packs the recognised items, the location guessed from the image, the reason for an
 * empty result and the default (most recently used) location into arguments. Each item becomes a
 * row with an editable name, its category (tap to pick another) and a delete button; the location
 * row shows where the items will go and where that came from, and opens the location picker.
 * Confirm hands the kept items, the location text and the picked location id (null when typed or
 * guessed) to the host's onConfirm; retake hands over to onRetake. The callbacks are not kept over
 * recreation, so the host sets them again; the edited rows and location are kept in saved state.
 */
package com.example.itemfinder.ui.sheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.example.itemfinder.R
import com.example.itemfinder.databinding.SheetVisionRecognizeBinding
import com.example.itemfinder.network.RecognizedItem
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** 拍照识别结果底页：核对物品与位置后一起记下。 */
class VisionRecognizeSheetFragment : BottomSheetDialogFragment() {

    private var binding: SheetVisionRecognizeBinding? = null

    /** 当前行（可编辑、可删除）。 */
    private val rows = mutableListOf<RecognizedItem>()
    private var location = ""
    private var locationId: String? = null
    /** 位置来源说明的字符串资源；0 = 不显示。 */
    private var locationSourceRes = 0
    /** 正在给哪一行选分类。 */
    private var categoryRow = -1

    private var onConfirm: ((List<RecognizedItem>, String, String?) -> Unit)? = null
    private var onRetake: (() -> Unit)? = null

    fun setOnConfirm(listener: (List<RecognizedItem>, String, String?) -> Unit) {
        onConfirm = listener
    }

    fun setOnRetake(listener: () -> Unit) {
        onRetake = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        SheetVisionRecognizeBinding.inflate(inflater, container, false).also { binding = it }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val b = binding ?: return
        val state = savedInstanceState ?: requireArguments()
        rows.clear()
        rows += unpack(state)
        if (savedInstanceState != null) {
            location = savedInstanceState.getString(STATE_LOCATION).orEmpty()
            locationId = savedInstanceState.getString(STATE_LOCATION_ID)
            locationSourceRes = savedInstanceState.getInt(STATE_LOCATION_SOURCE)
            categoryRow = savedInstanceState.getInt(STATE_CATEGORY_ROW, -1)
        } else {
            val fromImage = requireArguments().getString(ARG_LOCATION_FROM_IMAGE)?.trim()
            val recent = requireArguments().getString(ARG_DEFAULT_LOCATION)?.trim()
            when {
                !fromImage.isNullOrEmpty() -> {
                    location = fromImage
                    locationSourceRes = R.string.vision_location_from_image
                }
                !recent.isNullOrEmpty() -> {
                    location = recent
                    locationSourceRes = R.string.vision_location_default_recent
                }
            }
        }

        childFragmentManager.setFragmentResultListener(REQUEST_PICK_LOCATION, viewLifecycleOwner) { _, bundle ->
            val picked = LocationPickerSheetFragment.parseResult(bundle)
            if (picked.id != null) {
                location = picked.path
                locationId = picked.id
                locationSourceRes = 0
                renderLocation()
            }
        }
        childFragmentManager.setFragmentResultListener(REQUEST_PICK_CATEGORY, viewLifecycleOwner) { _, bundle ->
            val picked = CategoryPickerSheetFragment.parseResult(bundle)
            val i = categoryRow
            if (picked.id.isNotEmpty() && i in rows.indices) {
                readNames()
                rows[i] = rows[i].copy(category = picked.name, categoryId = picked.id)
                renderRows()
            }
        }

        b.visionLocationPick.setOnClickListener {
            LocationPickerSheetFragment.show(
                childFragmentManager, REQUEST_PICK_LOCATION, null,
                title = getString(R.string.location_vision_pick_existing), selectedId = locationId,
            )
        }
        b.visionBtnRetake.setOnClickListener {
            val retake = onRetake
            dismiss()
            retake?.invoke()
        }
        b.visionBtnConfirm.setOnClickListener { confirm() }

        val emptyReason = requireArguments().getString(ARG_EMPTY_REASON)
        if (rows.isEmpty() && savedInstanceState == null) {
            // Nothing was recognised: say why, and leave only retake.
            b.visionEmptyHint.text = emptyReason?.takeIf { it.isNotBlank() } ?: getString(R.string.vision_recognize_failed)
        }
        if (rows.any { isLowConfidence(it.confidence) }) b.visionSubtitle.setText(R.string.vision_low_confidence_hint)
        renderRows()
        renderLocation()
    }

    private fun renderRows() {
        val b = binding ?: return
        b.visionItemList.removeAllViews()
        val ctx = requireContext()
        val pad = (8 * resources.displayMetrics.density).toInt()
        rows.forEachIndexed { i, item ->
            val row = LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(0, pad / 2, 0, pad / 2)
            }
            val name = EditText(ctx).apply {
                setText(item.name)
                setHint(R.string.vision_item_name_hint)
                isSingleLine = true
                tag = TAG_NAME
            }
            val category = TextView(ctx).apply {
                text = item.category?.takeIf { it.isNotBlank() } ?: "其他"
                contentDescription = getString(R.string.category_vision_pick_desc)
                setPadding(pad, pad, pad, pad)
                setOnClickListener {
                    readNames()
                    categoryRow = i
                    CategoryPickerSheetFragment.show(
                        childFragmentManager, REQUEST_PICK_CATEGORY, null, selectedId = item.categoryId,
                    )
                }
            }
            val delete = ImageButton(ctx).apply {
                setImageResource(android.R.drawable.ic_menu_delete)
                background = null
                contentDescription = getString(R.string.vision_item_delete_desc)
                setOnClickListener {
                    readNames()
                    rows.removeAt(i)
                    renderRows()
                }
            }
            row.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(category)
            row.addView(delete)
            b.visionItemList.addView(row)
        }
        // An empty list (all deleted, or nothing recognised) shows the hint and can't be confirmed.
        b.visionEmptyHint.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        b.visionItemList.visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        b.visionBtnConfirm.isEnabled = rows.isNotEmpty()
    }

    /** 把输入框里改过的名字写回 [rows]。 */
    private fun readNames() {
        val list = binding?.visionItemList ?: return
        for (i in 0 until minOf(list.childCount, rows.size)) {
            val input = list.getChildAt(i).findViewWithTag<EditText>(TAG_NAME) ?: continue
            rows[i] = rows[i].copy(name = input.text.toString().trim())
        }
    }

    private fun renderLocation() {
        val b = binding ?: return
        b.visionLocationValue.text = location.ifEmpty { "—" }
        if (locationSourceRes != 0) {
            b.visionLocationSource.setText(locationSourceRes)
            b.visionLocationSource.visibility = View.VISIBLE
        } else {
            b.visionLocationSource.visibility = View.GONE
        }
    }

    private fun confirm() {
        readNames()
        val kept = rows.filter { it.name.isNotBlank() }
        if (kept.isEmpty()) {
            Toast.makeText(requireContext(), R.string.vision_empty_all_deleted, Toast.LENGTH_SHORT).show()
            return
        }
        if (location.isBlank()) {
            Toast.makeText(requireContext(), R.string.vision_need_location, Toast.LENGTH_SHORT).show()
            return
        }
        val confirmed = onConfirm
        dismiss()
        confirmed?.invoke(kept, location, locationId)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        readNames()
        pack(outState, rows)
        outState.putString(STATE_LOCATION, location)
        outState.putString(STATE_LOCATION_ID, locationId)
        outState.putInt(STATE_LOCATION_SOURCE, locationSourceRes)
        outState.putInt(STATE_CATEGORY_ROW, categoryRow)
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_NAMES = "vision_names"
        private const val ARG_CATEGORIES = "vision_categories"
        private const val ARG_CONFIDENCES = "vision_confidences"
        private const val ARG_CATEGORY_IDS = "vision_category_ids"
        private const val ARG_LOCATION_FROM_IMAGE = "vision_location_from_image"
        private const val ARG_EMPTY_REASON = "vision_empty_reason"
        private const val ARG_DEFAULT_LOCATION = "vision_default_location"
        private const val STATE_LOCATION = "state_location"
        private const val STATE_LOCATION_ID = "state_location_id"
        private const val STATE_LOCATION_SOURCE = "state_location_source"
        private const val STATE_CATEGORY_ROW = "state_category_row"
        private const val REQUEST_PICK_LOCATION = "vision_pick_location"
        private const val REQUEST_PICK_CATEGORY = "vision_pick_category"
        private const val TAG_NAME = "vision_item_name"

        /** "low"，或数值低于 0.6，视为不太确定。 */
        private fun isLowConfidence(c: String?): Boolean =
            c != null && (c.equals("low", ignoreCase = true) || (c.toFloatOrNull() ?: 1f) < 0.6f)

        private fun pack(bundle: Bundle, items: List<RecognizedItem>) {
            bundle.putStringArrayList(ARG_NAMES, ArrayList(items.map { it.name }))
            bundle.putStringArrayList(ARG_CATEGORIES, ArrayList(items.map { it.category }))
            bundle.putStringArrayList(ARG_CONFIDENCES, ArrayList(items.map { it.confidence }))
            bundle.putStringArrayList(ARG_CATEGORY_IDS, ArrayList(items.map { it.categoryId }))
        }

        private fun unpack(bundle: Bundle): List<RecognizedItem> {
            val names = bundle.getStringArrayList(ARG_NAMES).orEmpty()
            val categories = bundle.getStringArrayList(ARG_CATEGORIES)
            val confidences = bundle.getStringArrayList(ARG_CONFIDENCES)
            val ids = bundle.getStringArrayList(ARG_CATEGORY_IDS)
            return names.mapIndexed { i, name ->
                RecognizedItem(name, categories?.getOrNull(i), confidences?.getOrNull(i), ids?.getOrNull(i))
            }
        }

        fun newInstance(
            items: List<RecognizedItem>,
            locationFromImage: String?,
            emptyReason: String?,
            defaultLocation: String?,
        ) = VisionRecognizeSheetFragment().apply {
            arguments = Bundle().apply {
                pack(this, items)
                putString(ARG_LOCATION_FROM_IMAGE, locationFromImage)
                putString(ARG_EMPTY_REASON, emptyReason)
                putString(ARG_DEFAULT_LOCATION, defaultLocation)
            }
        }
    }
}
