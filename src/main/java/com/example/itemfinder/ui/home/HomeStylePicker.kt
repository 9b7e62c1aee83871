/*
 * The first-run dialog that lets the user pick a home style. It fills the dialog_home_style_picker
 * grid with one card per style HomeStyleIntro offers (preview, name, description), checks the
 * current choice, and shows which step of the intro this is. Confirm hands the checked style to
 * onPicked; skip calls onSkip. Either closes the dialog; it can't be cancelled otherwise, so one
 * of the two always runs.
 */
package com.example.itemfinder.ui.home

import android.app.Activity
import android.view.LayoutInflater
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.itemfinder.R
import com.example.itemfinder.databinding.DialogHomeStylePickerBinding
import com.google.android.material.card.MaterialCardView

/** 首次进入时的首页风格选择框。 */
object HomeStylePicker {

    /**
     * 弹出选择框。[step] / [totalSteps] 显示为「第 x / y 步」。
     */
    fun show(
        activity: Activity,
        current: HomeStyle,
        step: Int,
        totalSteps: Int,
        onPicked: (HomeStyle) -> Unit,
        onSkip: () -> Unit,
    ): AlertDialog {
        val inflater = LayoutInflater.from(activity)
        val binding = DialogHomeStylePickerBinding.inflate(inflater)
        binding.stylePickStep.text = activity.getString(R.string.home_style_pick_step, step, totalSteps)

        var chosen = HomeStyleIntro.initialChoice(current)
        val cards = HashMap<HomeStyle, MaterialCardView>()
        for (style in HomeStyleIntro.choices()) {
            val card = inflater.inflate(R.layout.item_home_style_option, binding.styleOptions, false) as MaterialCardView
            card.findViewById<ImageView>(R.id.style_option_preview).setImageResource(style.previewRes)
            card.findViewById<TextView>(R.id.style_option_name).setText(style.labelRes)
            card.findViewById<TextView>(R.id.style_option_desc).setText(style.descRes)
            card.isChecked = style == chosen
            card.setOnClickListener {
                chosen = style
                cards.forEach { (s, c) -> c.isChecked = s == style }
            }
            cards[style] = card
            // Two equal columns: each card takes one weighted column of the grid.
            binding.styleOptions.addView(card, GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f),
            ).apply { width = 0 })
        }

        val dialog = AlertDialog.Builder(activity)
            .setView(binding.root)
            .setCancelable(false)
            .create()
        binding.stylePickConfirm.setOnClickListener {
            dialog.dismiss()
            onPicked(chosen)
        }
        binding.stylePickSkip.setOnClickListener {
            dialog.dismiss()
            onSkip()
        }
        dialog.show()
        return dialog
    }
}
