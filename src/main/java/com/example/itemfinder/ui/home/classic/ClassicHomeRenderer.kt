/*
 * Restyles the shared home screen for the classic skin. The constructor reads theme colors, looks
 * up the shared views, then runs `applySkin` from `init`. That step changes icons, fonts, sizes
 * and spacing, and outside the docked layout it also rebuilds the portrait header, content card
 * and dock constraints. Three listeners keep working after setup: a text watcher that
 * re-emphasizes part of the fab prompt, a pre-draw listener that matches the fab's spot shadow to
 * its tint, and a pre-draw listener that pads the state containers to clear the dock. `release`
 * detaches all three. `styleUndoBar` is called separately for each snackbar.
 */
package com.example.itemfinder.ui.home.classic

import android.animation.ValueAnimator
import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.Editable
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import com.example.itemfinder.R
import com.example.itemfinder.ui.home.HomePhase
import com.example.itemfinder.ui.home.HomeStyleRenderer
import com.example.itemfinder.ui.widget.VoiceFabLayout
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

/**
 * Presentation for the classic skin. Restyles the shared home views in place and,
 * outside the docked layout, rearranges the portrait header, content card and dock.
 */
class ClassicHomeRenderer(private val activity: Activity) : HomeStyleRenderer {

    /**
     * Screen density, read once at construction; `dp` multiplies by it and truncates toward zero,
     * so dp(16f) at density 2.625 gives 42 px.
     */
    private val density = activity.resources.displayMetrics.density
    private fun dp(v: Float) = (v * density).toInt()
    private fun color(id: Int) = ContextCompat.getColor(activity, id)
    /**
     * The cast is unchecked, so the caller must name an id that exists in the current layout and
     * has the requested view type.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> find(id: Int): T = activity.findViewById<View>(id) as T

    /**
     * With reference resolution on, a theme attribute that points at a color resource is loaded
     * through `color`, and an inline color value is used directly from `tv.data`. The fallback
     * resource is used only when the theme does not define the attribute.
     */
    private fun attr(id: Int, fallback: Int): Int {
        val tv = TypedValue()
        return if (activity.theme.resolveAttribute(id, tv, true))
            if (tv.resourceId != 0) color(tv.resourceId) else tv.data else color(fallback)
    }

    /**
     * These fields are initialized in declaration order, so the theme colors exist before
     * `tipEmphasis`, `init` and the style helpers read them.
     */
    private val ink = attr(android.R.attr.textColorPrimary, R.color.neutral_800)
    private val ink2 = attr(android.R.attr.textColorSecondary, R.color.neutral_600)

    // The neutral theme is detected by its window background; it has its own palette.
    private val neutral = attr(android.R.attr.colorBackground, R.color.background) ==
        color(R.color.neutral_theme_background)
    /**
     * Each secondary color comes from the neutral-theme variant when `neutral` holds and from the
     * default palette otherwise.
     */
    private val ink3 = color(if (neutral) R.color.neutral_theme_neutral_500 else R.color.neutral_500)
    private val lineSoft = color(if (neutral) R.color.neutral_theme_neutral_100 else R.color.neutral_100)
    private val alt = color(if (neutral) R.color.neutral_theme_surface_variant else R.color.surface_variant)
    private val rec = color(if (neutral) R.color.neutral_theme_recording_active else R.color.recording_active)

    /**
     * Primary colors come from the app's theme attributes and fall back to its color resources.
     */
    private val primary = attr(com.google.android.material.R.attr.colorPrimary, R.color.primary)
    private val primary2 = attr(com.google.android.material.R.attr.colorPrimaryVariant, R.color.primary_variant)

    /**
     * The docked layout is recognized by the presence of this row; when it is present, the
     * portrait rearrangement and the snackbar side margins are both skipped.
     */
    private val docked = activity.findViewById<View>(R.id.home_dock_tip_row) != null

    /**
     * The classic skin does not react to phase changes; all styling happens once, at construction.
     */
    override fun onPhase(phase: HomePhase) = Unit

