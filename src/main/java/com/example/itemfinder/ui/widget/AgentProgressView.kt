/*
 * Shows an agent's progress as a vertical list of status lines, with an optional row that offers
 * cancellation. Callers push each snapshot through render, which shows the view, reconciles the
 * line rows through syncLines and toggles the cancel row; passing null hides and empties it. The
 * view starts hidden until the first non-null snapshot arrives.
 */
package com.example.itemfinder.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.example.itemfinder.R
import com.example.itemfinder.service.AgentProgress

/**
 * Renders an [AgentProgress] checklist: one status line per step, plus an
 * optional "still working" row with a cancel action.
 *
 * Each render is an [AgentProgress] SNAPSHOT that already carries the COMPLETE
 * line list, so [render] REPLACES the list wholesale rather than appending —
 * appending would duplicate every earlier line on the next snapshot.
 *
 * The view animates nothing.
 */
class AgentProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Holds one TextView per snapshot line; syncLines keeps its child count equal to the line
     * list, so child index i always shows line i.
     */
    private val linesBox = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }
    /**
     * Second child of this layout, shown only while the snapshot says the agent is still working.
     */
    private val stillRow = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private val stillText = TextView(context)
    private val cancelButton = TextView(context)

    /**
     * Colours are resolved once at construction: RUNNING lines use muted, DONE lines use ink,
     * FAILED lines use error, and primary tints the cancel action.
     */
    private val muted = ContextCompat.getColor(context, R.color.neutral_500)
    private val ink = ContextCompat.getColor(context, R.color.neutral_700)
    private val primary = ContextCompat.getColor(context, R.color.primary)
    private val error = ContextCompat.getColor(context, R.color.semantic_error)
    /**
     * Base spacing unit: it is the cancel row's top margin, doubled for the cancel padding, and
     * halved for the space above and below each line.
     */
    private val gap = resources.getDimensionPixelSize(R.dimen.space_xs)

    /** Invoked when the user taps the cancel action on the "still working" row. */
    var onCancel: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        visibility = View.GONE

        addView(
            linesBox,
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        )

        TextViewCompat.setTextAppearance(stillText, R.style.TextAppearance_WaterDrop_BodyMedium)
        stillText.setTextColor(muted)

        // The cancel action is small text, so it gets a 48dp minimum hit area
        // via minHeight/minWidth plus horizontal padding.
        TextViewCompat.setTextAppearance(cancelButton, R.style.TextAppearance_WaterDrop_LabelLarge)
        cancelButton.setTextColor(primary)
        cancelButton.text = context.getString(R.string.agent_progress_cancel)
        cancelButton.contentDescription = context.getString(R.string.agent_progress_cancel_desc)
        cancelButton.gravity = Gravity.CENTER
        // 48dp converted to pixels, e.g. a density of 2.625 gives 126 px.
        val touch = (48f * resources.displayMetrics.density).toInt()
        cancelButton.minHeight = touch
        cancelButton.minWidth = touch
        cancelButton.setPadding(gap * 2, 0, gap * 2, 0)
        cancelButton.isClickable = true
        cancelButton.isFocusable = true
        // Reads onCancel at tap time, so a callback assigned after construction is still used;
        // while it is null a tap does nothing.
        cancelButton.setOnClickListener { onCancel?.invoke() }

        // Layout: [stillText]  ·  [cancel]. The cancel action sits after the text,
        // with a faint middot separator that accessibility services skip.
        val separator = TextView(context).apply {
            text = " · "
            setTextColor(muted)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        stillRow.addView(stillText)
        stillRow.addView(separator)
        stillRow.addView(cancelButton)
        stillRow.visibility = View.GONE
        val rowParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = gap
        }
        addView(stillRow, rowParams)
    }

    /** Show a fresh agent snapshot, or hide the view again when given null. */
    fun render(progress: AgentProgress?) {
        // Null also clears the rows, so the next snapshot builds them from zero rather than
        // reusing stale text.
        if (progress == null) {
            visibility = View.GONE
            linesBox.removeAllViews()
            stillRow.visibility = View.GONE
            return
        }
        visibility = View.VISIBLE
        syncLines(progress.lines)
        stillRow.visibility = if (progress.stillWorking) View.VISIBLE else View.GONE
        // The text is bound even while the row is hidden, so it is already current if a later
        // snapshot shows the row.
        stillText.text = progress.stillWorkingText
    }

    /**
     * Reconcile the line count in place: surplus rows are removed from the end,
     * missing rows are appended, and every row's text and colour is rebound.
     * Existing TextViews are reused instead of being recreated per snapshot.
     */
    private fun syncLines(lines: List<AgentProgress.Line>) {
        // Rows are trimmed from the end so rows 0..n-1 stay in place; e.g. going from 5 rows to 3
        // removes children 4 then 3, and going from 3 to 5 appends two fresh rows before the
        // rebind loop fills them.
        while (linesBox.childCount > lines.size) {
            linesBox.removeViewAt(linesBox.childCount - 1)
        }
        while (linesBox.childCount < lines.size) {
            val tv = TextView(context)
            TextViewCompat.setTextAppearance(tv, R.style.TextAppearance_WaterDrop_BodyMedium)
            tv.setPadding(0, gap / 2, 0, gap / 2)
            linesBox.addView(tv)
        }
        lines.forEachIndexed { index, line ->
            val tv = linesBox.getChildAt(index) as TextView
            // Each row reads as the status mark, two spaces, then the line text.
            tv.text = "${mark(line.status)}  ${line.text}"
            tv.setTextColor(
                when (line.status) {
                    AgentProgress.Status.RUNNING -> muted
                    AgentProgress.Status.DONE -> ink
                    AgentProgress.Status.FAILED -> error
                }
            )
        }
    }

    /**
     * Exhaustive over Status, so a new status value must be added both here and to the colour
     * choice in syncLines.
     */
    private fun mark(status: AgentProgress.Status): String = when (status) {
        AgentProgress.Status.RUNNING -> "·"
        AgentProgress.Status.DONE -> "✓"
        AgentProgress.Status.FAILED -> "×"
    }
}
