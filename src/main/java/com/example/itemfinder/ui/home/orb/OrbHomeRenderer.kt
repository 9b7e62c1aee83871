/*
 * Restyles and animates an existing home screen so its voice button becomes an orb over an
 * animated mist backdrop. Construction looks up the home views once and restyles them with the
 * skin's colours and sizes. When the layout has no dock tip row, it also listens to root layouts
 * to measure where the orb, idle copy, tip, result card and live text belong. The host then drives
 * the renderer through onPhase, onVolume, onResume and release. onPhase records the phase and
 * runs, in order, the orb pose, the text entrances, the label blink, the processing echo and the
 * result card's rise or reset. Pixel offsets measured by layoutStage are shared with the phase
 * animations through fields, so a later phase reuses the last measurement.
 */
package com.example.itemfinder.ui.home.orb

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.Spannable
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.style.CharacterStyle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat
import androidx.core.view.doOnPreDraw
import com.example.itemfinder.R
import com.example.itemfinder.ui.home.CoachTarget
import com.example.itemfinder.ui.home.HomePhase
import com.example.itemfinder.ui.home.HomeStyleRenderer
import com.example.itemfinder.ui.widget.CoachMarkOverlay
import com.example.itemfinder.ui.widget.VoiceFabLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar
import java.util.Calendar
import kotlin.math.min

/**
 * Home skin that draws the voice button as an orb over an animated mist backdrop.
 *
 * The renderer only restyles and animates the existing home views; it follows the [HomePhase]
 * it is told about in [onPhase].
 */
class OrbHomeRenderer(private val activity: Activity) : HomeStyleRenderer {

    /**
     * Pixels per dp, read once; dp() multiplies by it, so 22dp is 44px at a density of 2.
     */
    private val density = activity.resources.displayMetrics.density

    /** Night variant, from the live configuration. */
    private val night =
        activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES

    /** True when the layout keeps the voice button in the bottom dock (it has a dock tip row). */
    private val docked = activity.findViewById<View>(R.id.home_dock_tip_row) != null

    /**
     * Resolves a colour resource against the activity's current theme and configuration.
     */
    private fun color(id: Int): Int = ContextCompat.getColor(activity, id)

    /**
     * All palette colours are resolved once at construction, so they follow the day or night
     * configuration that was active then.
     */
    private val ink = color(R.color.home_orb_ink)
    private val ink2 = color(R.color.home_orb_ink2)
    private val hint = color(R.color.home_orb_hint)
    private val primary = color(R.color.home_orb_primary)
    private val rec = color(R.color.home_orb_rec)
    private val surface = color(R.color.home_orb_surface)
    private val chip = color(R.color.home_orb_chip)
    private val bg = color(R.color.home_orb_bg)
    private val inv = color(R.color.home_orb_inv)
    private val onInv = color(R.color.home_orb_on_inv)
    private val invAct = color(R.color.home_orb_inv_act)

    @Suppress("UNCHECKED_CAST")
    private fun <T : View> find(id: Int): T = activity.findViewById(id)

    /**
     * The first child of the content frame is the inflated layout root; the skin paints it and
     * measures every position against it.
     */
    private val root = activity
        .findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

    /**
     * Every view below is looked up once at construction, so the layout must already be set on the
     * activity when the renderer is created.
     */
    private val voiceFabLayout: VoiceFabLayout = find(R.id.voice_fab_layout)
    private val dock: LinearLayout = find(R.id.home_dock)
    private val greeting: TextView = find(R.id.home_greeting)
    private val idleText: TextView = find(R.id.idle_text)
    private val idleHint: TextView = find(R.id.idle_hint)

    private val listeningContainer: LinearLayout = find(R.id.listening_container)
    private val listeningLabel: TextView = find(R.id.listening_label)
    private val voiceInputText: TextView = find(R.id.voice_input_text)

    private val processingContainer: LinearLayout = find(R.id.processing_container)
    private val processingLabel: TextView = find(R.id.processing_label)
    private val processingEcho: TextView = find(R.id.processing_echo)

    private val resultContainer: LinearLayout = find(R.id.result_container)
    private val voiceResultText: TextView = find(R.id.voice_result_text)
    private val recordCardStack: LinearLayout = find(R.id.record_card_stack)
    private val recordCard: MaterialCardView = find(R.id.record_card)

    /**
     * The row that holds the tip text; layoutStage measures its bottom, while moveTip translates
     * only the text inside it.
     */
    private val fabTipRow: View = find<View>(R.id.fab_tip).parent as View
    private val fabTipText: View = find(R.id.fab_tip)

    /** The labels whose leading dot blinks while listening or processing. */
    private val liveLabels = listOf(listeningLabel, processingLabel)

    /**
     * Both custom views are created here but only placed by applySkin: the mist goes into the
     * backdrop and the orb into the voice button's look.
     */
    private val mist = MistBackgroundView(activity)
    private val orb = OrbView(activity)

    /**
     * Null until the first onPhase; a null previous phase makes that first change apply without
     * animation.
     */
    private var phase: HomePhase? = null
    /**
     * Set when listening starts and cleared by startBreathe, so the processing echo only repeats
     * text heard since the last processing phase.
     */
    private var heardSinceProcessing = false

    // Measured from the laid-out stage in [layoutStage]: [stageLiftPx] lifts the orb,
    // [leadShiftPx] moves the idle copy beneath it.
    private var stageLiftPx = 0f
    private var leadShiftPx = 0f
    // The tip's resting offset, and the offset it was last moved to.
    private var tipShiftPx = 0f
    /**
     * Null until the tip is first moved, so the first moveTip call always applies its offset.
     */
    private var tipTarget: Float? = null