    /**
     * The first child of the activity's content frame must be a ConstraintLayout, because
     * `layoutPortrait` edits constraints on it and inserts the divider into it.
     */
    private val root = (activity.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as ConstraintLayout
    private val dock = find<LinearLayout>(R.id.home_dock)
    private val fabTip = find<TextView>(R.id.fab_tip)
    /**
     * The four state containers are collected once so `reserveDock` can pad them all alike.
     */
    private val fab = find<FloatingActionButton>(R.id.btn_voice)
    private val stateContainers = listOf(R.id.idle_container, R.id.listening_container,
        R.id.processing_container, R.id.result_container).map { find<View>(it) }

    // Tint the fab's spot shadow was last derived from.
    private var fabShadowColor = 0

    // Re-derives the emphasized part of the fab prompt after every text change.
    private val tipEmphasis = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = Unit
        // The watcher first removes only its own marker spans, so emphasis does not pile up across
        // edits and spans set by other code stay in place. It then adds a fresh pair. Setting
        // spans does not change the characters, so this does not fire the watcher again.
        override fun afterTextChanged(s: Editable) {
            s.getSpans(0, s.length, Bold::class.java).forEach { s.removeSpan(it) }
            s.getSpans(0, s.length, Ink::class.java).forEach { s.removeSpan(it) }
            // A null range leaves the prompt with no emphasis.
            val r = ClassicSpec.tipEmphasis(s) ?: return
            // The range is inclusive but span ends are exclusive, hence `last + 1`: a range 3..6
            // spans characters 3 to 7.
            s.setSpan(Bold(), r.first, r.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            s.setSpan(Ink(ink), r.first, r.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /**
     * Returns true on every pass, so the frame always draws; the real work is `syncFabShadow`
     * spotting a changed tint.
     */
    private val fabShadowSync = ViewTreeObserver.OnPreDrawListener {
        syncFabShadow()
        true
    }

    // Cancels the pending draw whenever the state containers had to be re-padded.
    private val dockReserve = ViewTreeObserver.OnPreDrawListener {
        // When the dock height does not match the padding, the padding is changed and this draw is
        // cancelled, so the next frame is laid out with the new padding. Once every container
        // matches, or before the dock has any height, drawing goes on. The listener stays
        // registered and catches later changes in the dock's height.
        !reserveDock(dock.height)
    }

    /**
     * `init` sits after every property, so all views, colors and listeners are set up before
     * `applySkin` uses them.
     */
    init {
        applySkin()
    }

    private fun applySkin() {
        styleHeader()
        styleStates()
        styleRecordCard()
        styleDock()
        if (!docked) layoutPortrait()
    }

    /** Pads every state container to clear [height] of dock. Returns true when it
     *  changed anything. */
    private fun reserveDock(height: Int): Boolean {
        // A dock that has not been measured yet (height 0) leaves the padding alone and reports no
        // change.
        if (height <= 0) return false
        var changed = false
        for (c in stateContainers) {
            // Only bottom padding that differs is rewritten; this comparison is what lets the
            // pre-draw listener settle instead of cancelling draws forever.
            if (c.paddingBottom != height) {
                c.setPadding(c.paddingLeft, c.paddingTop, c.paddingRight, height)
                changed = true
            }
        }
        return changed
    }

    private fun styleHeader() {
        // Classic icon set for the header buttons, tinted with the secondary ink.
        mapOf(
            R.id.btn_settings to R.drawable.ic_classic_settings,
            R.id.btn_vision to R.drawable.ic_classic_camera,
            R.id.btn_item_list to R.drawable.ic_classic_list,
            R.id.btn_help to R.drawable.ic_classic_chat,
        ).forEach { (id, res) ->
            find<ImageButton>(id).apply {
                setImageResource(res)
                imageTintList = ColorStateList.valueOf(ink2)
            }
        }
        // The page title gets the primary ink in a semibold serif.
        style(find(R.id.page_title), ink, ClassicSpec.NAV_TITLE_SP, SERIF_SEMIBOLD)
    }

    private fun styleStates() {
        // Idle: narrow centered lead and hint; the last child takes the remaining space.
        val idleText = find<TextView>(R.id.idle_text)
        val idleHint = find<TextView>(R.id.idle_hint)
        // Order matters: `lead` and `hintLine` set the size and typeface first, so `narrow`
        // measures character widths in the final font.
        lead(idleText)
        hintLine(idleHint)
        narrow(idleText, ClassicSpec.LEAD_MAX_CH)
        narrow(idleHint, ClassicSpec.HINT_MAX_CH)
        (idleHint.layoutParams as ViewGroup.MarginLayoutParams).topMargin = dp(ClassicSpec.STAGE_GAP_DP)
        ((idleText.parent as LinearLayout).run { getChildAt(childCount - 1) }
            .layoutParams as LinearLayout.LayoutParams).weight = 1f

        // Listening: vertically centered, with a pill-shaped label.
        find<LinearLayout>(R.id.listening_container).gravity = Gravity.CENTER
        (find<View>(R.id.volume_wave).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = dp(ClassicSpec.STAGE_GAP_DP)
        find<TextView>(R.id.listening_label).apply {
            style(this, rec, ClassicSpec.CHIP_SP, Typeface.MONOSPACE)
            letterSpacing = ClassicSpec.CHIP_TRACKING
            // pill: faint recording-colored wash.
            background = GradientDrawable().apply {
                cornerRadius = dp(ClassicSpec.CHIP_RADIUS_DP).toFloat()
                setColor(ColorUtils.setAlphaComponent(rec, 30))
            }
            setPadding(dp(ClassicSpec.CHIP_PAD_H_DP), dp(ClassicSpec.CHIP_PAD_V_DP), dp(ClassicSpec.CHIP_PAD_H_DP), dp(ClassicSpec.CHIP_PAD_V_DP))
            (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = dp(ClassicSpec.STAGE_GAP_DP)
        }

        // The recognized speech: centered serif text in a wrap-content scroller.
        val voiceText = find<TextView>(R.id.voice_input_text)
        voiceText.apply {
            style(this, ink, ClassicSpec.LISTEN_SP, SERIF)
            // A line-spacing multiplier of 1 with no extra spacing leaves `setLineHeight` as the
            // only control over line pitch.
            setLineSpacing(0f, 1f)
            setLineHeight(sp(ClassicSpec.LISTEN_SP * ClassicSpec.LISTEN_LINE))
            gravity = Gravity.CENTER_HORIZONTAL
        }
        (voiceText.parent as ScrollView).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = ViewGroup.LayoutParams.WRAP_CONTENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                weight = 0f
                gravity = Gravity.CENTER_HORIZONTAL
            }
        }
        // The text wraps its content but cannot grow beyond about 22 digit widths, so longer
        // speech wraps into a narrow, centered column.
        voiceText.layoutParams = voiceText.layoutParams.apply { width = ViewGroup.LayoutParams.WRAP_CONTENT }
        voiceText.maxWidth = chWidth(voiceText, ClassicSpec.LISTEN_MAX_CH)

        // Processing: no spinner; the label leads and a hint line sits below it.
        find<View>(R.id.processing_spinner).visibility = View.GONE
        lead(find(R.id.processing_label))
        // The echo view is reused as a fixed hint line under the processing label, and it is
        // forced visible.
        find<TextView>(R.id.processing_echo).apply {
            setText(R.string.classic_processing_hint)
            visibility = View.VISIBLE
            hintLine(this)
            gravity = Gravity.CENTER_HORIZONTAL
            (layoutParams as ViewGroup.MarginLayoutParams).topMargin = dp(ClassicSpec.STAGE_GAP_DP)
        }
    }

    private fun styleRecordCard() {
        val card = find<MaterialCardView>(R.id.record_card)
        val pad = dp(ClassicSpec.CARD_PADDING_DP)
        card.setContentPadding(pad, pad, pad, pad)

        val title = find<TextView>(R.id.record_card_title)
        // The head row is the title's grandparent; its first child, when it is an ImageView, gets
        // the classic check icon.
        val headRow = title.parent.parent as LinearLayout
        (headRow.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = dp(ClassicSpec.CARD_HEAD_GAP_DP)
        (headRow.getChildAt(0) as? ImageView)?.setImageResource(R.drawable.ic_classic_check)
        // The card title uses a semibold face at 12.32sp in the primary ink.
        style(title, ink, ClassicSpec.CARD_TITLE_SP, SEMIBOLD)

        find<TextView>(R.id.record_card_intent).apply {
            style(this, ink3, ClassicSpec.CARD_SUB_SP, Typeface.MONOSPACE)
            letterSpacing = ClassicSpec.CARD_SUB_TRACKING
        }
        // Each field row: monospace label followed by its value.
        listOf(R.id.record_card_item, R.id.record_card_location, R.id.record_card_category).forEach { id ->
            val value = find<TextView>(id)
            // Each value's parent row holds the label at index 0; rows get 6dp of vertical
            // padding, and the values are set in a medium weight at 12.64sp.
            val row = value.parent as LinearLayout
            row.setPadding(row.paddingLeft, dp(ClassicSpec.KV_PAD_DP), row.paddingRight, dp(ClassicSpec.KV_PAD_DP))
            (row.getChildAt(0) as TextView).apply {
                style(this, ink3, ClassicSpec.KV_KEY_SP, Typeface.MONOSPACE)
                letterSpacing = ClassicSpec.KV_KEY_TRACKING
            }
            value.setTextSize(TypedValue.COMPLEX_UNIT_SP, ClassicSpec.KV_VALUE_SP)
            value.typeface = MEDIUM
        }
    }

    private fun styleDock() {
        // Prompt under the fab, centered and sized for two lines.
        style(fabTip, ink2, ClassicSpec.TIP_SP)
        fabTip.setLineSpacing(0f, 1f); fabTip.setLineHeight(sp(ClassicSpec.TIP_SP * ClassicSpec.TIP_LINE))
        // The minimum height is 2.2 text sizes, so a one-line prompt keeps the height of two
        // lines. For example, 12.16sp at scale 2 is 24 px, and the minimum becomes 52 px.
        fabTip.minHeight = (sp(ClassicSpec.TIP_SP) * ClassicSpec.TIP_MIN_EM).toInt()
        fabTip.gravity = Gravity.CENTER
        fabTip.layoutParams = fabTip.layoutParams.apply { width = ViewGroup.LayoutParams.WRAP_CONTENT }
        fabTip.maxWidth = chWidth(fabTip, ClassicSpec.TIP_MAX_CH)
        // The watcher acts only on later text changes; emphasis is recomputed each time the prompt
        // text is set.
        fabTip.addTextChangedListener(tipEmphasis)

        // Swap the shared voice icons for the classic set.
        find<VoiceFabLayout>(R.id.voice_fab_layout).iconMap = { res -> when (res) {
            R.drawable.ic_mic -> R.drawable.ic_classic_mic
            R.drawable.ic_sparkle -> R.drawable.ic_classic_sparkle
            R.drawable.ic_stop -> R.drawable.ic_classic_stop
            else -> res
        } }
        // No ambient shadow; the spot shadow follows the fab's own tint.
        fab.outlineAmbientShadowColor = Color.TRANSPARENT
        // Shadow syncing runs on every pre-draw of the fab, so tint changes made anywhere are
        // picked up before the frame is drawn.
        fab.viewTreeObserver.addOnPreDrawListener(fabShadowSync)
    }

    // Re-tints the spot shadow only when the button's tint changes.
    private fun syncFabShadow() {
        // A null tint list skips syncing. Since `fabShadowColor` starts at 0, a first tint of
        // exactly 0 writes nothing.
        fab.backgroundTintList?.defaultColor?.let { argb ->
            if (argb != fabShadowColor) {
                fabShadowColor = argb
                fab.outlineSpotShadowColor = ColorUtils.setAlphaComponent(argb, 178)
            }
        }
    }

    /** Portrait layout: settings at the start corner, help at the end corner, the title
     *  centered between them on one line, a full-width hairline below, and the content
     *  card flattened into the page. */
    private fun layoutPortrait() {
        val settings = find<View>(R.id.btn_settings)
        val help = find<View>(R.id.btn_help)
        val title = find<View>(R.id.page_title)
        // Corner inset that puts the icon glyphs on the 16dp page margin.
        val middleInset = dp(ClassicSpec.NAV_SIDE_DP) - (settings.layoutParams.width - dp(ClassicSpec.NAV_ICON_DP)) / 2
        (settings.layoutParams as ConstraintLayout.LayoutParams).apply {
            // `middleInset` centers the glyph on the page margin for a fixed button width. A 40dp
            // button gives 16 − (40 − 16)/2 = 4dp, and a 48dp button gives 0. Negative results are
            // clamped to 0.
            endToEnd = ConstraintLayout.LayoutParams.UNSET; startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            marginEnd = 0; marginStart = middleInset.coerceAtLeast(0)
        }.also { settings.layoutParams = it }
        (help.layoutParams as ConstraintLayout.LayoutParams).apply {
            endToStart = ConstraintLayout.LayoutParams.UNSET; endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            marginEnd = middleInset.coerceAtLeast(0)
        }.also { help.layoutParams = it }
        (title as TextView).apply {
            maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            // Six button widths are kept clear of the title. A 1080 px screen with 126 px buttons
            // leaves 1080 − 756 = 324 px, and longer titles end in an ellipsis.
            maxWidth = (activity.resources.displayMetrics.widthPixels - settings.layoutParams.width * 6)
                .coerceAtLeast(0)
            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                topToBottom = ConstraintLayout.LayoutParams.UNSET
                topToTop = settings.id; bottomToBottom = settings.id
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID; endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                marginStart = 0
                topMargin = 0
            }
        }
        // One full-width hairline under the header row.
        val divider = View(activity).apply {
            id = View.generateViewId()
            setBackgroundColor(lineSoft)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        // Inserting the hairline at the content card's index places it just below the card in
        // child order, so the card draws over it.
        val opaque = root.indexOfChild(find<View>(R.id.content_card))
        // A width of 0 combined with start and end constraints on the parent makes the hairline
        // span the whole width.
        root.addView(divider, opaque, ConstraintLayout.LayoutParams(0, dp(ClassicSpec.NAV_RULE_DP)).apply {
            topToBottom = settings.id
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
        })
        // The content card loses its fill, stroke, elevation and margins and hangs
        // directly below the hairline.
        find<MaterialCardView>(R.id.content_card).apply {
            setCardBackgroundColor(Color.TRANSPARENT)
            strokeWidth = 0; cardElevation = 0f; clipToOutline = false
            setContentPadding(0, 0, 0, 0)
            layoutParams = (layoutParams as ConstraintLayout.LayoutParams).apply {
                topToBottom = divider.id
                marginStart = 0; marginEnd = 0; topMargin = 0; bottomMargin = 0
            }
            (getChildAt(0) as FrameLayout).let { it.setPaddingRelative(dp(ClassicSpec.STAGE_SIDE_DP), dp(ClassicSpec.STAGE_TOP_DP), dp(ClassicSpec.STAGE_SIDE_DP), it.paddingBottom) }
        }
        find<ViewGroup>(R.id.content_card).clipChildren = false
        root.clipChildren = false; root.clipToPadding = false

        // Dock sits 38dp above the bottom, counting the padding of its frame.
        val dockFrame = dock.parent as FrameLayout
        // The frame's own bottom padding is subtracted so the total comes to 38dp. A 10dp frame
        // padding leaves 28dp on the dock, clamped at 0.
        dock.setPadding(dock.paddingLeft, dock.paddingTop, dock.paddingRight,
            (dp(ClassicSpec.DOCK_BOTTOM_LIFTED_DP) - dockFrame.paddingBottom).coerceAtLeast(0))
        // `fabInset` is half the gap between the fab layout's height and the fab's size. With 88
        // and 56, it is 16, so the tip row's 20dp margin shrinks to 4dp and the spacing is
        // measured from the fab itself.
        val voiceFab = find<View>(R.id.voice_fab_layout)
        // Vertical slack between the fab layout and the fab itself.
        val fabInset = (activity.resources.getDimensionPixelSize(R.dimen.voice_fab_height)
            - activity.resources.getDimensionPixelSize(R.dimen.fab_size)) / 2
        (fabTip.parent as View).let { tipRow ->
            (tipRow.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = dp(20f) - fabInset
            tipRow.requestLayout()
        }
        find<View>(R.id.result_container).let {
            it.setPadding(it.paddingLeft, dp(4f), it.paddingRight, it.paddingBottom)
        }
        // The layout is requested again after these margin and padding edits; the dock height is
        // reserved only after measurement, by `dockReserve`.
        voiceFab.requestLayout()
        // Reserve the measured dock height in the state containers once it is laid out.
        dock.viewTreeObserver.addOnPreDrawListener(dockReserve)
    }

    override fun styleUndoBar(snackbar: Snackbar) {
        // The background has two layers: a rounded surface and a clipped primary rail. Layer index
        // 1 is the rail in every call below.
        val view = snackbar.view
        // Rounded surface with a 2dp primary rail along the bottom that drains over
        // the snackbar's duration.
        view.background = LayerDrawable(arrayOf<Drawable>(
            GradientDrawable().apply {
                cornerRadius = dp(ClassicSpec.UNDO_RADIUS_DP).toFloat()
                setColor(alt)
            },
            ClipDrawable(ColorDrawable(primary), Gravity.START, ClipDrawable.HORIZONTAL).apply {
                // A ClipDrawable level runs from 0 to 10000; the full level shows the whole rail.
                level = FULL_LEVEL
            },
        )).apply {
            // The rail is pinned to the bottom edge, fills the width, and is 2dp tall.
            setLayerGravity(1, Gravity.BOTTOM or Gravity.FILL_HORIZONTAL)
            setLayerHeight(1, dp(ClassicSpec.UNDO_TRACK_DP))
        }
        // The tint list is cleared so the snackbar's own tint does not recolor both layers.
        view.backgroundTintList = null
        // The rail is read back from the installed drawable so the animator below drives the layer
        // that is actually shown.
        val rail = (view.background as LayerDrawable).getDrawable(1)
        view.elevation = 0f
        view.clipToOutline = true
        // Side margins of 20dp apply only outside the docked layout, and only when the snackbar's
        // params support margins.
        if (!docked) {
            (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.leftMargin = dp(20f)
                it.rightMargin = dp(20f)
                view.layoutParams = it
            }
        }
        snackbar.setTextColor(ink)
        snackbar.setActionTextColor(primary2)
        view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, ClassicSpec.UNDO_TEXT_SP)
            typeface = SEMIBOLD
            setPaddingRelative(dp(ClassicSpec.UNDO_PAD_H_DP), dp(ClassicSpec.UNDO_PAD_V_DP), paddingEnd, dp(ClassicSpec.UNDO_PAD_V_DP))
        }
        val action = view.findViewById<TextView>(com.google.android.material.R.id.snackbar_action)?.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, ClassicSpec.UNDO_ACTION_SP)
            typeface = MONO_BOLD
            letterSpacing = ClassicSpec.UNDO_ACTION_TRACKING
        }
        view.setPadding(0, 0, 0, 0)
        // The action's parent gets end padding so the action text ends 13dp from the edge,
        // counting the action's own end padding.
        action?.let {
            (it.parent as? View)?.setPaddingRelative(0, 0, (dp(ClassicSpec.UNDO_PAD_H_DP) - it.paddingEnd).coerceAtLeast(0), 0)
        }
        // Animating the level from 10000 down to 0 with START gravity shrinks the rail toward its
        // start edge.
        val countdown = ValueAnimator.ofInt(FULL_LEVEL, 0).apply {
            addUpdateListener { rail.level = it.animatedValue as Int }
            // Snackbar's LENGTH_SHORT, LENGTH_LONG and LENGTH_INDEFINITE are 0 or negative, so
            // they clamp to 0, and the rail then stays full. An explicit 4000 ms duration drains
            // 2500 levels per second.
            duration = snackbar.duration.toLong().coerceAtLeast(0L)
            interpolator = LinearInterpolator()
        }
        snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onShown(transientBottomBar: Snackbar?) {
                // A zero duration never starts the animator, which leaves the rail full.
                if (countdown.duration > 0L) countdown.start()
            }

            override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                // Cancelling on dismissal stops updates to a drawable that is no longer shown.
                countdown.cancel()
            }
        })
    }

    /**
     * Removing a listener from a dead ViewTreeObserver throws, hence the `isAlive` checks.
     */
    override fun release() {
        fabTip.removeTextChangedListener(tipEmphasis)
        if (dock.viewTreeObserver.isAlive) dock.viewTreeObserver.removeOnPreDrawListener(dockReserve)
        if (fab.viewTreeObserver.isAlive) fab.viewTreeObserver.removeOnPreDrawListener(fabShadowSync)
    }

    // Marker spans, so the prompt watcher can find and remove its own emphasis.
    private class Ink(c: Int) : ForegroundColorSpan(c)
    /**
     * Because `getSpans` matches by class, these private subclasses keep the watcher from removing
     * color or typeface spans that other code set.
     */
    private class Bold : TypefaceSpan(SEMIBOLD)

    private companion object {
        /**
         * This is the largest Drawable level, which a ClipDrawable draws as fully visible.
         */
        const val FULL_LEVEL = 10000
        const val RIGHT_ACTIONS = 3
        /**
         * The weighted `Typeface.create` takes a numeric weight: 500 medium, 600 semibold, 700
         * bold.
         */
        val SEMIBOLD: Typeface = Typeface.create(Typeface.DEFAULT, 600, false)
        val MEDIUM: Typeface = Typeface.create(Typeface.DEFAULT, 500, false)
        val SERIF: Typeface = Typeface.SERIF
        val SERIF_SEMIBOLD: Typeface = Typeface.create(Typeface.SERIF, 600, false)
        val MONO_BOLD: Typeface = Typeface.create(Typeface.MONOSPACE, 700, false)
    }

    /**
     * The lead style is semibold, 14.4sp, with a fixed 20.88sp line height.
     */
    private fun lead(tv: TextView) {
        style(tv, ink, ClassicSpec.LEAD_SP, SEMIBOLD)
        tv.setLineSpacing(0f, 1f); tv.setLineHeight(sp(ClassicSpec.LEAD_SP * ClassicSpec.LEAD_LINE))
    }

    // Supporting caption: quieter color and smaller size than the lead.
    private fun hintLine(tv: TextView) {
        style(tv, ink3, ClassicSpec.HINT_SP); tv.setLineSpacing(0f, 1f); tv.setLineHeight(sp(ClassicSpec.HINT_SP * ClassicSpec.HINT_LINE))
    }

    // Wrap-content, horizontally centered, capped at [ch] character widths.
    private fun narrow(tv: TextView, ch: Int) {
        (tv.layoutParams as LinearLayout.LayoutParams).apply {
            width = ViewGroup.LayoutParams.WRAP_CONTENT; gravity = Gravity.CENTER_HORIZONTAL
        }.also { tv.layoutParams = it }
        // `chWidth` is measured from the paint at call time, so it must run after the text size
        // and typeface are final.
        tv.maxWidth = chWidth(tv, ch)
    }

    // Pixel width of [ch] "0" glyphs in the view's current font.
    private fun chWidth(tv: TextView, ch: Int) = (tv.paint.measureText("0") * ch).toInt()

    // sp -> px at the current font scale.
    private fun sp(v: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, v, activity.resources.displayMetrics).toInt()

    /**
     * A null typeface keeps the view's current face and changes only the color and size.
     */
    private fun style(tv: TextView, color: Int, sp: Float, typeface: Typeface? = null) {
        tv.setTextColor(color); tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        if (typeface != null) tv.typeface = typeface
    }
}
