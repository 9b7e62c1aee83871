/*
 * Restyles a shared home layout into a paper-journal look. In the layout without a dock tip row it
 * also adds an idle page, a hold pill, recent-item tags and an invisible undo anchor. Every view
 * lookup and design token is resolved in the constructor, so the activity's content view must
 * already be set when the renderer is built. The host drives it through onPhase, onVolume,
 * onResume and release. Phase changes fade the page, start or stop the tag clock, redraw the
 * spoken echo and stamp the result card in. A root layout listener calls layoutStage, which
 * repositions the orb, pill, tip, live texts and result card by translation or margin.
 */
package com.example.itemfinder.ui.home.journal

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.TimeAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.TypefaceSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.WindowCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.example.itemfinder.ItemFinderApplication
import com.example.itemfinder.R
import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.ui.home.CoachTarget
import com.example.itemfinder.ui.home.HomePhase
import com.example.itemfinder.ui.home.HomeStyleRenderer
import com.example.itemfinder.ui.home.orb.CubicBezier
import com.example.itemfinder.ui.home.orb.OrbMotion
import com.example.itemfinder.ui.widget.CoachMarkOverlay
import com.example.itemfinder.ui.widget.VoiceFabLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.ChipGroup
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar

import java.util.Calendar

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * "手帐" (journal) home style.
 *
 * Restyles the shared home layout in place and, outside the docked layout,
 * injects the idle page, the hold pill, the recent tags and an undo anchor.
 */
class JournalHomeRenderer(private val activity: Activity) : HomeStyleRenderer {