    /**
     * The running entrance animators of the idle copy, kept so a new measurement can cancel them
     * before their target goes stale.
     */
    private val leadAnimators = mutableListOf<Animator>()
    private var blinkAnimator: ValueAnimator? = null
    private var breatheAnimator: Animator? = null
    /**
     * The alpha and spring animators of the result card's rise; resetResultCard cancels them.
     */
    private val riseAnimators = mutableListOf<Animator>()

    // Template for the live labels' leading dot; each label gets its own copy.
    private val blinkDot = GradientDrawable().apply {
        // A 7dp white circle; styleLabel tints each copy in its label's colour, so white only
        // serves as the base.
        shape = GradientDrawable.OVAL
        setSize(dp(7f).toInt(), dp(7f).toInt())
        setColor(Color.WHITE)
    }

    /**
     * Fires on every layout change of the root, including those caused by layoutStage's own margin
     * and padding updates.
     */
    private val stageLayoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        layoutStage()
    }

    /**
     * applySkin runs before the listener is added, so the first measured layout already has the
     * skin's sizes and margins.
     */
    init {
        applySkin()
        // The docked variant keeps the orb in the dock, so there is no stage to lay out.
        if (!docked) root.addOnLayoutChangeListener(stageLayoutListener)
        // Sets the greeting for the current hour; onResume repeats this so the text can change
        // while the screen stays alive.
        refreshGreeting()
    }

    // --- skin -------------------------------------------------------------------

    private fun applySkin() {
        // The mist is added to the backdrop frame at full size, so it sits behind the other home
        // content.
        find<FrameLayout>(R.id.home_backdrop)
            .addView(mist, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        // Status and navigation bars take the page colour.
        root.setBackgroundColor(bg)
        // Both system bars get the page background colour, so they blend into the page edge to
        // edge.
        activity.window.statusBarColor = bg
        activity.window.navigationBarColor = bg
        // Dark bar icons on the light background, light icons at night.
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)?.apply {
            isAppearanceLightStatusBars = !night
            isAppearanceLightNavigationBars = !night
        }

        find<MaterialCardView>(R.id.content_card).apply {
            // The content card loses its fill, stroke and elevation, leaving the mist visible
            // behind the content.
            setCardBackgroundColor(Color.TRANSPARENT)
            strokeWidth = 0
            cardElevation = 0f
            // The orb may draw beyond this card.
            clipToPadding = false
            clipChildren = false
            clipToOutline = false
        }

        // Text sizes are set in sp, so they scale with the user's font scale.
        styleHeader()
        style(idleText, ink, 24f, SEMIBOLD)
        style(idleHint, ink2, 15f)
        (idleHint.layoutParams as ViewGroup.MarginLayoutParams).topMargin = dp(10f).toInt()
        (idleText.parent as? ViewGroup)?.apply {
            clipChildren = false
            setPaddingRelative(0, paddingTop, 0, paddingBottom)
        }?.toScreenSides(30f)

        // The orb itself shows the volume, so the wave view is hidden.
        find<View>(R.id.volume_wave).visibility = View.GONE

        // The listening and processing containers keep their existing views, which are recentred
        // and restyled; only the spinner and the wave are hidden.
        listeningContainer.gravity = Gravity.CENTER_HORIZONTAL
        styleLabel(listeningLabel, rec)
        styleSay(voiceInputText)
        // The watcher fades in each newly recognised stretch of the live transcript.
        voiceInputText.addTextChangedListener(CharFadeIn(voiceInputText))
        listeningContainer.toScreenSides(28f)

        find<View>(R.id.processing_spinner).visibility = View.GONE
        processingContainer.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        styleLabel(processingLabel, primary)
        // The echo is always visible; startBreathe fills it with the heard text or leaves it
        // empty.
        processingEcho.visibility = View.VISIBLE
        styleSay(processingEcho)
        processingContainer.toScreenSides(28f)

        styleResultCard()
        style(find(R.id.fab_tip), ink2, 14f)
        // The dismiss button is styled in place first, so it keeps that style when the stage
        // variant moves it.
        styleOutlinePill(find(R.id.btn_result_dismiss))

        if (!docked) {
            // The dismiss button moves into the result card, aligned to its end.
            val dismiss = find<MaterialButton>(R.id.btn_result_dismiss)
            (dismiss.parent as ViewGroup).removeView(dismiss)
            // Moved into the result container, the dismiss button is laid out after the card's
            // content and rises with the card.
            resultContainer.addView(
                dismiss,
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                    gravity = Gravity.END
                    topMargin = dp(18f).toInt()
                },
            )

            // The dock fills the screen and keeps the orb at its bottom centre.
            dock.layoutParams = dock.layoutParams.apply { height = MATCH_PARENT }
            // The dock fills the screen height and pins the orb to its bottom centre; applyPose
            // then lifts it from there by translation.
            dock.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        }

        // Sizes follow the variant: the docked one uses the dock's dimensions.
        voiceFabLayout.installLook(
            OrbFabLook(
                orb,
                if (docked) {
                    // The docked variant reads its sizes from dimension resources, while the stage
                    // variant uses fixed sizes of 280, 150 and 34dp.
                    activity.resources.getDimensionPixelSize(R.dimen.voice_fab_height)
                } else {
                    dp(280f).toInt()
                },
                if (docked) {
                    activity.resources.getDimensionPixelSize(R.dimen.fab_size)
                } else {
                    dp(150f).toInt()
                },
                if (docked) {
                    activity.resources.getDimensionPixelSize(R.dimen.fab_icon_size)
                } else {
                    dp(34f).toInt()
                },
            ),
        )
    }

    /**
     * The header: the four action buttons get orb glyphs and sit on one rounded pill, and the
     * greeting and page title are restyled beside it.
     */
    private fun styleHeader() {
        // Each button gets a 44dp square slot, and the pill surrounds the four slots with a 3dp
        // inset.
        val slot = dp(44f).toInt()
        val inset = dp(3f)

        val actions = mapOf(
            R.id.btn_vision to R.drawable.ic_orb_cam,
            R.id.btn_item_list to R.drawable.ic_orb_list,
            R.id.btn_help to R.drawable.ic_orb_chat,
            R.id.btn_settings to R.drawable.ic_orb_set,
        )
        // Each button gets a glyph tinted ink2 and is pushed down by 9dp plus the inset, so it
        // sits inside the pill; only settings gets an end margin.
        for ((id, glyph) in actions) {
            find<ImageButton>(id).apply {
                setImageResource(glyph)
                imageTintList = ColorStateList.valueOf(ink2)
                layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
                    width = slot
                    height = slot
                    topMargin = (dp(9f) + inset).toInt()
                    if (id == R.id.btn_settings) marginEnd = (dp(16f) + inset).toInt()
                }
            }
        }

        // One pill behind all buttons, with the inset around them.
        find<View>(R.id.home_actions_pill).apply {
            visibility = View.VISIBLE
            layoutParams = layoutParams.apply {
                // With four actions at density 1, the pill is 44 × 4 + 6 = 182dp wide and 44 + 6 =
                // 50dp tall.
                width = (slot * actions.size + 2 * inset).toInt()
                height = (slot + 2 * inset).toInt()
            }
            background = GradientDrawable().apply {
                cornerRadius = dp(18f)
                // Alpha 140 of 255 makes the pill fill a little more than half opaque, and the
                // stroke at alpha 15 stays faint.
                setColor(ColorUtils.setAlphaComponent(surface, 140))
                setStroke(dp(1f).toInt(), ColorUtils.setAlphaComponent(ink, 15))
            }
        }

        // The greeting is forced visible here, so this skin always shows it.
        greeting.visibility = View.VISIBLE
        style(greeting, ink2, 15f)
        val title = find<TextView>(R.id.page_title)
        style(title, ink, 20f, SEMIBOLD)

        // With font padding removed, the text line heights alone determine the block's height in
        // the estimate below.
        listOf(greeting, title).forEach { it.includeFontPadding = false }
        // Approximate height of the greeting + title block, which grows with the font scale.
        val blockDp = activity.resources.configuration.fontScale * 42f + 1f
        (greeting.layoutParams as ViewGroup.MarginLayoutParams).apply {
            // At a font scale of 1 the block is 43dp, so the greeting's top margin is (50 − 43) /
            // 2 + 9 = 12.5dp; large scales clamp it at zero.
            marginStart = dp(24f).toInt()
            // Centres the block in a 50dp band starting 9dp down.
            topMargin = dp((50f - blockDp) / 2f + 9f).toInt().coerceAtLeast(0)
        }
        (title.layoutParams as ViewGroup.MarginLayoutParams).apply {
            marginStart = dp(24f).toInt()
            // The title sits 1dp under the greeting and shares its 24dp start margin, so both
            // lines align.
            topMargin = dp(1f).toInt()
        }
    }

    /** The result card: a translucent rounded sheet with a soft shadow near the top of the screen. */
    private fun styleResultCard() {
        // Alpha 214 of 255 lets a little mist show through the card.
        resultContainer.background = GradientDrawable().apply {
            cornerRadius = dp(30f)
            setColor(ColorUtils.setAlphaComponent(surface, 214))
        }
        resultContainer.elevation = dp(24f)
        // The card casts only a spot shadow tinted with ink; its ambient shadow is cleared.
        resultContainer.outlineSpotShadowColor = ColorUtils.setAlphaComponent(ink, 76)
        resultContainer.outlineAmbientShadowColor = Color.TRANSPARENT
        // The old bottom padding becomes the card's bottom margin.
        val bottomInset = resultContainer.paddingBottom
        // The padding is overwritten here, so bottomInset must be read before this line.
        resultContainer.setPadding(dp(22f).toInt(), dp(22f).toInt(), dp(22f).toInt(), dp(18f).toInt())
        (resultContainer.layoutParams as? FrameLayout.LayoutParams)?.let {
            // The card wraps its content and hangs from the top; layoutStage later sets its top
            // margin.
            it.height = WRAP_CONTENT
            it.gravity = Gravity.TOP
            it.bottomMargin = bottomInset
            resultContainer.layoutParams = it
        }
        resultContainer.toScreenSides(20f)

        val label = find<TextView>(R.id.result_label)
        style(label, ink, 13f, SEMIBOLD)
        label.background = GradientDrawable().apply {
            // A radius of 999dp exceeds half of any chip's height, so the label is drawn as a
            // fully rounded pill.
            cornerRadius = dp(999f)
            setColor(chip)
        }
        label.setPadding(dp(10f).toInt(), dp(5f).toInt(), dp(10f).toInt(), dp(5f).toInt())
        (label.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = dp(14f).toInt()

        // The layout changes run before the colours, because restyleResultCard reaches the title
        // chip's glyph through the header that layoutRecordCard reshapes.
        layoutRecordCard()
        restyleResultCard()

        style(voiceResultText, ink, 17f)
        voiceResultText.setLineSpacing(0f, 1f)
        // The line height is 17 × 1.7 = 28.9sp, truncated to whole pixels by sp().
        voiceResultText.lineHeight = sp(17f * 1.7f)
        // Cards are added to the stack at runtime; style each as it arrives.
        recordCardStack.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            // Only MaterialCardView children are restyled; other views added to the stack are left
            // as they are.
            override fun onChildViewAdded(parent: View, child: View) {
                (child as? MaterialCardView)?.let(::styleStackedCard)
            }

            override fun onChildViewRemoved(parent: View, child: View) = Unit
        })
    }

    /**
     * Rearranges the record card: the title row becomes a chip with a check glyph, the field
     * rows lose their leading icons and the plain divider views are hidden.
     */
    private fun layoutRecordCard() {
        // The record card drops its own box, so its text sits directly on the result container's
        // surface.
        recordCard.setCardBackgroundColor(Color.TRANSPARENT)
        recordCard.strokeWidth = 0
        recordCard.cardElevation = 0f
        recordCard.setContentPadding(0, 0, 0, 0)

        // The title's parent is the title box and its grandparent is the header row; the code
        // assumes this nesting and the casts fail if it differs.
        val title = find<TextView>(R.id.record_card_title)
        val titleBox = title.parent as ViewGroup
        val header = titleBox.parent as LinearLayout
        header.background = GradientDrawable().apply {
            cornerRadius = dp(999f)
            setColor(chip)
        }
        header.layoutParams = (header.layoutParams as LinearLayout.LayoutParams).apply {
            width = WRAP_CONTENT
            bottomMargin = 0
        }
        header.setPaddingRelative(dp(8f).toInt(), dp(5f).toInt(), dp(10f).toInt(), dp(5f).toInt())
        (header.getChildAt(0) as? ImageView)?.apply {
            setImageResource(R.drawable.ic_orb_check)
            background = null
            setPadding(0, 0, 0, 0)
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = dp(16f).toInt()
                height = dp(16f).toInt()
                marginEnd = dp(6f).toInt()
            }
        }
        // With zero weight and wrapped width, the title box no longer stretches, so the chip ends
        // right after the title.
        titleBox.layoutParams = (titleBox.layoutParams as LinearLayout.LayoutParams).apply {
            width = WRAP_CONTENT
            weight = 0f
        }
        style(title, ink, 13f, SEMIBOLD)
        // The intent line is hidden, so only the title chip and the three field rows remain.
        find<View>(R.id.record_card_intent).visibility = View.GONE

        val item = find<TextView>(R.id.record_card_item)
        val location = find<TextView>(R.id.record_card_location)
        val category = find<TextView>(R.id.record_card_category)
        // The three field rows get top gaps of 14, 6 and 4dp; each row's first child, its icon, is
        // hidden.
        for ((tv, topDp) in listOf(item to 14f, location to 6f, category to 4f)) {
            val row = tv.parent as LinearLayout
            row.getChildAt(0).visibility = View.GONE
            row.setPadding(0, dp(topDp).toInt(), 0, 0)
            tv.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }
        // Plain View children of the card body are dividers.
        val body = header.parent as ViewGroup
        for (i in 0 until body.childCount) {
            val child = body.getChildAt(i)
            // The exact class check matches only plain View instances, so subclasses such as text
            // or images are never hidden here.
            if (child.javaClass == View::class.java) child.visibility = View.GONE
        }

        // The item name is the largest text at 30sp, and the location is in the primary colour.
        style(item, ink, 30f, SEMIBOLD)
        style(location, primary, 17f, MEDIUM)
        location.compoundDrawablePadding = dp(6f).toInt()
        style(category, ink2, 14f)
        (find<View>(R.id.record_card_edit) as? MaterialButton)?.let(::styleOutlinePill)
    }

    /** A stacked card: no box, just its text on the result surface. */
    private fun styleStackedCard(card: MaterialCardView) {
        // Mirrors the record card's flattening, so stacked cards look like further entries on the
        // same surface.
        card.setCardBackgroundColor(Color.TRANSPARENT)
        card.strokeWidth = 0
        card.cardElevation = 0f
        card.elevation = 0f
        card.setContentPadding(0, 0, 0, 0)
        (card.layoutParams as? LinearLayout.LayoutParams)?.let {
            // A negative top margin is replaced with a 12dp gap; zero or positive margins stay as
            // they are.
            if (it.topMargin < 0) it.topMargin = dp(12f).toInt()
            card.layoutParams = it
        }
        // Each part is looked up by id and skipped if absent, so cards without some of these views
        // are still styled.
        card.findViewById<TextView>(R.id.stack_name)?.let {
            style(it, ink, 30f, SEMIBOLD)
        }
        card.findViewById<TextView>(R.id.stack_meta)?.let { style(it, ink2, 14f) }
        card.findViewById<TextView>(R.id.stack_index)?.let { style(it, hint, 13f) }
        card.findViewById<ImageView>(R.id.stack_icon)?.apply {
            setImageResource(R.drawable.ic_orb_check)
            imageTintList = ColorStateList.valueOf(primary)
            backgroundTintList = ColorStateList.valueOf(chip)
        }
    }

    /** Re-applies the skin's colours to the record card; also run when the phase turns to RESULT. */
    override fun restyleResultCard() {
        // Title and item text become ink, the location becomes primary, and every other text under
        // the card becomes ink2.
        recolor(
            recordCard,
            inkIds = setOf(
                R.id.record_card_title, R.id.record_card_item,
            ),
            primaryIds = setOf(R.id.record_card_location),
        )
        find<TextView>(R.id.record_card_location).apply {
            // The pin drawable is mutated before tinting so the tint stays on this copy, and it is
            // given fixed 18dp bounds.
            val d = ContextCompat.getDrawable(activity, R.drawable.ic_orb_pin)?.mutate()?.apply {
                setBounds(0, 0, dp(18f).toInt(), dp(18f).toInt())
                setTint(primary)
            }
            // Only the start drawable is replaced; the end drawable at index 2 is kept, and the
            // top and bottom ones are cleared.
            setCompoundDrawablesRelative(d, null, compoundDrawablesRelative[2], null)
            compoundDrawableTintList = ColorStateList.valueOf(primary)
        }
        // The check glyph at the start of the title chip is drawn in ink.
        val header = find<View>(R.id.record_card_title).parent.parent as ViewGroup
        (header.getChildAt(0) as? ImageView)?.imageTintList = ColorStateList.valueOf(ink)
    }

    /**
     * The docked variant returns no anchor for the undo bar; the stage variant anchors it to the
     * tip row.
     */
    override fun undoAnchor(): View? = if (docked) null else fabTipRow

    /**
     * The coach mark circles the voice button and uses the orb-specific hold instruction.
     */
    override fun coachTarget(): CoachTarget =
        CoachTarget(find(R.id.btn_voice), CoachMarkOverlay.Shape.CIRCLE, R.string.coach_hold_body_orb)

    // --- type feel ------------------------------------------------------------

    private fun style(tv: TextView, color: Int, textSp: Float, typeface: Typeface? = null) {
        // The typeface is changed only when one is passed, so plain calls keep the view's current
        // typeface.
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp)
        if (typeface != null) tv.typeface = typeface
    }

    /** A live label with a blinking dot before the text. */
    private fun styleLabel(tv: TextView, color: Int) {
        // The label is 14sp semibold with 0.08em letter spacing and an 8dp gap between the dot and
        // the text.
        style(tv, color, 14f, SEMIBOLD)
        tv.letterSpacing = 0.08f
        tv.compoundDrawablePadding = dp(8f).toInt()
        // Each label gets its own mutated copy of the dot, so changing one label's alpha does not
        // affect the template or the other label.
        tv.setCompoundDrawablesRelativeWithIntrinsicBounds(
            blinkDot.constantState?.newDrawable()?.mutate(), null, null, null,
        )
        // The tint recolours the white dot to the label's colour: recording colour while
        // listening, primary while processing.
        tv.compoundDrawableTintList = ColorStateList.valueOf(color)
    }

    private fun styleSay(tv: TextView) {
        style(tv, ink, 27f, SEMIBOLD)
        tv.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
        // The line height is 27 × 1.45 = 39.15sp, truncated to whole pixels.
        tv.lineHeight = sp(27f * 1.45f)
    }

    /**
     * Converts sp to pixels with the current font scale and truncates toward zero.
     */
    private fun sp(v: Float): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, v, activity.resources.displayMetrics,
    ).toInt()

    private fun dp(v: Float) = v * density

    /**
     * Sets equal start and end margins so the view sits [sideDp] from the screen edges, taking
     * the padding and margin of the enclosing containers into account.
     */
    private fun View.toScreenSides(sideDp: Float) {
        // Assumes the view's parent and grandparent are view groups and that the grandparent has
        // margin layout params; the casts fail otherwise.
        val p = parent as ViewGroup
        val frame = p.parent as ViewGroup
        val slop = p.paddingStart + (frame.layoutParams as ViewGroup.MarginLayoutParams).marginStart +
            frame.paddingStart
        // For example, at density 2 a 28dp side is 56px; with 16px of inherited padding and
        // margin, each side margin becomes 40px.
        val margin = (dp(sideDp) - slop).toInt()
        layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
            marginStart = margin
            marginEnd = margin
        }
    }

    // --- positions ------------------------------------------------------------

    /** Top of [v] in [root]'s coordinates, from the layout positions of its ancestors. */
    private fun layoutTop(v: View): Float {
        // Sums the top of each ancestor up to the root; translations are ignored, so the result is
        // the untransformed layout position.
        var y = 0f
        var c: View? = v
        while (c != null && c !== root) {
            y += c.top
            c = c.parent as? View
        }
        return y
    }

    /**
     * Measures the laid-out stage and derives from it where the orb, the idle copy, the tip,
     * the result card and the live text sit.
     */
    private fun layoutStage() {
        // Skips any layout pass where the root, the orb or the idle text has no height yet; a
        // later layout calls this again.
        if (root.height == 0 || voiceFabLayout.height == 0 || idleText.height == 0) return

        // The tip rests 22dp above the bottom of the screen.
        tipShiftPx = root.height - dp(22f) - (layoutTop(fabTipRow) + fabTipRow.height)
        // For example, a root 2000px tall at density 2, with the tip row ending at 1900px, gives
        // 2000 − 44 − 1900 = 56px downwards.
        moveTip(animate = false)

        // The result card's top lands 81dp from the top of the screen.
        (resultContainer.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            val parent = resultContainer.parent as View
            // The parent's layout top and top padding are subtracted, so the card lands 81dp below
            // the root top wherever its parent sits.
            val top = (dp(81f) - (layoutTop(parent) + parent.paddingTop)).toInt()
            // The params are only reassigned when the margin changes, because that triggers
            // another layout and another call here.
            if (lp.topMargin != top) {
                lp.topMargin = top
                resultContainer.layoutParams = lp
            }
        }

        // The orb centre sits at a fixed fraction of the screen height, but high enough that
        // the idle copy 170dp below it still clears the tip.
        val leadHeight = idleText.height + idleHint.height + dp(10f)
        // The lowest point the idle copy may reach: the tip row and a 12dp gap are kept clear
        // above the 22dp bottom inset.
        val freeBottom = root.height - dp(22f) - fabTipRow.height - dp(12f) - leadHeight
        val centre = min(root.height * 0.37090433f, freeBottom - dp(170f))
        // How far the orb must move up from its laid-out centre to reach the target centre;
        // applyPose turns it into a negative translation.
        val stageLift = layoutTop(voiceFabLayout) + voiceFabLayout.height / 2f - centre

        // Moves the idle copy's top to 170dp below the orb centre.
        val leadShift = dp(170f) + centre - layoutTop(idleText)
        if (leadShift != leadShiftPx) {
            leadShiftPx = leadShift
            for (v in listOf(idleText, idleHint)) {
                // Any running entrance animation would end on the old offset, so it is cancelled
                // before the new one is set directly.
                v.animate().cancel()
                // The fade is finished at once, so the copy never stays transparent.
                v.alpha = 1f
            }
            leadAnimators.forEach(Animator::cancel)
            leadAnimators.clear()
            idleText.translationY = leadShift
            idleHint.translationY = leadShift
        }

        // The live text starts 158dp below the listening orb, keeping at least
        // [MIN_LIVE_TEXT_DP] of room for itself.
        val planeTop = centre - dp(OrbMotion.pose(HomePhase.LISTENING).liftDp) + dp(158f)
        // The same top padding logic runs for both live containers, measured against each one's
        // own parent.
        for (c in listOf(listeningContainer, processingContainer)) {
            val p = c.parent as View
            // The padding is the smaller of the distance to planeTop and the room left after
            // reserving MIN_LIVE_TEXT_DP, and never below zero.
            val padding = min(
                planeTop - (layoutTop(p) + p.paddingTop),
                p.height - p.paddingTop - p.paddingBottom - c.paddingBottom - dp(MIN_LIVE_TEXT_DP),
            ).toInt().coerceAtLeast(0)
            // Padding is only set when it differs, which stops the layout listener from repeating
            // this work forever.
            if (c.paddingTop != padding) c.setPadding(c.paddingLeft, padding, c.paddingRight, c.paddingBottom)
        }

        // A changed lift re-poses the orb at once without animation, but only when a phase has
        // already been received.
        if (stageLift == stageLiftPx) return
        stageLiftPx = stageLift
        phase?.let { applyPose(it, animate = false) }
    }

    /** Moves and scales the orb to the pose of [p]. */
    private fun applyPose(p: HomePhase, animate: Boolean) {
        // In the docked variant the orb never moves or scales.
        if (docked) return
        val pose = OrbMotion.pose(p)
        // Poses at the dock use zero offset; other poses are raised by the stage lift plus the
        // pose's own lift, e.g. 300px + 20dp at density 2 gives −340px.
        val target = if (pose.atDock) 0f else -(stageLiftPx + dp(pose.liftDp))

        // Cancelling first means a running pose animation never finishes over a newer pose.
        voiceFabLayout.animate().cancel()
        if (!animate) {
            voiceFabLayout.translationY = target
            voiceFabLayout.scaleX = pose.scale
            voiceFabLayout.scaleY = pose.scale
            return
        }
        voiceFabLayout.animate()
            .translationY(target)
            .scaleX(pose.scale)
            .scaleY(pose.scale)
            .setDuration(800L)
            .setInterpolator(CubicBezier.SPRING)
            .start()
    }

    /** Entry animations of the phase texts; nothing animates on the first phase. */
    private fun animateTexts(from: HomePhase?, p: HomePhase) {
        // A null previous phase means the first phase, so neither the text nor the tip animates
        // then.
        if (from == null) return
        when (p) {
            HomePhase.IDLE -> {
                // The idle copy fades in while settling from 16dp lower.
                for (v in listOf(idleText, idleHint)) {
                    // Alpha fades over 400ms while the slide back to leadShiftPx takes 600ms; only
                    // the slide is tracked in leadAnimators.
                    v.alpha = 0f
                    v.translationY = leadShiftPx + dp(16f)
                    v.animate().alpha(1f).setDuration(400L)
                        .setInterpolator(CubicBezier.CSS_EASE).start()
                    leadAnimators += ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, leadShiftPx).apply {
                        duration = 600L
                        interpolator = CubicBezier.EASE
                        start()
                    }
                }
            }

            // Coming back from processing, the listening text does not fade in again.
            HomePhase.LISTENING -> if (from != HomePhase.PROCESSING) {
                listeningContainer.alpha = 0f
                listeningContainer.animate().alpha(1f).setDuration(350L)
                    .setInterpolator(CubicBezier.CSS_EASE).start()
            }

            else -> Unit
        }
        // Animates only if tipShiftPx has changed since the last move; layoutStage normally has
        // already placed the tip.
        moveTip(animate = true)
    }

    /** Moves the tip to [tipShiftPx] unless it is already headed there. */
    private fun moveTip(animate: Boolean) {
        if (docked) return
        val y = tipShiftPx
        if (y == tipTarget) return
        tipTarget = y
        fabTipText.animate().cancel()
        if (!animate) {
            fabTipText.translationY = y
            return
        }
        // A new animated move cancels the previous one, and tipTarget already holds the new
        // offset, so repeated calls do not restart it.
        fabTipText.animate().translationY(y).setDuration(300L)
            .setInterpolator(CubicBezier.CSS_EASE).start()
    }

    // --- phases ---------------------------------------------------------------

    override fun onPhase(phase: HomePhase) {
        val from = this.phase
        // Repeating the same phase does nothing, so no animation restarts.
        if (from == phase) return
        this.phase = phase
        // The mist learns the phase first; the orb pose then animates for every phase except the
        // first.
        mist.phase = phase

        applyPose(phase, animate = from != null)
        animateTexts(from, phase)

        // Listening marks fresh speech; startBreathe clears the flag again.
        if (phase == HomePhase.LISTENING) heardSinceProcessing = true
        // The card's content is filled in before the phase turns; recolour it now.
        if (phase == HomePhase.RESULT) restyleResultCard()
        // The dots blink during both listening and processing and stop, at full alpha, in every
        // other phase.
        if (phase == HomePhase.LISTENING || phase == HomePhase.PROCESSING) startBlink() else stopBlink()

        if (phase == HomePhase.PROCESSING) startBreathe() else stopBreathe()

        // Every phase other than the result resets the card, which cancels a rise still in
        // progress.
        if (phase == HomePhase.RESULT) riseResultCard() else resetResultCard()
    }

    /**
     * The same volume level goes to the orb and to the mist.
     */
    override fun onVolume(level: Float) {
        orb.setVolume(level)
        mist.setVolume(level)
    }

    override fun onResume() {
        // The greeting follows the current hour when the screen resumes.
        refreshGreeting()
    }

    override fun release() {
        // Removes the layout listener and stops all looping or pending animations; the result card
        // is left at its rest values.
        root.removeOnLayoutChangeListener(stageLayoutListener)
        voiceFabLayout.animate().cancel()
        stopBlink()
        stopBreathe()
        resetResultCard()
    }

    private fun refreshGreeting() {
        // The hour of day, from 0 to 23 in the device's calendar, chooses the greeting text.
        greeting.setText(OrbMotion.greetingRes(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)))
    }

    override fun styleUndoBar(snackbar: Snackbar) {
        val bar = snackbar.view
        // The bar takes a 16dp rounded inverse-colour background and a 52dp minimum height.
        bar.background = GradientDrawable().apply {
            cornerRadius = dp(16f)
            setColor(inv)
        }
        // The tint is cleared so it cannot recolour the rounded background that was just set.
        bar.backgroundTintList = null
        bar.minimumHeight = dp(52f).toInt()
        (bar.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            // The bar keeps 20dp from both sides; left and right margins are used, not start and
            // end.
            it.leftMargin = dp(20f).toInt()
            it.rightMargin = dp(20f).toInt()
            bar.layoutParams = it
        }

        // Text and action colours come from the inverse palette, which contrasts with the bar's
        // background.
        snackbar.setTextColor(onInv)
        snackbar.setActionTextColor(invAct)
        bar.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
            ?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        bar.findViewById<TextView>(com.google.android.material.R.id.snackbar_action)?.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            typeface = SEMIBOLD
        }
    }

    /**
     * Recolours the text, buttons, images and plain views under [group]: text by the id sets
     * given, anything else in ink2.
     */
    private fun recolor(
        group: ViewGroup,
        inkIds: Set<Int> = emptySet(),
        primaryIds: Set<Int> = emptySet(),
        hintIds: Set<Int> = emptySet(),
    ) {
        // Walks only the direct children and recurses into nested groups, so every descendant is
        // reached.
        for (i in 0 until group.childCount) {
            val c = group.getChildAt(i)
            when {
                // Buttons come before text views because MaterialButton is a TextView; swapping
                // the branches would colour buttons by the id sets.
                c is MaterialButton -> {
                    c.setTextColor(ink)
                    c.strokeColor =
                        ColorStateList.valueOf(ColorUtils.setAlphaComponent(ink2, 114))
                }

                c is TextView -> {
                    c.setTextColor(
                        when (c.id) {
                            in inkIds -> ink
                            in primaryIds -> primary
                            in hintIds -> hint
                            else -> ink2
                        },
                    )
                    // A compound drawable tint is replaced with primary only when one is already
                    // set; untinted views stay untinted.
                    c.compoundDrawableTintList?.let {
                        c.compoundDrawableTintList = ColorStateList.valueOf(primary)
                    }
                }

                // Images are tinted primary, and a background, if present, takes the chip colour.
                c is ImageView -> {
                    c.imageTintList = ColorStateList.valueOf(primary)
                    if (c.background != null) c.backgroundTintList = ColorStateList.valueOf(chip)
                }

                // Any other group is searched recursively with the same id sets.
                c is ViewGroup -> recolor(c, inkIds, primaryIds, hintIds)

                // Plain views with a background are dividers.
                c.background != null -> c.setBackgroundColor(ColorUtils.setAlphaComponent(ink, 25))
            }
        }
    }

    /** Outlined pill button with text and stroke in the ink colours. */
    private fun styleOutlinePill(b: MaterialButton) {
        // The button gets a 1.5dp stroke in ink2 at alpha 114 and a full-round radius.
        b.setTextColor(ink)
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        b.typeface = SEMIBOLD
        b.strokeWidth = dp(1.5f).toInt()
        b.strokeColor = ColorStateList.valueOf(ColorUtils.setAlphaComponent(ink2, 114))
        b.cornerRadius = dp(999f).toInt()
        b.setPaddingRelative(dp(16f).toInt(), dp(8f).toInt(), dp(16f).toInt(), dp(8f).toInt())
        // Minimum heights and vertical insets are cleared, so the button is only as tall as its
        // padding and text.
        b.minHeight = 0
        b.minimumHeight = 0
        b.insetTop = 0
        b.insetBottom = 0
    }

    // --- one-shots ------------------------------------------------------------

    /** Blinks the live labels' dots between full and quarter alpha. */
    private fun startBlink() {
        // Does nothing while a blink is already running, so listening followed by processing keeps
        // one continuous blink.
        if (blinkAnimator != null) return
        // One shared animator drives both labels; each update writes its alpha to the start
        // drawable of every live label.
        blinkAnimator = ValueAnimator.ofInt(255, 64).apply {
            duration = 600
            interpolator = CubicBezier.EASE_IN_OUT
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                val a = it.animatedValue as Int
                for (tv in liveLabels) tv.compoundDrawablesRelative[0]?.alpha = a
            }
            start()
        }
    }

    /**
     * The dots are restored to full alpha, because the blink would otherwise leave them at
     * whatever value it last reached.
     */
    private fun stopBlink() {
        blinkAnimator?.cancel()
        blinkAnimator = null
        for (tv in liveLabels) tv.compoundDrawablesRelative[0]?.alpha = 255
    }

    private fun riseResultCard() {
        // Cancels any earlier rise and restores the rest values before the start values are set.
        resetResultCard()
        // The card starts 48dp lower in the docked variant and 240dp lower otherwise, at 60% scale
        // and invisible.
        val rise = dp(if (docked) 48f else 240f)
        resultContainer.alpha = 0f
        resultContainer.translationY = rise
        resultContainer.scaleX = .6f
        resultContainer.scaleY = .6f
        // Start the rise once the card has been laid out.
        resultContainer.doOnPreDraw { card ->
            riseAnimators += ObjectAnimator.ofFloat(card, View.ALPHA, 1f).apply {
                duration = 300L
                interpolator = CubicBezier.CSS_EASE
                start()
            }
            // The alpha reaches 1 within 300ms, while the slide and scale spring back over 800ms.
            riseAnimators += card.animateTo(800L)
        }
    }

    /** Springs the view back to no translation and full scale. */
    private fun View.animateTo(durationMs: Long): Animator =
        ObjectAnimator.ofPropertyValuesHolder(
            this,
            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f),
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f),
        ).apply {
            // The animator starts immediately and is returned so the caller can keep and cancel
            // it.
            duration = durationMs
            interpolator = CubicBezier.SPRING
            start()
        }

    /**
     * Puts the card back at full alpha, no offset and full scale, so a later phase shows it in
     * place.
     */
    private fun resetResultCard() {
        riseAnimators.forEach(Animator::cancel)
        riseAnimators.clear()
        resultContainer.alpha = 1f
        resultContainer.translationY = 0f
        resultContainer.scaleX = 1f
        resultContainer.scaleY = 1f
        // The render effect can only be cleared on API 31 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) resultContainer.setRenderEffect(null)
        // Every stacked card is set back to full alpha as well.
        for (i in 0 until recordCardStack.childCount) recordCardStack.getChildAt(i).alpha = 1f
    }

    /**
     * The final result text is used when it has content, otherwise the live transcript; without
     * new speech the echo stays empty.
     */
    private fun startBreathe() {
        // Echo what was heard: the final sentence if there is one, otherwise the live transcript.
        val heard = if (heardSinceProcessing) {
            (voiceResultText.text?.takeIf { it.isNotBlank() } ?: voiceInputText.text)
        } else {
            null
        }
        heardSinceProcessing = false
        processingEcho.text = heard?.toString() ?: ""

        // An earlier breathe animator is cancelled so only one loop changes the echo's alpha.
        breatheAnimator?.cancel()
        // The echo pulses between full and 55% alpha every 800ms, reversing, until stopBreathe.
        breatheAnimator = ObjectAnimator.ofFloat(processingEcho, View.ALPHA, 1f, .55f).apply {
            duration = 800
            interpolator = CubicBezier.EASE_IN_OUT
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    /**
     * The echo is left at full alpha, whatever point the pulse had reached.
     */
    private fun stopBreathe() {
        breatheAnimator?.cancel()
        breatheAnimator = null
        processingEcho.alpha = 1f
    }

    /** Fades in the characters that were added after the unchanged prefix of the text. */
    private class CharFadeIn(private val tv: TextView) : TextWatcher {
        /**
         * The previous text, compared with each new text to find the unchanged prefix.
         */
        private var last = ""
        /**
         * Fades still running, each with the range it covers, so they can be re-applied or dropped
         * on the next change.
         */
        private val active = mutableListOf<Active>()

        override fun afterTextChanged(s: Editable?) {
            val text = s?.toString() ?: ""
            // For example, "find my" changing to "find my keys" gives a common prefix of 7, so
            // only "keys" and the space before it fade in.
            val shorter = min(last.length, text.length)
            var common = 0
            while (common < shorter && last[common] == text[common]) common++
            last = text

            // Fades that reach past the unchanged prefix are dropped.
            val stale = active.filter { it.end > common }
            // If the text becomes "find my kees", the prefix is 10 and the fade over 7–12 is
            // dropped; its cancel fires onAnimationEnd, whose removal then does nothing.
            active.removeAll(stale)
            for (a in stale) a.animator.cancel()

            if (s != null) {
                // Fades that survived are attached again at their recorded ranges in the new text.
                for (a in active) s.setSpan(a.span, a.start, a.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // When animator durations are disabled, no fade span is added and new characters
                // appear at full alpha.
                if (text.length > common && ValueAnimator.areAnimatorsEnabled()) {
                    val fade = Fade()
                    s.setSpan(fade, common, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // Each fade runs over 500ms from invisible to fully visible.
                    val animator = ValueAnimator.ofFloat(0f, 1f).setDuration(500L)
                    animator.interpolator = CubicBezier.EASE
                    val entry = Active(fade, common, text.length, animator)
                    animator.addUpdateListener { a ->
                        fade.alpha = a.animatedValue as Float
                        // Setting the span again makes the text redraw with the new alpha.
                        val spannable = tv.text as? Spannable
                        // The span is set again only while it is still attached with a non-empty
                        // range, so a removed span is not revived.
                        if (spannable != null) {
                            val start = spannable.getSpanStart(fade)
                            val end = spannable.getSpanEnd(fade)
                            if (start >= 0 && end > start) {
                                spannable.setSpan(fade, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                        }
                    }
                    animator.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // A finished fade leaves the active list, and its span stays on the
                            // text at full alpha.
                            active.remove(entry)
                        }
                    })
                    active += entry
                    animator.start()
                }
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        private class Active(val span: Fade, val start: Int, val end: Int, val animator: ValueAnimator)

        /**
         * The span keeps the paint's alpha at a fraction of its base; at alpha 0.5, a base of 255
         * draws at 127.
         */
        private class Fade : CharacterStyle() {
            var alpha = 0f

            override fun updateDrawState(tp: TextPaint) {
                tp.alpha = (tp.alpha * alpha).toInt()
            }
        }
    }

    companion object {
        /**
         * The smallest height, in dp, that layoutStage leaves for the live text.
         */
        private const val MIN_LIVE_TEXT_DP = 120f
        /**
         * Weights 600 and 500 of the default family give the semibold and medium typefaces used
         * across the skin.
         */
        private val SEMIBOLD: Typeface = Typeface.create(Typeface.DEFAULT, 600, false)
        private val MEDIUM: Typeface = Typeface.create(Typeface.DEFAULT, 500, false)
    }
}
