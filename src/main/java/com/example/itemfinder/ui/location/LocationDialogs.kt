/*
 * Asks the user for a location name in a one-field dialog and returns a trimmed, checked value.
 * promptName builds the input and its padded container. The Save button applies hasSeparator
 * before calling onConfirm. Nothing is kept between calls.
 */
package com.example.itemfinder.ui.location

import android.content.Context
import android.text.InputFilter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.example.itemfinder.R

object LocationDialogs {

    /**
     * Cap on typed name length, enforced by the input filter in promptName; e.g. a 31st character
     * typed is dropped.
     */
    const val MAX_NAME_LENGTH: Int = 30

    // Characters a location name may not contain, since they read as path separators.
    private val SEPARATORS = charArrayOf('/', '／', '>', '＞', '›', '→')

    /**
     * True if any character of the name is in SEPARATORS; e.g. "Garage/Shelf" gives true and an
     * empty string gives false.
     */
    fun hasSeparator(name: String): Boolean = name.any { it in SEPARATORS }

    fun promptName(
        context: Context,
        title: String,
        initial: String = "",
        onConfirm: (String) -> Unit
    ) {
        // Padding is given in dp and scaled by screen density; at density 2.0 the 20 dp sides
        // become 40 px.
        val density = context.resources.displayMetrics.density
        val input = EditText(context).apply {
            setText(initial)
            setSelection(text.length)
            hint = context.getString(R.string.location_name_hint)
            setSingleLine()
            filters = arrayOf(InputFilter.LengthFilter(MAX_NAME_LENGTH))
        }
        val container = FrameLayout(context).apply {
            val padding = (20 * density).toInt()
            setPadding(padding, (8 * density).toInt(), padding, 0)
            addView(input)
        }
        AlertDialog.Builder(context)
            .setTitle(title)
            .setView(container)
            .setPositiveButton(R.string.save) { _, _ ->
                val value = input.text.toString().trim()
                // A blank or all-space entry is ignored and onConfirm is not called.
                if (value.isEmpty()) return@setPositiveButton
                if (hasSeparator(value)) {
                    Toast.makeText(
                        context,
                        R.string.location_name_has_separator,
                        Toast.LENGTH_LONG
                    ).show()
                    return@setPositiveButton
                }
                onConfirm(value)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}