    /**
     * Display density. dp multiplies by it, so 24dp at density 2.75 is 66px. Callers truncate the
     * result with toInt where an Int is needed.
     */
    private val density = activity.resources.displayMetrics.density
    private fun dp(v: Float): Float = v * density
    /**
     * Converts scaled pixels to whole pixels by truncation. Line heights pass a product here, so
     * 40sp times 1.22 becomes 48.8sp before conversion.
     */
    private fun sp(v: Float): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP, v, activity.resources.displayMetrics,
        ).toInt()
    private fun color(id: Int) = ContextCompat.getColor(activity, id)
    /**
     * Returns the found view as whatever type the caller asks for. Because every lookup runs
     * during construction, these ids must already be present in the inflated layout.
     */
    private fun <T : View> find(id: Int): T = activity.findViewById(id)

    // Whether the layout offers a home_dock_tip_row slot.
    private val docked = activity.findViewById<View?>(R.id.home_dock_tip_row) != null
    /**
     * True when the configuration's night bit is set. It decides whether system bar icons are
     * drawn light or dark, and it is handed to the paper grain view.
     */
    private val night =
        (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    // ---- resolved design tokens ----

    private val bg = color(R.color.home_journal_bg)
    /**
     * These colours are read once into vals, so they stay fixed for the renderer's lifetime even
     * if resources would resolve differently later.
     */
    private val chip = color(R.color.home_journal_chip)
    private val surface = color(R.color.home_journal_surface)
    private val ink = color(R.color.home_journal_ink)
    private val ink2 = color(R.color.home_journal_ink2)
    private val hint = color(R.color.home_journal_hint)
    private val accent = color(R.color.home_journal_accent)
    private val primary = color(R.color.home_journal_primary)
    private val marker = color(R.color.home_journal_marker)
    private val rec = color(R.color.home_journal_rec)
    private val inv = color(R.color.home_journal_inv)
    private val onInv = color(R.color.home_journal_on_inv)
    private val invAct = color(R.color.home_journal_inv_act)

    /**
     * Serif faces at weights 400 and 700, shared by the headings, the echo, the record card and
     * the result text.
     */
    private val serif400: Typeface = JournalFonts.serif(activity, 400)
    private val serif700: Typeface = JournalFonts.serif(activity, 700)

    // ---- platform views ----

    private val root =
        activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ConstraintLayout
    private val voiceFabLayout = find<VoiceFabLayout>(R.id.voice_fab_layout)
    private val fab = find<FloatingActionButton>(R.id.btn_voice)
    private val dock = find<LinearLayout>(R.id.home_dock)
    private val title = find<TextView>(R.id.page_title)
    private val idleText = find<TextView>(R.id.idle_text)
    private val idleHint = find<TextView>(R.id.idle_hint)
    private val listeningContainer = find<LinearLayout>(R.id.listening_container)
    private val listeningLabel = find<TextView>(R.id.listening_label)
    private val voiceInputText = find<TextView>(R.id.voice_input_text)
    private val processingContainer = find<LinearLayout>(R.id.processing_container)
    private val processingLabel = find<TextView>(R.id.processing_label)
    private val processingEcho = find<TextView>(R.id.processing_echo)
    private val resultContainer = find<LinearLayout>(R.id.result_container)
    private val voiceResultText = find<TextView>(R.id.voice_result_text)
    private val recordCardStack = find<LinearLayout>(R.id.record_card_stack)
    private val recordCard = find<MaterialCardView>(R.id.record_card)
    private val recordLocation = find<TextView>(R.id.record_card_location)

    /**
     * Tip text under the orb. It fades out during RESULT, and layoutStage moves it by
     * translationY.
     */
    private val fabTip = find<TextView>(R.id.fab_tip)

    /**
     * The tip's parent row. layoutStage needs its position in root coordinates to place the tip's
     * bottom edge.
     */
    private val fabTipRow = fabTip.parent as View

    // Elements the layout does not carry.

    private val grain = PaperGrainView(activity, night)
    /**
     * Idle page built by buildPage. It is only inserted into the root outside the docked layout,
     * so in the docked case it and its children stay detached.
     */
    private val page = LinearLayout(activity)
    private val hello = TextView(activity)
    private val heading = TextView(activity)
    private val recentSection = LinearLayout(activity)
    private val recentRow = LinearLayout(activity)
    private val pill =
        if (docked) {
            null
        } else {
            // The pill exists only outside the docked layout. Each use goes through a null-safe
            // call, or through the non-null assertion in applySkin's non-docked branch.
            JournalPillView(
                activity,
                activity.getString(R.string.home_journal_hold),
                Typeface.create(Typeface.DEFAULT, 600, false),
            )
        }
    // Invisible view a snackbar can be anchored to, above the pill.
    private val undoAnchorView = View(activity)
    /**
     * Decoration drawn on the result card's overlay. stampResultCard animates its string progress
     * from 0 to 1.
     */
    private val tagDecor = TagDecorDrawable(activity, bg, ink, ink2)
    /**
     * Underline drawn on the location text's overlay. placeUnderline sets its bounds, and the
     * stamp animation reveals it through setProgress.
     */
    private val underline = UnderlineDrawable(activity, accent)

    /**
     * Text watcher on the live transcript, attached only outside the docked layout and released in
     * release.
     */
    private val inkIn = InkIn(voiceInputText, dp(JournalMotion.INK_IN_BLUR_DP))
    /**
     * Source of the item stream that observeItems collects to build the recent tags.
     */
    private val items = (activity.application as ItemFinderApplication).itemRepository

    /**
     * The last rendered name and place pairs. renderRecent compares against it and skips
     * rebuilding the row when the list is unchanged.
     */
    private var shownRecent: List<Pair<String, String>> = emptyList()
    /**
     * Animators started by the current stamp. resetResultCard cancels and clears them, so at most
     * one stamp runs at a time.
     */
    private val resultAnimators = mutableListOf<Animator>()
    /**
     * Written by the focus listener. The tag clock only runs while this is true.
     */
    private var windowFocused = true

    /**
     * Calls layoutStage on every root layout pass. layoutStage writes only values that differ, so
     * its own layout requests settle instead of looping.
     */
    private val stageLayoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> layoutStage() }
    /**
     * Stores the new focus state first, so updateTagClock decides with the current value.
     */
    private val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { focus ->
        windowFocused = focus
        updateTagClock()
    }

    /**
     * Null until the first onPhase call. That null previous phase tells onPhase to jump the page
     * instead of animating it.
     */
    internal var phase: HomePhase? = null
    // Set on LISTENING, consumed by the next echo.
    private var heardSinceProcessing = false
    /**
     * Animation drawing the echo's marker spans. Every phase except PROCESSING cancels it, and
     * PROCESSING replaces it with a new run.
     */
    private var markerRun: MarkerRun? = null
    // Drives the recent tags' float while idle.
    private var tagClock: TimeAnimator? = null

    /**
     * Collection of the item stream. It stays null in the docked layout or when the activity is
     * not a LifecycleOwner.
     */
    private var collectJob: Job? = null

    /**
     * Translation animator of the page, kept so the next movePage or release can cancel it.
     */
    private var pageMove: Animator? = null

    init {
        // applySkin must run first because it creates and attaches the pill, which the fab look
        // receives next. The docked layout gets no stage listeners, ink watcher or focus listener.
        // refreshHeader still fills the title there.
        applySkin()
        voiceFabLayout.installLook(JournalFabLook(pill))
        if (!docked) {
            root.addOnLayoutChangeListener(stageLayoutListener)
            voiceInputText.addTextChangedListener(inkIn)
            root.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)
        }
        refreshHeader()
        observeItems()
    }

    // ---- skin application ----

    private fun applySkin() {
        // The root, status bar and navigation bar all take the page background, so the surface
        // reads as one sheet.
        root.setBackgroundColor(bg)
        activity.window.statusBarColor = bg
        activity.window.navigationBarColor = bg
        // Outside night mode the bars are marked as light, so their icons are drawn dark against
        // the light background.
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)?.apply {
            isAppearanceLightStatusBars = !night
            isAppearanceLightNavigationBars = !night
        }

        // The grain view fills the backdrop. The -1 values are MATCH_PARENT in both directions.
        find<FrameLayout>(R.id.home_backdrop)
            .addView(grain, FrameLayout.LayoutParams(-1, -1))

        // The content card loses its fill, stroke, elevation and clipping. This lets the tilted
        // result card and its shadows draw past the card's edges.
        val card = find<MaterialCardView>(R.id.content_card)
        card.setCardBackgroundColor(Color.TRANSPARENT)
        card.strokeWidth = 0
        card.cardElevation = 0f
        card.setClipToPadding(false)
        card.setClipChildren(false)
        card.setClipToOutline(false)

        // These restyles apply to both layouts and must run before the docked early return below.
        styleHeader()
        styleLive()
        styleResultCard()
        style(fabTip, ink2, JournalMotion.TIP_SP)
        styleOutlinePill(find(R.id.btn_result_dismiss))

        // In the docked layout the method stops here, before any view is injected or moved.
        if (docked) {
            // No injected page in the docked layout, so the idle texts are styled in place.
            style(idleText, ink, 24f, serif700)
            style(idleHint, ink2, 15f)
            return
        }

        // With clipping off, the translated orb, the shifted pill and the rotated tags can draw
        // outside their slots.
        root.clipChildren = false
        root.clipToPadding = false

        // The page's own greeting and heading take over from these idle texts.
        idleText.visibility = View.GONE
        idleHint.visibility = View.GONE
        buildPage()

        // Just above the backdrop, at the stage top.
        root.addView(
            page,
            1,
            ConstraintLayout.LayoutParams(0, -2).apply {
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                // Places the page 71dp below the root's top edge and 26dp in from the start.
                topMargin = dp(JournalMotion.PAGE_TOP_DP).toInt()
                marginStart = dp(JournalMotion.PAGE_START_DP).toInt()
            },
        )

        // The anchor is pinned 124dp above the root's bottom, so a snackbar anchored to it appears
        // above the pill.
        root.addView(
            undoAnchorView,
            ConstraintLayout.LayoutParams(0, 0).apply {
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                bottomMargin = dp(124f).toInt()
            },
        )
        // INVISIBLE, not GONE, so it keeps a laid-out position to anchor to while drawing nothing
        // and being skipped by accessibility.
        undoAnchorView.visibility = View.INVISIBLE
        undoAnchorView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

        // The pill goes below the coach overlay so a coach mark can draw over it.
        val pillView = pill!!
        // If the coach overlay is not a direct child, indexOfChild returns -1 and the pill is
        // appended last instead.
        val insertAt = root.indexOfChild(find<View>(R.id.coach_overlay))
        root.addView(
            pillView,
            if (insertAt >= 0) insertAt else root.childCount,
            ConstraintLayout.LayoutParams(0, dp(JournalMotion.PILL_LISTEN_HEIGHT_DP).toInt()).apply {
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                marginStart = dp(JournalMotion.PILL_SIDE_DP).toInt()
                marginEnd = dp(JournalMotion.PILL_SIDE_DP).toInt()
                bottomMargin = dp(32f).toInt()
            },
        )
        // The pill has no action of its own. All of its touches are replayed onto the fab.
        forwardTouches(pillView)

        // The dismiss button moves into the result card, aligned to the end.
        find<MaterialButton>(R.id.btn_result_dismiss).also { dismiss ->
            (dismiss.parent as ViewGroup).removeView(dismiss)
            // The dismiss button is detached from its old parent before being re-added, since a
            // view can have only one parent.
            resultContainer.addView(
                dismiss,
                LinearLayout.LayoutParams(-2, -2).apply {
                    gravity = Gravity.END
                    topMargin = dp(18f).toInt()
                },
            )
        }

        // The content card's bottom margin is cleared so the card can reach the bottom edge.
        card.layoutParams = (card.layoutParams as ViewGroup.MarginLayoutParams).apply {
            bottomMargin = 0
        }

        // The dock fills its parent down to the bottom; the orb is positioned by translation.
        val footer = dock.parent as ViewGroup
        // The footer and dock lose their bottom padding and the dock fills its parent, so
        // bottom-gravity content starts from the very bottom. layoutStage then lifts the orb by
        // translation.
        footer.setPadding(footer.paddingLeft, footer.paddingTop, footer.paddingRight, 0)
        dock.setPadding(dock.paddingLeft, dock.paddingTop, dock.paddingRight, 0)
        dock.layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
        // Reassigning the same params object makes the dock request a new layout. Changing the
        // height field in place does not do that.
        dock.layoutParams = dock.layoutParams
        dock.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
    }

    // The pill shows the press itself and forwards every touch to the centre of the fab,
    // so the fab's own handling decides what the press means.
    private fun forwardTouches(pill: JournalPillView) = with(pill) {
            // Returning true claims the whole gesture for the pill. Each event is copied, moved to
            // the fab's centre in the fab's own coordinates, dispatched and then recycled. Because
            // every copy lands on the centre, the fab never sees the finger leave its bounds,
            // however far the finger moves on the wider pill.
            setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> press(true)
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> press(false)
                }
                MotionEvent.obtain(event).also {
                    it.setLocation(fab.width / 2f, fab.height / 2f)
                    fab.dispatchTouchEvent(it)
                    it.recycle()
                }
                true
            }
        }

    // ---- header ----

    private fun styleHeader() {
        // The title becomes a small sans date line. layoutStage later resets its top margin to
        // centre it on a 29dp line.
        style(title, ink2, JournalMotion.DATE_SP, Typeface.DEFAULT)
        title.letterSpacing = JournalMotion.DATE_LETTER_SPACING
        title.includeFontPadding = false
        (title.layoutParams as ViewGroup.MarginLayoutParams).apply {
            marginStart = dp(JournalMotion.HEADER_START_DP).toInt()
            topMargin = dp(20.599998f).toInt()
        }

        // All four header buttons share one 44dp square and one ink tint. Only the settings button
        // gets an end margin, which keeps the row off the screen edge.
        val size = dp(JournalMotion.ICON_BUTTON_DP).toInt()
        mapOf(
            R.id.btn_vision to R.drawable.ic_orb_cam,
            R.id.btn_item_list to R.drawable.ic_orb_list,
            R.id.btn_help to R.drawable.ic_orb_chat,
            R.id.btn_settings to R.drawable.ic_orb_set,
        ).forEach { (id, glyph) ->
            find<ImageButton>(id).apply {
                setImageResource(glyph)
                imageTintList = ColorStateList.valueOf(ink)
                layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
                    width = size
                    height = size
                    topMargin = dp(JournalMotion.HEADER_TOP_DP).toInt()
                    if (id == R.id.btn_settings) {
                        marginEnd = dp(JournalMotion.HEADER_END_DP).toInt()
                    }
                }
            }
        }
    }

    // ---- idle page content ----

    private fun buildPage() {
        // The page column does not clip, so the floating tags and their shadows can extend past
        // it.
        page.orientation = LinearLayout.VERTICAL
        page.clipChildren = false
        page.clipToPadding = false

        // style returns the view it styled, so the extra settings chain onto it with run.
        style(hello, accent, JournalMotion.HELLO_SP, serif700).run {
            letterSpacing = JournalMotion.HELLO_LETTER_SPACING
            includeFontPadding = false
        }
        page.addView(hello)

        style(heading, ink, JournalMotion.TITLE_SP, serif700).run {
            letterSpacing = JournalMotion.TITLE_LETTER_SPACING
            // The line height is 1.22 times the 40sp size, which is 48.8sp before conversion to
            // pixels.
            setLineHeight(sp(JournalMotion.TITLE_SP * JournalMotion.TITLE_LINE_HEIGHT))
            text = markedTitle()
        }
        page.addView(
            heading,
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(JournalMotion.TITLE_TOP_DP).toInt()
                marginEnd = dp(26f).toInt()
            },
        )

        // The page contains a section label, a chip group of three example sentences, and the
        // recent section below them.
        page.addView(
            sectionLabel(R.string.home_journal_try),
            sectionParams(JournalMotion.SECTION_TOP_DP),
        )
        page.addView(
            ChipGroup(activity).apply {
                chipSpacingHorizontal = dp(JournalMotion.CHIP_GAP_DP).toInt()
                chipSpacingVertical = dp(JournalMotion.CHIP_GAP_DP).toInt()
                listOf(
                    R.string.home_journal_example_record,
                    R.string.home_journal_example_query,
                    R.string.home_journal_example_chat,
                ).forEach { addView(exampleChip(activity.getString(it))) }
            },
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = dp(JournalMotion.CHIPS_TOP_DP).toInt()
                // The chip group keeps a 52dp end margin, so the chips wrap to a new line well
                // before the right edge.
                marginEnd = dp(JournalMotion.CHIPS_END_DP).toInt()
            },
        )

        recentSection.orientation = LinearLayout.VERTICAL
        recentSection.clipChildren = false
        recentSection.clipToPadding = false
        recentSection.addView(sectionLabel(R.string.home_journal_recent), sectionParams(JournalMotion.SECTION_TOP_DP + JournalMotion.RECENT_SECTION_EXTRA_TOP_DP))
        recentRow.orientation = LinearLayout.HORIZONTAL
        // The row clips tags that overflow its width, while clipToPadding false lets them draw
        // into the 6dp top and 18dp bottom padding as they float and cast shadows.
        recentRow.clipChildren = true
        recentRow.clipToPadding = false
        recentRow.setPadding(0, dp(JournalMotion.RECENT_PAD_TOP_DP).toInt(), 0, dp(JournalMotion.RECENT_PAD_BOTTOM_DP).toInt())
        recentSection.addView(
            recentRow,
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(JournalMotion.RECENT_TOP_DP).toInt() },
        )
        // The recent section stays hidden until renderRecent receives at least one item.
        recentSection.visibility = View.GONE
        page.addView(recentSection, LinearLayout.LayoutParams(-1, -2))
    }

    // The title with its marked phrase highlighted, if the phrase occurs in it.
    private fun markedTitle(): SpannableString {
        // Only the first occurrence of the marked phrase is highlighted. If the phrase is missing,
        // the title is returned without spans. For example, a phrase found at index 4 with length
        // 3 gets a span covering characters 4 to 6.
        val full = activity.getString(R.string.home_journal_title)
        val mark = activity.getString(R.string.home_journal_mark)
        val spannable = SpannableString(full)
        val start = full.indexOf(mark)
        if (start >= 0) {
            spannable.setSpan(
                MarkerSpan(heading, marker, JournalMotion.TITLE_MARK_POS, JournalMotion.TITLE_MARK_SIZE),
                start,
                start + mark.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        return spannable
    }

    /**
     * Section labels are small, widely tracked ink2 text without font padding, so their margins
     * measure from the glyphs.
     */
    private fun sectionLabel(res: Int) = TextView(activity).apply {
        setText(res)
        style(this, ink2, JournalMotion.SECTION_SP)
        letterSpacing = JournalMotion.SECTION_LETTER_SPACING
        includeFontPadding = false
    }

    /**
     * Every section gets the page's 26dp end margin and its own top gap.
     */
    private fun sectionParams(topDp: Float) = LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = dp(topDp).toInt()
            marginEnd = dp(JournalMotion.SECTION_END_DP).toInt()
        }

    private fun exampleChip(sentence: String) = TextView(activity).apply {
        // The sentence is wrapped in curly quotes, and only the first and last characters get the
        // accent colour and serif face. An empty sentence still yields two characters, so both
        // indices stay valid.
        val quoted = "\u201c$sentence\u201d"
        text = SpannableString(quoted).apply {
            // The quote marks carry the accent colour and the serif face.
            listOf(0, quoted.length - 1).forEach { at ->
                setSpan(ForegroundColorSpan(accent), at, at + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(TypefaceSpan(serif400), at, at + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        style(this, ink, JournalMotion.CHIP_SP)
        includeFontPadding = false
        background = GradientDrawable().apply {
            // A 999dp radius is far larger than any chip's height, so the ends are always fully
            // rounded.
            cornerRadius = dp(999f)
            setColor(chip)
        }
        setPadding(dp(JournalMotion.CHIP_PAD_H_DP).toInt(), dp(JournalMotion.CHIP_PAD_V_DP).toInt(), dp(JournalMotion.CHIP_PAD_H_DP).toInt(), dp(JournalMotion.CHIP_PAD_V_DP).toInt())
        // The sentence is formatted into a description string, so screen readers announce it with
        // that framing.
        contentDescription = activity.getString(R.string.home_journal_example_desc, sentence)
    }

    // A recent item as a small tilted tag: name above, place below.
    private fun recentTag(name: String, place: String, index: Int) = LinearLayout(activity).apply {
        // Each tag is a rounded surface card with a spot shadow only. Its spot shadow colour is
        // ink at alpha 102 out of 255, and its ambient shadow is transparent.
        orientation = LinearLayout.VERTICAL
        background = GradientDrawable().apply {
            cornerRadius = dp(JournalMotion.TAG_RADIUS_DP)
            setColor(surface)
        }
        elevation = dp(6f)
        outlineSpotShadowColor = ColorUtils.setAlphaComponent(ink, 102)
        outlineAmbientShadowColor = Color.TRANSPARENT
        setPadding(dp(JournalMotion.TAG_PAD_H_DP).toInt(), dp(JournalMotion.TAG_PAD_TOP_DP).toInt(), dp(JournalMotion.TAG_PAD_H_DP).toInt(), dp(JournalMotion.TAG_PAD_BOTTOM_DP).toInt())
        // The starting tilt cycles through the rotation table by index. If the table held three
        // entries, the fifth tag (index 4) would use entry 1. The tag clock then overrides the
        // rotation frame by frame.
        rotation = JournalMotion.TAG_ROTATIONS[index % JournalMotion.TAG_ROTATIONS.size]

        addView(
            TextView(activity).apply {
                text = name
                style(this, ink, JournalMotion.TAG_NAME_SP, serif700)
                includeFontPadding = false
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            },
        )
        addView(
            TextView(activity).apply {
                text = place
                style(this, ink2, JournalMotion.TAG_PLACE_SP)
                includeFontPadding = false
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(JournalMotion.TAG_PLACE_TOP_DP).toInt() },
        )
    }

    // ---- live states ----

    private fun styleLive() {
        // The volume wave and spinner are hidden. The echo text is kept visible, and it shows the
        // phrase in their place while processing.
        find<View>(R.id.volume_wave).visibility = View.GONE
        find<View>(R.id.processing_spinner).visibility = View.GONE
        processingEcho.visibility = View.VISIBLE

        // The listening label is tinted with the recording colour and the processing label with
        // the primary colour. Both drop their bottom margin.
        listOf(listeningLabel to rec, processingLabel to primary).forEach { (label, color) ->
            style(label, color, JournalMotion.LABEL_SP, SEMIBOLD)
            label.letterSpacing = JournalMotion.LABEL_LETTER_SPACING
            (label.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
        }

        // The live transcript and the processing echo share one style, so the text looks unchanged
        // when the phase moves from listening to processing. Their line height is 34 times 1.5,
        // which is 51sp.
        listOf(voiceInputText, processingEcho).forEach { text ->
            style(text, ink, JournalMotion.SAY_SP, serif700)
            text.letterSpacing = JournalMotion.SAY_LETTER_SPACING
            text.gravity = Gravity.START or Gravity.TOP
            text.setLineSpacing(0f, 1f)
            text.setLineHeight(sp(JournalMotion.SAY_SP * JournalMotion.SAY_LINE_HEIGHT))
        }
        (processingEcho.layoutParams as ViewGroup.MarginLayoutParams).topMargin = dp(JournalMotion.SAY_TOP_DP).toInt()

        (voiceInputText.parent as View).layoutParams.let {
            (it as ViewGroup.MarginLayoutParams).topMargin = dp(JournalMotion.SAY_TOP_DP).toInt()
        }

        // Both live containers align to the top start. Outside the docked layout they are also
        // inset 28dp from the screen sides.
        listOf(listeningContainer, processingContainer).forEach {
            it.gravity = Gravity.START or Gravity.TOP
            if (!docked) toScreenSides(it, JournalMotion.LIVE_SIDE_DP)
        }
    }

    // ---- result states ----

    private fun styleResultCard() {
        // The result container becomes a rounded surface card with a 22dp elevation and a spot
        // shadow only.
        resultContainer.background = GradientDrawable().apply {
            cornerRadius = dp(JournalMotion.CARD_RADIUS_DP)
            setColor(surface)
        }
        resultContainer.elevation = dp(18f + 4f)
        resultContainer.outlineSpotShadowColor = ColorUtils.setAlphaComponent(ink, 0x72)
        resultContainer.outlineAmbientShadowColor = Color.TRANSPARENT
        // The original bottom padding is read before setPadding replaces it. Outside the docked
        // layout it is reused as the card's bottom margin.
        val bottomPad = resultContainer.paddingBottom
        resultContainer.setPadding(dp(JournalMotion.CARD_PAD_H_DP).toInt(), dp(JournalMotion.CARD_PAD_TOP_DP).toInt(), dp(JournalMotion.CARD_PAD_H_DP).toInt(), dp(JournalMotion.CARD_PAD_BOTTOM_DP).toInt())

        // The overlay draws above the card's children. The layout listener resizes the decoration
        // whenever the card changes size.
        resultContainer.overlay.add(tagDecor)
        resultContainer.addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            tagDecor.setBounds(0, 0, v.width, v.height)
        }

        // This only applies when the container sits in a FrameLayout. With any other parent, the
        // height, gravity and margin stay as laid out.
        if (!docked) {
            (resultContainer.layoutParams as? FrameLayout.LayoutParams)?.let {
                it.height = ConstraintLayout.LayoutParams.WRAP_CONTENT
                it.gravity = Gravity.TOP
                it.bottomMargin = bottomPad
                resultContainer.layoutParams = it
            }
            toScreenSides(resultContainer, JournalMotion.CARD_SIDE_DP)
            // Resting tilt of the card.
            resultContainer.rotation = JournalMotion.CARD_ROTATION
        }

        // The result label looks like the record card's badge but without a background or padding.
        find<TextView>(R.id.result_label).apply {
            styleBadge(this)
            background = null
            setPadding(0, 0, 0, 0)
            (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = dp(14f).toInt()
        }

        // layoutRecordCard first builds the rows, margins and underline slot. restyleResultCard
        // then recolours them and sets the pin that the underline is measured from.
        layoutRecordCard()
        restyleResultCard()
        style(voiceResultText, ink, JournalMotion.ANSWER_SP, serif400)
        voiceResultText.setLineSpacing(0f, 1f)
        // The result text uses a line height of 19 times 1.8, which is 34.2sp.
        voiceResultText.setLineHeight(sp(JournalMotion.ANSWER_SP * JournalMotion.ANSWER_LINE_HEIGHT))

        // Stacked cards are added later; style each one as it lands.
        recordCardStack.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            // Only MaterialCardView children are restyled. Setting this listener replaces any
            // hierarchy listener the stack already had.
            override fun onChildViewAdded(parent: View, child: View?) {
                (child as? MaterialCardView)?.let(::styleStackedCard)
            }
            override fun onChildViewRemoved(parent: View?, child: View?) = Unit
        })
    }

    /**
     * Badges use the accent colour at 13sp semibold with wide tracking.
     */
    private fun styleBadge(tv: TextView) {
        style(tv, accent, 13f, SEMIBOLD)
        tv.letterSpacing = JournalMotion.BADGE_LETTER_SPACING
    }

    /**
     * This walks a fixed view structure upward from the title: title, then body, then card row,
     * then column. Each cast assumes that shape and fails if the layout nests differently.
     */
    private fun layoutRecordCard() {
        recordCard.setCardBackgroundColor(Color.TRANSPARENT)
        recordCard.strokeWidth = 0
        recordCard.cardElevation = 0f
        recordCard.setContentPadding(0, 0, 0, 0)

        // The title row: drop its background and padding and let it wrap its content.
        val title = find<TextView>(R.id.record_card_title)
        (title.parent as ViewGroup).let { body ->
            val card = body.parent as LinearLayout
            card.background = null
            (card.layoutParams as LinearLayout.LayoutParams).let { params ->
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                params.bottomMargin = 0
                card.layoutParams = params
            }
            card.setPaddingRelative(0, 0, 0, 0)
            // The status glyph that opens the row.
            (card.getChildAt(0) as? ImageView)?.let { glyph ->
                glyph.setImageResource(R.drawable.ic_orb_check)
                glyph.background = null
                glyph.setPadding(0, 0, 0, 0)
                (glyph.layoutParams as LinearLayout.LayoutParams).apply {
                    width = dp(16f).toInt()
                    height = dp(16f).toInt()
                    marginEnd = dp(6f).toInt()
                }.also { glyph.layoutParams = it }
            }

            (body.layoutParams as LinearLayout.LayoutParams).let { params ->
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT
                params.weight = 0f
                body.layoutParams = params
            }

            styleBadge(title)
        }
        // The intent line is hidden. The card shows the item, location and category rows.
        find<View>(R.id.record_card_intent).visibility = View.GONE

        // Each field row loses its leading child and gets its own top padding.
        val item = find<TextView>(R.id.record_card_item)
        val category = find<TextView>(R.id.record_card_category)
        // In each field row, the first child is hidden and the row gets its own top padding of 14,
        // 6 or 4dp, so the item, location and category stack tightly.
        listOf(item to 14f, recordLocation to 6f, category to 4f).forEach { (view, topDp) ->
            (view.parent as LinearLayout).apply {
                getChildAt(0).visibility = View.GONE
                setPadding(0, dp(topDp).toInt(), 0, 0)
            }
            view.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        }

        // Hide the plain divider views between the rows.
        (title.parent.parent.parent as ViewGroup).let { column ->
            for (i in 0 until column.childCount) {
                // Only children whose class is exactly View are hidden. Subclasses such as text
                // views or layouts are not matched, so just plain spacer or divider views go.
                column.getChildAt(i).takeIf {
                    it.javaClass == View::class.java
                }?.visibility = View.GONE
            }
        }

        style(item, ink, JournalMotion.ITEM_NAME_SP, serif700)
        style(recordLocation, primary, 17f, MEDIUM)
        recordLocation.compoundDrawablePadding = dp(6f).toInt()
        style(category, ink2, 14f)
        (find<View>(R.id.record_card_edit) as? MaterialButton)?.let(::styleOutlinePill)

        // Room below the location for the underline; the next row moves up by the same amount.
        val gap = dp(UNDERLINE_ROOM_DP).toInt()
        recordLocation.setPadding(
            recordLocation.paddingLeft,
            recordLocation.paddingTop,
            recordLocation.paddingRight,
            gap,
        )
        (category.parent as View).let { row ->
            (row.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin = -gap
                row.layoutParams = it
            }
        }
        // The underline is redrawn whenever the location text lays out, because its end depends on
        // the measured text width.
        recordLocation.overlay.add(underline)
        recordLocation.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> placeUnderline() }
    }

    private fun placeUnderline() {
        // Before the first measure there is no text layout and nothing to place. The layout
        // listener calls this again once the layout exists.
        val lines = recordLocation.layout ?: return
        // The widest line sets the underline's length, and an empty layout gives 0.
        val textW = (0 until lines.lineCount).maxOfOrNull { lines.getLineWidth(it) } ?: 0f

        // From just past the pin to 4dp beyond the end of the text, within the view.
        val start = recordLocation.paddingLeft + dp(JournalMotion.UNDERLINE_START_DP)
        // The pin's width counts only when a start drawable exists. The 18dp pin plus 6dp padding
        // gives 24dp.
        val drawableW = recordLocation.compoundDrawablesRelative[0]
            ?.bounds?.width()?.let { it + recordLocation.compoundDrawablePadding } ?: 0
        // The end is the text's end plus 4dp, clamped to the view's width. For example, zero
        // padding, a 24dp pin and 100dp of text give an end at 128dp.
        val end = (recordLocation.paddingLeft + drawableW + textW + dp(JournalMotion.UNDERLINE_END_OVER_DP)).coerceAtMost(
            recordLocation.width.toFloat(),
        )
        // The bottom edge is the text area's bottom plus 7dp. With the 7dp bottom padding added
        // above, that lands on the view's bottom edge, and the underline band spans the 10dp above
        // it.
        val top = recordLocation.height - recordLocation.paddingBottom + dp(JournalMotion.UNDERLINE_BOTTOM_DP)
        underline.setBounds(
            start.toInt(),
            (top - dp(JournalMotion.UNDERLINE_HEIGHT_DP)).toInt(),
            end.toInt(),
            top.toInt(),
        )
    }

    /**
     * Stacked cards lose their card chrome. A negative top margin is replaced with 12dp, while a
     * zero or positive margin is kept.
     */
    private fun styleStackedCard(card: MaterialCardView) {
        card.setCardBackgroundColor(Color.TRANSPARENT)
        card.strokeWidth = 0
        card.cardElevation = 0f
        card.elevation = 0f
        card.setContentPadding(0, 0, 0, 0)
        (card.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
            if (params.topMargin < 0) params.topMargin = dp(12f).toInt()
            card.layoutParams = params
        }
        card.findViewById<TextView>(R.id.stack_name)?.let { style(it, ink, 32f, serif700) }
        card.findViewById<TextView>(R.id.stack_meta)?.let { style(it, ink2, 14f) }
        card.findViewById<TextView>(R.id.stack_index)?.let { style(it, hint, 13f) }
        card.findViewById<ImageView>(R.id.stack_icon)?.let {
            it.setImageResource(R.drawable.ic_orb_check)
            it.imageTintList = ColorStateList.valueOf(accent)
            it.backgroundTintList = ColorStateList.valueOf(chip)
        }
    }

    /**
     * The pin drawable is mutated before tinting, so the tint does not leak into other users of
     * the same resource. The end drawable in slot 2 is kept as it was.
     */
    override fun restyleResultCard() {
        recolor(recordCard)
        recordLocation.setCompoundDrawablesRelative(
            ContextCompat.getDrawable(activity, R.drawable.ic_orb_pin)?.mutate()
                ?.apply { setBounds(0, 0, dp(18f).toInt(), dp(18f).toInt()); setTint(primary) },
            null,
            recordLocation.compoundDrawablesRelative[2],
            null,
        )
        // The compound tint is also set to primary, matching the pin's own tint.
        recordLocation.compoundDrawableTintList = ColorStateList.valueOf(primary)
        (find<View>(R.id.record_card_title).parent.parent as ViewGroup)
            .getChildAt(0)?.let { (it as? ImageView)?.imageTintList = ColorStateList.valueOf(accent) }
        // The underline is placed again because the new pin width is part of its end position.
        placeUnderline()
    }

    // Recolours the record card's views recursively, by type and id.
    private fun recolor(group: ViewGroup) {
        for (i in 0 until group.childCount) {
            when (val child = group.getChildAt(i)) {
                is MaterialButton -> {
                    child.setTextColor(ink)
                    child.strokeColor = ColorStateList.valueOf(ColorUtils.setAlphaComponent(ink2, 0x72))
                }
                is TextView -> {
                    child.setTextColor(
                        when (child.id) {
                            R.id.record_card_item -> ink
                            R.id.record_card_location -> primary
                            R.id.record_card_title -> accent
                            else -> ink2
                        },
                    )
                    // Only text views that already carry a compound tint are retinted, so views
                    // without a tint are left alone.
                    if (child.compoundDrawableTintList != null) {
                        child.compoundDrawableTintList = ColorStateList.valueOf(primary)
                    }
                }
                is ImageView -> {
                    child.imageTintList = ColorStateList.valueOf(primary)
                    if (child.background != null) {
                        // The chip tint is applied only when the image has a background to tint.
                        child.backgroundTintList = ColorStateList.valueOf(chip)
                    }
                }
                is ViewGroup -> recolor(child)
                else -> if (child.background != null) {
                    child.setBackgroundColor(ColorUtils.setAlphaComponent(ink, 25))
                }
            }
        }
    }

    /**
     * Minimum heights and insets are cleared, so the 8dp vertical padding alone sets the pill's
     * height. The 999dp radius rounds the ends fully.
     */
    private fun styleOutlinePill(b: MaterialButton) {
        b.setTextColor(ink)
        b.textSize = 15f
        b.typeface = SEMIBOLD
        b.strokeWidth = dp(1.5f).toInt()
        b.strokeColor = ColorStateList.valueOf(ColorUtils.setAlphaComponent(ink2, 0x72))
        b.cornerRadius = dp(999f).toInt()
        b.setPaddingRelative(dp(16f).toInt(), dp(8f).toInt(), dp(16f).toInt(), dp(8f).toInt())
        b.minHeight = 0
        b.minimumHeight = 0
        b.insetTop = 0
        b.insetBottom = 0
    }

    /**
     * Where the page should anchor a transient undo bar. Null in the docked
     * layout, where the default placement is kept.
     */
    override fun undoAnchor(): View? = if (docked) null else undoAnchorView

    /**
     * The coach mark over the hold pill. The docked layout has no pill, so
     * there is nothing to point at.
     */
    override fun coachTarget(): CoachTarget? =
        pill?.let {
            CoachTarget(
                it,
                CoachMarkOverlay.Shape.PILL,
                R.string.coach_hold_body_pill,
                dp(8f),
            )
        }

    /**
     * The undo bar: inverse fill, inverse text and a rounded corner.
     */
    override fun styleUndoBar(snackbar: Snackbar) {
        // The snackbar gets a rounded inverse fill and 20dp side margins.
        snackbar.view.apply {
            background = GradientDrawable().apply {
                cornerRadius = dp(16f)
                setColor(inv)
            }
            // The snackbar's own background tint is cleared, so it cannot recolour the new fill.
            backgroundTintList = null
            minimumHeight = dp(52f).toInt()
            (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.leftMargin = dp(20f).toInt()
                it.rightMargin = dp(20f).toInt()
                layoutParams = it
            }
        }
        snackbar.setTextColor(onInv)
        snackbar.setActionTextColor(invAct)
        // The text and action views are found by Material's ids. If either is missing, that view
        // is skipped.
        snackbar.view.findViewById<TextView>(
            com.google.android.material.R.id.snackbar_text,
        )?.textSize = 15f
        snackbar.view.findViewById<TextView>(
            com.google.android.material.R.id.snackbar_action,
        )?.apply {
            textSize = 15f
            typeface = SEMIBOLD
        }
    }

    // ---- HomeStyleRenderer ----

    override fun onPhase(phase: HomePhase) {
        // A repeated phase is ignored, so the animations below only run on real changes.
        val previous = this.phase
        if (previous == phase) return
        this.phase = phase
        // Entering LISTENING arms the next echo, so echoSaid shows speech from this session and
        // not stale text.
        if (phase == HomePhase.LISTENING) heardSinceProcessing = true
        // The docked layout has no page or stamp: only the restyle and the echo apply.
        if (docked) {
            if (phase == HomePhase.RESULT) restyleResultCard()
            if (phase == HomePhase.PROCESSING) echoSaid()
            return
        }

        // The page is visible only in IDLE. It jumps into place on the first call, when there is
        // no previous phase, and animates afterwards.
        movePage(phase == HomePhase.IDLE, previous != null)
        updateTagClock()

        when (phase) {
            HomePhase.IDLE -> {
                // Returning to idle refreshes the greeting and date, so they match the current
                // hour and day.
                refreshHeader()
                markerRun?.cancel()
            }
            HomePhase.LISTENING -> {
                markerRun?.cancel()
                // The listening container fades in only when coming from IDLE or RESULT. Coming
                // from PROCESSING, or on the first call, it appears without a fade.
                if (previous != HomePhase.PROCESSING && previous != null) {
                    listeningContainer.alpha = 0f
                    listeningContainer.animate()
                        .alpha(1f).setDuration(JournalMotion.LIVE_FADE_MS)
                        .setInterpolator(CubicBezier.CSS_EASE).start()
                }
            }
            HomePhase.PROCESSING -> echoSaid()
            HomePhase.RESULT -> {
                markerRun?.cancel()
                restyleResultCard()
                // The card is reset and hidden with alpha 0 until the pre-draw stamp runs, because
                // the stamp needs the card's measured size for its pivot.
                resetResultCard()
                resultContainer.alpha = 0f
                // Stamp once the card has been measured.
                OneShotPreDrawListener.add(resultContainer) { stampResultCard() }
            }
        }
        // Every other phase leaves the card at rest, so the next result starts from a clean pose.
        if (phase != HomePhase.RESULT) resetResultCard()
        // The tip fades out while a result is shown.
        fabTip.animate().alpha(
            if (phase == HomePhase.RESULT) 0f else 1f,
        ).setDuration(300).setInterpolator(CubicBezier.CSS_EASE).start()
    }

    /**
     * In the docked layout there is no pill, so volume levels are dropped.
     */
    override fun onVolume(level: Float) = pill?.setVolume(level) ?: Unit

    /**
     * The header is refreshed on resume, in case the hour or day changed while the activity was
     * paused.
     */
    override fun onResume() = refreshHeader()

    /**
     * Release removes the listeners, cancels every animator and the collection, and resets the
     * card.
     */
    override fun release() {
        root.removeOnLayoutChangeListener(stageLayoutListener)
        root.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener)
        voiceInputText.removeTextChangedListener(inkIn)
        inkIn.release()
        markerRun?.cancel()
        pageMove?.cancel()
        collectJob?.cancel()
        tagClock?.cancel()
        tagClock = null
        pill?.release()
        resetResultCard()
    }

    // Greeting for the hour, and the date line with month, day and weekday.
    private fun refreshHeader() {
        // The greeting is chosen by the hour of day.
        val now = Calendar.getInstance()
        hello.setText(OrbMotion.greetingRes(now.get(Calendar.HOUR_OF_DAY)))
        // The weekday string is indexed by DAY_OF_WEEK minus 1, so Sunday (1) reads index 0 and
        // Saturday reads index 6. The string needs at least seven characters. The month is
        // zero-based, so March (2) is shown as 3.
        val weekdays = activity.getString(R.string.home_journal_weekdays)
        title.text = activity.getString(
            R.string.home_journal_date,
            now.get(Calendar.MONTH) + 1,
            now.get(Calendar.DAY_OF_MONTH),
            weekdays[now.get(Calendar.DAY_OF_WEEK) - 1].toString(),
        )
    }

    // ---- recent items ----

    private fun observeItems() {
        // In the docked layout there are no recent tags. Without a LifecycleOwner, collectJob
        // stays null and the section never appears. lifecycleScope cancels the collection when the
        // lifecycle is destroyed.
        if (docked) return
        collectJob = (activity as? LifecycleOwner)
            ?.lifecycleScope
            ?.launch {
                items.getAllItems().collect { renderRecent(it) }
            }
    }

    internal fun renderRecent(all: List<Item>) {
        // JournalMotion.recent selects the items, and each is reduced to its name and a place
        // label.
        val mapped = JournalMotion.recent(all).map { it.name to JournalMotion.place(it.location) }
        // Lists of pairs compare by content, so a database emission that leaves the displayed
        // names and places unchanged rebuilds nothing.
        if (mapped == shownRecent) return
        shownRecent = mapped
        recentRow.removeAllViews()
        mapped.forEachIndexed { i, (name, place) ->
            recentRow.addView(
                recentTag(name, place, i),
                LinearLayout.LayoutParams(dp(JournalMotion.TAG_WIDTH_DP).toInt(), -2).apply {
                    // Tags are 128dp wide with 12dp gaps. The row clips any tags that do not fit.
                    if (i > 0) marginStart = dp(JournalMotion.RECENT_GAP_DP).toInt()
                },
            )
        }
        recentSection.visibility = if (mapped.isEmpty()) View.GONE else View.VISIBLE
        // Tags were added or removed, so the clock may need to start or stop.
        updateTagClock()
    }

    // One clock for the whole row, running only while idle, focused and animating.
    private fun updateTagClock() {
        // The clock stops outside IDLE, without focus, with no tags, or when the system disables
        // animators.
        if (docked || phase != HomePhase.IDLE || !windowFocused || recentRow.childCount == 0
            || !ValueAnimator.areAnimatorsEnabled()
        ) {
            tagClock?.cancel()
            tagClock = null
            return
        }
        // One animator serves the whole row, so a second call while it is running does nothing.
        if (tagClock != null) return
        tagClock = TimeAnimator().apply {
            setTimeListener { _, totalMs, _ ->
                for (i in 0 until recentRow.childCount) {
                    // Each tag's tilt and lift come from its index and the total elapsed time.
                    // This gives tags at different indices different poses at the same moment.
                    val frame = JournalMotion.float(i, totalMs)
                    recentRow.getChildAt(i).apply {
                        rotation = frame.rotation
                        translationY = dp(frame.translateDp)
                    }
                }
            }
            start()
        }
    }

    /**
     * Shows or hides the idle page: a fade plus a 36dp upward slide when hidden.
     *
     * @param show whether the page ends visible.
     * @param animate false to jump straight to the end state.
     */
    private fun movePage(show: Boolean, animate: Boolean) {
        // Hidden pages also hide their descendants from accessibility, so the invisible page
        // cannot be read out.
        val target = if (show) 1f else 0f
        val offset = if (show) 0f else -dp(JournalMotion.PAGE_LIFT_DP)
        page.importantForAccessibility = if (show) View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
        else View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        // Both animations are cancelled first, so a quick reversal continues from the current
        // values. Alpha runs for 450ms through the view's property animator, and translation runs
        // separately for 700ms.
        page.animate().cancel()
        pageMove?.cancel()
        pageMove = null
        if (!animate) {
            page.alpha = target
            page.translationY = offset
            return
        }
        page.animate()
            .alpha(target)
            .setDuration(JournalMotion.PAGE_FADE_MS)
            .setInterpolator(CubicBezier.EASE)
            .start()
        pageMove = ObjectAnimator.ofFloat(page, View.TRANSLATION_Y, offset)
            .apply {
                duration = JournalMotion.PAGE_MOVE_MS
                interpolator = CubicBezier.EASE
                start()
            }
    }

    // ---- processing: the echo with its animated highlights ----

    // Shows what was said, with marker spans over the marked ranges, and starts drawing them.
    private fun echoSaid() {
        // When speech was heard since the last echo, a non-blank result text is preferred over the
        // live transcript. Otherwise the echo is emptied. The flag is cleared so each LISTENING
        // round echoes only once.
        val said = if (heardSinceProcessing) {
            voiceResultText.text?.takeUnless { it.isBlank() } ?: voiceInputText.text
        } else null
        heardSinceProcessing = false
        val spoken = said?.toString().orEmpty()
        // Each mark is an inclusive range, so last plus 1 gives the exclusive span end. A range of
        // 2 to 4 becomes a span from 2 to 5.
        val spans = JournalMotion.marks(spoken)
            .map { MarkerSpan(processingEcho, marker, JournalMotion.MARK_POS, JournalMotion.MARK_SIZE) to it }
        processingEcho.text = SpannableString(spoken).apply {
            spans.forEach { (span, range) ->
                setSpan(span, range.first, range.last + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        markerRun?.cancel()
        // The marker run receives the spans in mark order and draws them over the echo.
        markerRun = MarkerRun(processingEcho, spans.map { it.first }).also { it.start() }
    }

    // Entry animation of the result card, its tag string and the location underline.
    internal fun stampResultCard() {
        // Any earlier stamp is cancelled first. When animators are disabled, the card and both
        // reveals jump straight to their end state.
        resetResultCard()
        val card = resultContainer
        if (!ValueAnimator.areAnimatorsEnabled()) {
            card.alpha = 1f
            tagDecor.stringProgress = 1f
            underline.progress = 1f
            return
        }
        // Scale and rotation pivot around the card's centre. The size is known here because this
        // runs before the first draw after measurement.
        card.pivotX = card.width / 2f
        card.pivotY = card.height / 2f
        ValueAnimator.ofFloat(0f, 1f).setDuration(JournalMotion.STAMP_MS).apply {
            // A null interpolator makes the animator run linearly. The easing comes from
            // JournalMotion.stamp, which maps the linear fraction to alpha, lift, rotation and
            // scale.
            interpolator = null
            addUpdateListener {
                val f = JournalMotion.stamp(it.animatedValue as Float)
                card.alpha = f.alpha
                card.translationY = dp(f.translateDp)
                card.rotation = f.rotation
                card.scaleX = f.scale
                card.scaleY = f.scale
            }
            start()
        }.also { resultAnimators += it }

        // The string appears from 300ms to 800ms, and the underline from 450ms to 1250ms,
        // overlapping the 700ms card stamp.
        ValueAnimator.ofFloat(0f, 1f)
            .setDuration(JournalMotion.STRING_MS).apply {
                startDelay = JournalMotion.STRING_DELAY_MS
                interpolator = CubicBezier.EASE
                addUpdateListener { tagDecor.stringProgress = it.animatedValue as Float }
                start()
            }
            .also { resultAnimators += it }
        ValueAnimator.ofFloat(0f, 1f)
            .setDuration(JournalMotion.UNDERLINE_MS).apply {
                startDelay = JournalMotion.UNDERLINE_DELAY_MS
                interpolator = CubicBezier.EASE
                addUpdateListener { underline.progress = it.animatedValue as Float }
                start()
            }
            .also { resultAnimators += it }
    }

    // Cancels the entry animators and puts the card back in its resting pose.
    private fun resetResultCard() {
        // Cancelled animators stop where they are, so every property is then set back explicitly
        // to its resting value.
        resultAnimators.forEach { it.cancel() }
        resultAnimators.clear()
        resultContainer.alpha = 1f
        resultContainer.translationY = 0f
        resultContainer.scaleX = 1f
        resultContainer.scaleY = 1f
        // The resting tilt of -2 degrees exists only outside the docked layout.
        if (!docked) resultContainer.rotation = JournalMotion.CARD_ROTATION
        tagDecor.stringProgress = 0f
        underline.progress = 0f
    }

    /**
     * A null typeface leaves the view's current face unchanged.
     */
    private fun style(
        tv: TextView,
        color: Int,
        sp: Float,
        typeface: Typeface? = null,
    ): TextView = tv.apply {
        setTextColor(color)
        textSize = sp
        typeface?.let { this.typeface = it }
    }

    /**
     * Sets [c]'s start and end margins so that it sits [sideDp] from the
     * screen edges, net of its parent's padding and the grandparent's
     * margin and padding.
     */
    private fun toScreenSides(c: View, sideDp: Float) {
        // The margin is the wanted side gap minus the insets already applied by the parent's
        // padding and the grandparent's margin and padding. At density 3, a 28dp side is 84px, and
        // insets of 0, 48 and 12px leave a 24px margin on each side. Large insets give a negative
        // margin.
        val handle = c.parent as ViewGroup
        val column = handle.parent as ViewGroup
        val inset = handle.paddingStart +
            column.layoutParams.let { (it as ViewGroup.MarginLayoutParams).marginStart } +
            column.paddingStart
        val side = (dp(sideDp) - inset).toInt()
        c.layoutParams = (c.layoutParams as ViewGroup.MarginLayoutParams).apply {
            marginStart = side
            marginEnd = side
        }
    }

    /** Where [view] lies in the root's coordinate space. */
    private fun layoutTop(view: View?): Float {
        // The view tops are summed up to the root. Translation and scroll are ignored, so the
        // result is the laid-out position. A null view or the root itself gives 0.
        var top = 0f
        var node = view
        while (node != null && node !== root) {
            top += node.top
            node = node.parent as? View
        }
        return top
    }

    /**
     * Positions the stage on each root layout: the title, the orb and the
     * pill (lifted higher when the page leaves room below it), the tip, the
     * live texts and the result card.
     */
    private fun layoutStage() {
        // Before the root and the orb have been measured there is nothing to place. Every write
        // below is guarded by a comparison, so the layout it triggers makes no further change.
        if (root.height == 0 || voiceFabLayout.height == 0) return
        val top = root.paddingTop.toFloat()
        val bottom = root.height.toFloat() - root.paddingBottom

        run {
            // The title's centre is placed 29dp below its parent's top. At density 3 a 45px title
            // gets 87 minus 22.5, which truncates to 64px.
            val margin = (dp(29f) - title.height / 2f).toInt()
            val params = title.layoutParams as ViewGroup.MarginLayoutParams
            if (title.height > 0 && params.topMargin != margin) {
                params.topMargin = margin
                title.layoutParams = params
            }
        }

        // An unmeasured page counts as fitting. Otherwise JournalMotion decides in dp, from the
        // page's bottom, the stage bottom and the tip height, whether the higher lift leaves room.
        val fits = page.let {
            it.height == 0 || JournalMotion.dockLiftFits(
                (it.top + it.height).toFloat() / density,
                bottom / density,
                fabTip.height / density,
            )
        }
        // The orb sits 74dp above the bottom when the page fits, or 58dp otherwise. In the second
        // case the pill shifts 16dp down, so it keeps its distance from the orb.
        val lift = if (fits) JournalMotion.PILL_CENTER_BOTTOM_LIFTED_DP else JournalMotion.PILL_CENTER_BOTTOM_DP
        val pillShift = dp(JournalMotion.PILL_CENTER_BOTTOM_LIFTED_DP - lift)
        pill?.let { if (it.translationY != pillShift) it.translationY = pillShift }

        // This translation moves the orb's centre to the lift height above the bottom. At density
        // 3, with a bottom at 2000px and a centre laid out at 1700px, a 74dp lift gives 2000 minus
        // 222 minus 1700, which is 78px down.
        val translation = bottom - dp(lift) - (layoutTop(voiceFabLayout) + voiceFabLayout.height / 2f)
        if (voiceFabLayout.translationY != translation) {
            voiceFabLayout.translationY = translation
        }

        // The tip's bottom edge is placed at a fixed distance above the stage bottom: the lifted
        // constant when the page fits, otherwise 106dp.
        val tipTranslation = bottom -
            dp(if (fits) JournalMotion.TIP_BOTTOM_LIFTED_DP else JournalMotion.TIP_BOTTOM_DP) -
            (layoutTop(fabTipRow) + fabTip.top + fabTip.height)
        if (fabTip.translationY != tipTranslation) fabTip.translationY = tipTranslation

        // The live texts start 103dp below the stage top.
        for (box in listOf(listeningContainer, processingContainer)) {
            val column = box.parent as View
            val intoColumn = layoutTop(column) + column.paddingTop
            // The live containers are padded so their text starts 103dp below the stage top. The
            // padding is clamped at 0 when the column already starts lower.
            val margin = (dp(JournalMotion.LIVE_TOP_DP) + top - intoColumn)
                .toInt().coerceAtLeast(0)
            if (box.paddingTop != margin) {
                box.setPadding(box.paddingLeft, margin, box.paddingRight, box.paddingBottom)
            }
        }
        // The result card starts 93dp below the stage top.
        (resultContainer.layoutParams as? FrameLayout.LayoutParams)?.let { params ->
            val column = resultContainer.parent as View
            // The result card's margin is not clamped, so a column starting below that line gives
            // a negative margin.
            val margin = (top + dp(JournalMotion.CARD_TOP_DP) -
                (layoutTop(column) + column.paddingTop)).toInt()
            if (params.topMargin != margin) {
                params.topMargin = margin
                resultContainer.layoutParams = params
            }
        }
    }

    companion object {
        private const val SNACKBAR_MARGIN_DP = 8f
        /**
         * The extra room left under the location for the underline. The category row moves up by
         * the same amount.
         */
        private const val UNDERLINE_ROOM_DP = 7f
        private val SEMIBOLD: Typeface = Typeface.create(Typeface.DEFAULT, 600, false)
        private val MEDIUM: Typeface = Typeface.create(Typeface.DEFAULT, 500, false)
    }
}
