/*
 * Builds a name dialog entirely in code: a single-line EditText, plus a label and a Spinner when
 * parents are given, all inside a padded vertical LinearLayout. On Save, the text is trimmed and
 * empty names are dropped. The spinner position is then mapped back to a parent id, and both
 * values go to onConfirm. Cancel does nothing.
 */
package com.example.itemfinder.ui.category

import android.content.Context
import android.text.InputFilter
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.example.itemfinder.R
import com.example.itemfinder.network.CategoryNode

/**
 * Prompts for a category name, optionally with a parent picker ([parents] non-null shows the
 * spinner; null omits it).
 */
object CategoryDialogs {

    const val MAX_NAME_LENGTH = 20

    /**
     * @param initialParentId the parent to pre-select in [parents]' spinner
     *   (ignored when [parents] is null), or null for "no parent".
     */
    fun promptName(
        context: Context,
        title: String,
        initial: String = "",
        parents: List<CategoryNode>? = null,
        initialParentId: String? = null,
        onConfirm: (name: String, parentId: String?) -> Unit,
    ) {
        // Converts the dp paddings below to pixels; at density 2.0, 20 dp becomes 40 px.
        val dp = context.resources.displayMetrics.density

        val input = EditText(context).apply {
            setText(initial)
            // Puts the cursor after the prefilled text.
            setSelection(length())
            hint = context.getString(R.string.category_name_hint)
            setSingleLine()
            // The LengthFilter rejects typed or pasted characters beyond 20.
            filters = arrayOf(InputFilter.LengthFilter(MAX_NAME_LENGTH))
        }

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            val sidePad = (20 * dp).toInt()
            setPadding(sidePad, (8 * dp).toInt(), sidePad, 0)
            addView(input)
        }

        val parentSpinner: Spinner? = parents?.let {
            container.addView(TextView(context).apply {
                text = context.getString(R.string.category_new_parent_label)
                setTextAppearance(R.style.TextAppearance_WaterDrop_LabelMedium)
                setTextColor(ContextCompat.getColor(context, R.color.neutral_500))
                setPadding(0, (12 * dp).toInt(), 0, (4 * dp).toInt())
            })
            Spinner(context).also { spinner ->
                spinner.adapter = ArrayAdapter(
                    context,
                    android.R.layout.simple_spinner_dropdown_item,
                    listOf(context.getString(R.string.category_new_parent_none))
                        + it.map { n -> n.name },
                )
                // A null initialParentId, or one that matches no node, gives -1, so the spinner
                // stays on position 0, "no parent".
                val index = it.indexOfFirst { node -> node.id == initialParentId }
                // Position 0 is the "no parent" entry, so parents are shifted by one.
                if (index >= 0) spinner.setSelection(index + 1)
                container.addView(spinner)
            }
        }

        AlertDialog.Builder(context)
            .setTitle(title)
            .setView(container)
            .setPositiveButton(R.string.save) { _, _ ->
                val name = input.text.toString().trim()
                // A blank name returns without calling onConfirm, and the dialog still dismisses
                // as usual for a positive button.
                if (name.isEmpty()) return@setPositiveButton
                val parentId = parentSpinner?.let { spinner ->
                    val pos = spinner.selectedItemPosition
                    // Position 2 maps to parents[1]. Position 0, or -1 when nothing is selected,
                    // gives null, and getOrNull guards an out-of-range index. Without a spinner,
                    // parentId is null.
                    if (pos <= 0) null else parents?.getOrNull(pos - 1)?.id
                }
                onConfirm(name, parentId)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
