/*
 * Restyles the home screen's existing views into a room-map look. When the layout has no dock tip
 * row, it also adds a grid of room cells that reacts to the voice phases. Room data comes from the
 * application's location repository: cached nodes seed the first render, a flow collection
 * re-renders on every emission, and refresh() pulls fresh data that render() merges with count
 * deltas held by a RoomCountLedger. onPhase drives the choreography: dimming and waking cells
 * while listening, a sweep while processing, and on result a blurred grid, a hit room or dropped
 * pins, and a card that grows out of its anchor. One TimeAnimator clock feeds idle bob and sweep
 * timing to every cell, and release() must be called to drop the listeners, jobs and animators
 * added here.
 */
package com.example.itemfinder.ui.home.map

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.TimeAnimator
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.WindowCompat
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.example.itemfinder.ItemFinderApplication
import com.example.itemfinder.R
import com.example.itemfinder.network.LocationNode
import com.example.itemfinder.ui.home.HomePhase
import com.example.itemfinder.ui.home.HomeStyleRenderer
import com.example.itemfinder.ui.home.orb.CubicBezier
import com.example.itemfinder.ui.widget.VoiceFabLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The constructor reads views by id and restyles them at once, so the activity's content view must
 * already be set when this is built.
 */
class MapHomeRenderer(private val activity: Activity) : HomeStyleRenderer {
    /**
     * Pixels per dp, used by dp(); at density 3, dp(18f) gives 54 px.
     */
    private val density = activity.resources.displayMetrics.density

    private fun dp(v: Float) = v * density

    /**
     * Returns whole pixels, truncated; at a font scale where 1 sp is 2 px, sp(30.45f) gives 60.
     */
    private fun sp(v: Float) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, v, activity.resources.displayMetrics
    ).toInt()

    /**
     * True only when the night bits of uiMode say yes; applySkin uses it to pick light or dark
     * system bar icons.
     */
    private val night = (activity.resources.configuration.uiMode and
        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    private fun color(id: Int): Int = ContextCompat.getColor(activity, id)

    /**
     * The cast to T is unchecked, so a wrong type argument fails with ClassCastException where the
     * value is used, not here.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> find(id: Int): T = activity.findViewById(id)

    /**
     * The presence of the tip row selects the compact docked mode: then no grid, clock, stage
     * layout listener or wake watcher is installed, and most phase choreography is skipped.
     */
    private val docked = activity.findViewById<View>(R.id.home_dock_tip_row) != null

    private val bg = color(R.color.home_map_bg)
    private val surface = color(R.color.home_map_surface)
    private val chip = color(R.color.home_map_chip)
    private val ink = color(R.color.home_map_ink)
    private val ink2 = color(R.color.home_map_ink2)
    private val hint = color(R.color.home_map_hint)
    private val primary = color(R.color.home_map_primary)
    private val rec = color(R.color.home_map_rec)
    private val inv = color(R.color.home_map_inv)
    private val onInv = color(R.color.home_map_on_inv)
    private val invAct = color(R.color.home_map_inv_act)

    /**
     * The first child of the content frame must be a ConstraintLayout; stats, grid and undo anchor
     * are added into it.
     */
    private val root = activity.findViewById<ViewGroup>(android.R.id.content)
        .getChildAt(0) as ConstraintLayout
    private val voiceFabLayout = find<VoiceFabLayout>(R.id.voice_fab_layout)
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
    private val fabTip = find<TextView>(R.id.fab_tip)
    /**
     * The tip's parent row is the reference for the tip translation computed in layoutStage.
     */
    private val fabTipRow = fabTip.parent as View

    /**
     * These views are created for both modes, but applySkin adds only stats when docked; the grid
     * and undo anchor are attached only in undocked mode.
     */
    private val stats = TextView(activity)
    private val grid = RoomGridView(activity)
    private val undoAnchorView = View(activity)
    /**
     * The ripple radius matches half the FAB: fab_size / 2 when docked, else 42 dp, half of the 84
     * dp size passed to MapFabLook below.
     */
    private val ripples = RippleView(
        activity,
        if (docked) activity.resources.getDimension(R.dimen.fab_size) / 2 else dp(MapMotion.FAB_DP / 2)
    )
    /**
     * Assigned in init after applySkin, since the look needs the ripple view and sizes chosen by
     * mode.
     */
    private val fabLook: MapFabLook

    private val repository = (activity.application as ItemFinderApplication).locationRepository
    /**
     * Holds room counts committed by onRecordShown that the repository data may not yet reflect;
     * render merges its deltas and refresh asks it to settle a generation.
     */
    private val ledger = RoomCountLedger()
    /**
     * Seeded from the cache so the first render can show rooms before any refresh completes;
     * loaded is true as soon as any node is known.
     */
    internal var nodes: List<LocationNode> = repository.cached(null)
    internal var loaded = nodes.isNotEmpty()
    private var rooms: List<HomeRoom> = emptyList()
    /**
     * Null until the first onPhase call, which moveGrid uses to place the grid without animating.
     */
    internal var phase: HomePhase? = null
    /**
     * Set once the result has been played for the current RESULT entry, so the pre-draw hook and
     * setTarget don't emerge the card twice.
     */
    internal var played = false
    private var collectJob: Job? = null
    internal var refreshJob: Job? = null
    /**
     * refreshAgain queues one more refresh when one is requested while a job runs; dirty marks
     * that data may be stale, so the next IDLE or LISTENING phase refreshes.
     */
    private var refreshAgain = false
    private var dirty = false

    /**
     * Per-cell animation state: lift and scale are the animated offsets that applyCellTransform
     * adds to the bob, while wakeTarget and hitTarget record the goal state, not the current one.
     */
    private class CellMotion {
        var lift = 0f
        var scale = 1f
        var wakeTarget = false
        var hitTarget = false
        var liftAnimator: Animator? = null
        var colorAnimator: Animator? = null
        var dimAnimator: Animator? = null
    }

    /**
     * Keyed by cell view; render prunes it to the cells the grid is bound to, so state for
     * recycled or dropped cells doesn't linger.
     */
    private val motion = HashMap<RoomCellView, CellMotion>()
    /**
     * Room keys whose shown count stays frozen so the pin drop can reveal the new total; cleared
     * per cell as pins land, or all at once by clearRoomMarks and resetResultCard.
     */
    internal val countHeld = HashSet<String>()

    /**
     * What the result phase should highlight; member is a room key resolved through HomeRooms, or
     * null when nothing matched.
     */
    private sealed class Target {
        data class Query(val member: String?) : Target()

        // pins is 0 when no room matched, else 1 or 2, as set in onRecordShown.
        data class Record(val member: String?, val pins: Int) : Target()
    }

    /**
     * Consumed and cleared by playResult, and dropped on IDLE and LISTENING.
     */
    private var pending: Target? = null
    /**
     * Every delayed animator of the current result, so a reset can cancel them together and none
     * fires after the phase has moved on.
     */
    private val resultAnimators = ArrayList<Animator>()
    private var clock: TimeAnimator? = null
    /**
     * clockMs is the last total time reported by the clock.
     */
    private var clockMs = 0L
    /**
     * -1 means no sweep; 0 means a sweep was requested and the next clock tick stamps its start
     * time.
     */
    private var sweepStartMs = -1L
    private var windowFocused = true
    /**
     * Blur progress from 0 to 1, set by the blur animator and applied by applyGridBlur.
     */
    private var gridBlur = 0f
    private var gridBlurAnimator: ValueAnimator? = null
    /**
     * Reused as the hardware layer paint on versions without RenderEffect.
     */
    private val gridPaint = Paint()
    /**
     * Set when listening starts; cleared once the processing line has echoed
     * what was heard, so a later processing round without listening echoes nothing.
     */
    private var heardSinceProcessing = false

    /**
     * Every root layout reruns layoutStage, since the translations and margins there depend on
     * measured heights.
     */
    private val stageLayoutListener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        layoutStage()
    }
    /**
     * Losing window focus stops the frame clock; regaining it restarts it through updateClock.
     */
    private val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { focused ->
        windowFocused = focused
        updateClock()
    }
    private val wakeWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        // Typed or streamed transcript text lights matching rooms; outside LISTENING it is
        // ignored.
        override fun afterTextChanged(s: Editable?) {
            // Only wake rooms while listening.
            if (phase == HomePhase.LISTENING) wakeRooms(s?.toString())
        }
    }

    /**
     * applySkin must run first because it attaches the grid and stats that render fills.
     * observeRooms and refresh start after the first render of the cached nodes.
     */
    init {
        applySkin()
        fabLook = MapFabLook(
            ripples,
            if (docked) activity.resources.getDimensionPixelSize(R.dimen.fab_size)
            else dp(MapMotion.FAB_DP).toInt(),
            if (docked) activity.resources.getDimensionPixelSize(R.dimen.fab_icon_size)
            else dp(MapMotion.FAB_ICON_DP).toInt()
        )
        voiceFabLayout.installLook(fabLook)

        // Undocked mode alone needs stage layout, wake-on-transcript and the frame clock.
        if (!docked) {
            root.addOnLayoutChangeListener(stageLayoutListener)
            voiceInputText.addTextChangedListener(wakeWatcher)
            root.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)
            updateClock()
        }

        render()
        observeRooms()
        refresh()
    }

    override fun coachTarget() = super.coachTarget()

    /**
     * Shared styling runs for both modes, then the docked path returns early. The undocked path
     * adds the grid and undo anchor, hides the idle texts, moves the dismiss button into the
     * result card and removes bottom gaps so the dock hugs the screen bottom.
     */
    private fun applySkin() {
        root.setBackgroundColor(bg)
        activity.window.statusBarColor = bg
        activity.window.navigationBarColor = bg
        // Light bar icons in day mode and dark ones at night, to stay readable on the bg color.
        WindowCompat.getInsetsController(activity.window, activity.window.decorView)?.apply {
            isAppearanceLightStatusBars = !night
            isAppearanceLightNavigationBars = !night
        }

        // The content card becomes an invisible frame with no clipping, so bubbles and the result
        // card can draw shadows past its bounds.
        val contentCard = find<MaterialCardView>(R.id.content_card)
        contentCard.apply {
            setCardBackgroundColor(Color.TRANSPARENT)
            strokeWidth = 0
            cardElevation = 0f
            clipToPadding = false
            clipChildren = false
            clipToOutline = false
        }

        styleHeader()
        addStats()
        styleLive()
        styleResultCard()
        style(fabTip, ink2, 14f)
        styleOutlinePill(find(R.id.btn_result_dismiss))

        if (docked) {
            style(idleText, ink, 24f, SEMIBOLD)
            style(idleHint, ink2, 15f)
            return
        }

        // The root stops clipping because the grid's margins are reduced by its overscan, letting
        // lifted cells and shadows spill past the nominal edges.
        root.clipChildren = false
        root.clipToPadding = false
        // Index 1 puts the grid just above the root's first child in drawing order, beneath later
        // children such as the content card.
        root.addView(grid, 1, ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.WRAP_CONTENT).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            topToTop = ConstraintLayout.LayoutParams.PARENT_ID
            // Subtracting overscan keeps the grid's visible top at 103 dp, the same cardTop that
            // layoutStage measures from.
            topMargin = dp(MapMotion.GRID_TOP_DP).toInt() - grid.overscanPx
            marginStart = dp(MapMotion.GRID_SIDE_DP).toInt() - grid.overscanPx
            marginEnd = dp(MapMotion.GRID_SIDE_DP).toInt() - grid.overscanPx
        })

        // An invisible anchor 130 dp above the bottom; undoAnchor returns it so the undo snackbar
        // is placed above the dock.
        root.addView(undoAnchorView, ConstraintLayout.LayoutParams(
            0, 0
        ).apply {
            startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            bottomMargin = dp(130f).toInt()
        })
        undoAnchorView.visibility = View.INVISIBLE
        undoAnchorView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO

        // In map mode the grid fills the space the idle texts would use.
        idleText.visibility = View.GONE
        idleHint.visibility = View.GONE

        // Move the dismiss button into the result card, aligned to the end.
        val dismissButton = find<MaterialButton>(R.id.btn_result_dismiss)
        (dismissButton.parent as ViewGroup).removeView(dismissButton)
        // The button, now a child of the result card, is aligned to its end with an 18 dp gap
        // above.
        resultContainer.addView(dismissButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.END
            topMargin = dp(18f).toInt()
        })

        contentCard.layoutParams = (contentCard.layoutParams as MarginLayoutParams).apply {
            bottomMargin = 0
        }

        // Bottom padding is removed from the dock and its parent, and the dock fills its parent
        // with bottom gravity, so its content sits at the bottom edge that layoutStage measures
        // from.
        val dockParent = dock.parent as ViewGroup
        dockParent.setPadding(
            dockParent.paddingLeft, dockParent.paddingTop,
            dockParent.paddingRight, 0
        )
        dock.setPadding(dock.paddingLeft, dock.paddingTop, dock.paddingRight, 0)
        dock.layoutParams = dock.layoutParams.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
        dock.gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
    }

    /**
     * Sets the title and replaces the four top buttons' icons with 44 dp square ink-tinted ones;
     * only the settings button gets an end margin.
     */
    private fun styleHeader() {
        title.setText(R.string.home_map_title)
        style(title, ink, MapMotion.TITLE_SP, Typeface.DEFAULT_BOLD)
        title.letterSpacing = MapMotion.TITLE_LETTER_SPACING
        title.includeFontPadding = false
        (title.layoutParams as MarginLayoutParams).apply {
            marginStart = dp(MapMotion.HEADER_START_DP).toInt()
            topMargin = dp(MapMotion.HEADER_TOP_DP).toInt()
        }
        val side = dp(MapMotion.ICON_BUTTON_DP).toInt()
        mapOf(
            R.id.btn_vision to R.drawable.ic_orb_cam,
            R.id.btn_item_list to R.drawable.ic_orb_list,
            R.id.btn_help to R.drawable.ic_orb_chat,
            R.id.btn_settings to R.drawable.ic_orb_set
        ).forEach { (id, icon) ->
            find<ImageButton>(id).apply {
                setImageResource(icon)
                imageTintList = ColorStateList.valueOf(ink)
                layoutParams = (layoutParams as MarginLayoutParams).apply {
                    width = side
                    height = side
                    topMargin = dp(11f).toInt()
                    if (id == R.id.btn_settings) marginEnd = dp(MapMotion.HEADER_END_DP).toInt()
                }
            }
        }
    }

    /**
     * The stats line is anchored under the title's start edge; renderStats fills its text.
     */
    private fun addStats() {
        style(stats, ink2, MapMotion.STATS_SP)
        stats.includeFontPadding = false
        root.addView(stats, ConstraintLayout.LayoutParams(
            ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            startToStart = R.id.page_title
            topToBottom = R.id.page_title
            topMargin = dp(MapMotion.STATS_TOP_DP).toInt()
        })
    }

    /**
     * Hides the wave and spinner and restyles the live labels and transcript lines for both modes;
     * undocked mode also turns both containers into speech bubbles.
     */
    private fun styleLive() {
        find<View>(R.id.volume_wave).visibility = View.GONE
        find<View>(R.id.processing_spinner).visibility = View.GONE
        // Keep the echo line for the PROCESSING readout.
        processingEcho.visibility = View.VISIBLE

        // The listening label uses rec and the processing label primary, as small spaced
        // caps-style labels.
        listOf(listeningLabel to rec, processingLabel to primary).forEach { (label, c) ->
            style(label, c, MapMotion.LABEL_SP, SEMIBOLD)
            label.letterSpacing = MapMotion.LABEL_LETTER_SPACING
            (label.layoutParams as MarginLayoutParams).bottomMargin = 0
        }
        listOf(voiceInputText, processingEcho).forEach { tv ->
            style(tv, ink, MapMotion.SAY_SP, SEMIBOLD)
            tv.gravity = Gravity.TOP or Gravity.START
            tv.setLineHeight(sp(MapMotion.SAY_SP * MapMotion.SAY_LINE_HEIGHT))
        }
        (processingEcho.layoutParams as MarginLayoutParams).topMargin = dp(MapMotion.SAY_TOP_DP).toInt()
        (voiceInputText.parent as View).apply {
            (layoutParams as MarginLayoutParams).topMargin = dp(MapMotion.SAY_TOP_DP).toInt()
        }
        if (docked) return

        // cornerRadii takes x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the bottom-left gets the small 6 dp tail corner.
        val radius = dp(MapMotion.BUBBLE_RADIUS_DP)
        val tail = dp(MapMotion.BUBBLE_TAIL_RADIUS_DP)
        listOf(listeningContainer, processingContainer).forEach { bubble ->
            bubble.background = GradientDrawable().apply {
                cornerRadii = floatArrayOf(radius, radius, radius, radius, radius, radius, tail, tail)
                setColor(surface)
            }
            bubble.elevation = dp(8f)
            bubble.outlineSpotShadowColor = ColorUtils.setAlphaComponent(ink, 140)
            bubble.outlineAmbientShadowColor = Color.TRANSPARENT
            bubble.gravity = Gravity.TOP or Gravity.START
            bubble.setPadding(dp(MapMotion.BUBBLE_PAD_H_DP).toInt(), dp(MapMotion.BUBBLE_PAD_V_DP).toInt(), dp(MapMotion.BUBBLE_PAD_H_DP).toInt(), dp(MapMotion.BUBBLE_PAD_V_DP).toInt())
            // The bubble sits at the bottom of its frame; layoutStage sets its bottom margin so it
            // ends above the dock.
            bubble.layoutParams = (bubble.layoutParams as FrameLayout.LayoutParams).apply {
                height = FrameLayout.LayoutParams.WRAP_CONTENT
                gravity = Gravity.BOTTOM
            }
            // Both bubbles end up 22 dp from the screen sides whatever padding their ancestors
            // have.
            toScreenSides(bubble, MapMotion.LIVE_SIDE_DP)
        }

        // Let the transcript wrap its content instead of stretching through weight.
        (voiceInputText.parent as ScrollView).apply {
            (voiceInputText.parent as View).layoutParams.height =
                ViewGroup.LayoutParams.WRAP_CONTENT
            ((voiceInputText.parent as View).layoutParams as? LinearLayout.LayoutParams)?.weight = 0f
            layoutParams = layoutParams
        }
    }

    /**
     * Turns the result container into a rounded, shadowed surface card and restyles the record
     * card, its label and the stacked cards added later.
     */
    private fun styleResultCard() {
        resultContainer.background = GradientDrawable().apply {
            cornerRadius = dp(MapMotion.CARD_RADIUS_DP)
            setColor(surface)
        }
        resultContainer.elevation = dp(24f)
        resultContainer.outlineSpotShadowColor = ColorUtils.setAlphaComponent(ink, 140)
        resultContainer.outlineAmbientShadowColor = Color.TRANSPARENT
        // Read before setPadding overwrites it, then reused as the bottom margin so the card keeps
        // the gap the layout gave it.
        val padBottomFromXml = resultContainer.paddingBottom
        resultContainer.setPadding(dp(MapMotion.CARD_PAD_H_DP).toInt(), dp(MapMotion.CARD_PAD_TOP_DP).toInt(), dp(MapMotion.CARD_PAD_H_DP).toInt(), dp(MapMotion.CARD_PAD_BOTTOM_DP).toInt())
        if (!docked) {
            (resultContainer.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
                lp.height = FrameLayout.LayoutParams.WRAP_CONTENT
                // Top gravity so layoutStage can pin the card top with a top margin.
                lp.gravity = Gravity.TOP
                lp.bottomMargin = padBottomFromXml
                resultContainer.layoutParams = lp
            }
            // Top offset is set in layoutStage().
            toScreenSides(resultContainer, MapMotion.CARD_SIDE_DP)
        }
        val resultLabel = find<TextView>(R.id.result_label)
        style(resultLabel, ink, 13f, SEMIBOLD)
        resultLabel.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // A 999 dp radius is larger than any half-height here, so the label draws as a full
            // pill.
            cornerRadius = dp(999f)
            setColor(chip)
        }
        resultLabel.setPadding(dp(10f).toInt(), dp(5f).toInt(), dp(10f).toInt(), dp(5f).toInt())
        (resultLabel.layoutParams as MarginLayoutParams).bottomMargin = dp(14f).toInt()
        layoutRecordCard()

        restyleResultCard()

        style(voiceResultText, ink, 17f)
        voiceResultText.setLineSpacing(0f, 1f)
        voiceResultText.setLineHeight(sp(28.900002f))
        // Stacked record cards are added at run time; each direct child card is styled as it is
        // inserted, since styling once here would miss them.
        recordCardStack.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                (child as? MaterialCardView)?.let { styleStackedCard(it) }
            }

            override fun onChildViewRemoved(parent: View, child: View) {}
        })
    }

    /**
     * Flattens the record card into the result card: no background, stroke, elevation or padding,
     * a pill-shaped header row with a check icon, and the item, location and category rows without
     * their leading labels.
     */
    private fun layoutRecordCard() {
        recordCard.apply {
            setCardBackgroundColor(Color.TRANSPARENT)
            strokeWidth = 0
            cardElevation = 0f
            setContentPadding(0, 0, 0, 0)
        }
        val cardTitle = find<TextView>(R.id.record_card_title)
        // The header row is taken as the title's grandparent and must be a LinearLayout.
        val headerRow = cardTitle.parent.parent as LinearLayout
        headerRow.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(999f)
            setColor(chip)
        }
        headerRow.layoutParams = (headerRow.layoutParams as LinearLayout.LayoutParams).apply {
            width = LinearLayout.LayoutParams.WRAP_CONTENT
            bottomMargin = 0
        }
        headerRow.setPaddingRelative(dp(8f).toInt(), dp(5f).toInt(), dp(10f).toInt(), dp(5f).toInt())
        (headerRow.getChildAt(0) as? ImageView)?.apply {
            setImageResource(R.drawable.ic_orb_check)
            background = null
            setPadding(0, 0, 0, 0)
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = dp(16f).toInt()
                height = dp(16f).toInt()
                marginEnd = dp(6f).toInt()
            }
        }
        (cardTitle.parent as ViewGroup).apply {
            layoutParams = (layoutParams as LinearLayout.LayoutParams).apply {
                width = LinearLayout.LayoutParams.WRAP_CONTENT
                weight = 0f
            }
        }
        style(cardTitle, ink, 13f, SEMIBOLD)
        find<View>(R.id.record_card_intent).visibility = View.GONE

        val itemView = find<TextView>(R.id.record_card_item)
        val locationView = find<TextView>(R.id.record_card_location)
        val categoryView = find<TextView>(R.id.record_card_category)
        // Each value's row hides its first child, the leading label, and gets its own top padding:
        // 14 dp above the item, 6 above the location, 4 above the category.
        listOf(itemView to 14f, locationView to 6f, categoryView to 4f).forEach { (view, top) ->
            (view.parent as LinearLayout).apply {
                getChildAt(0).visibility = View.GONE
                setPadding(0, dp(top).toInt(), 0, 0)
                view.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }
        }
        // Hide the plain divider views next to the header row.
        val rule = headerRow.parent as ViewGroup
        for (i in 0 until rule.childCount) {
            rule.getChildAt(i).takeIf { it.javaClass == View::class.java }?.visibility = View.GONE
        }

        style(itemView, ink, 30f, SEMIBOLD)
        style(locationView, primary, 17f, MEDIUM)
        locationView.compoundDrawablePadding = dp(6f).toInt()
        style(categoryView, ink2, 14f)
        (find<View>(R.id.record_card_edit) as? MaterialButton)?.let(::styleOutlinePill)
    }

    /**
     * Strips a stacked card to transparent, flat and unpadded, and styles its name, meta, index
     * and icon like the main record card.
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
        card.findViewById<TextView?>(R.id.stack_name)?.let { style(it, ink, 30f, SEMIBOLD) }
        card.findViewById<TextView?>(R.id.stack_meta)?.let { style(it, ink2, 14f) }
        card.findViewById<TextView?>(R.id.stack_index)?.let { style(it, hint, 13f) }
        card.findViewById<ImageView?>(R.id.stack_icon)?.apply {
            setImageResource(R.drawable.ic_orb_check)
            imageTintList = ColorStateList.valueOf(primary)
            backgroundTintList = ColorStateList.valueOf(chip)
        }
    }

    /**
     * Runs on styling, on each RESULT entry and in docked mode, since record card contents may
     * have been recolored in between. recolor runs first, then the pin icon and header icon tints
     * are set on top.
     */
    override fun restyleResultCard() {
        recolor(recordCard)
        find<TextView>(R.id.record_card_location).let { locationView ->
            val pinIcon = ContextCompat.getDrawable(activity, R.drawable.ic_orb_pin)?.mutate()
            pinIcon?.setBounds(0, 0, dp(18f).toInt(), dp(18f).toInt())
            pinIcon?.setTint(primary)
            locationView.setCompoundDrawablesRelative(
                pinIcon,
                null,
                locationView.compoundDrawablesRelative[2],
                null
            )
            locationView.compoundDrawableTintList = ColorStateList.valueOf(primary)
        }
        val titleRow = find<View>(R.id.record_card_title).parent.parent as ViewGroup
        (titleRow.getChildAt(0) as? ImageView)?.imageTintList = ColorStateList.valueOf(ink)
    }

    /**
     * Walks the tree depth-first. Branch order matters: MaterialButton is checked before TextView
     * because it is one, and ImageView before ViewGroup; plain views with a background get ink at
     * alpha 25 of 255, about 10 percent.
     */
    private fun recolor(group: ViewGroup) {
        for (i in 0 until group.childCount) {
            val child = group.getChildAt(i)
            when (child) {
                is MaterialButton -> child.apply {
                    setTextColor(ink)
                    // Alpha 114 of 255 is about 45 percent.
                    strokeColor = ColorStateList.valueOf(ColorUtils.setAlphaComponent(ink2, 114))
                }

                is TextView -> {
                    child.setTextColor(
                        when (child.id) {
                            R.id.record_card_item, R.id.record_card_title -> ink
                            R.id.record_card_location -> primary
                            else -> ink2
                        }
                    )
                    // Only views that already tint their compound drawables are switched to
                    // primary.
                    if (child.compoundDrawableTintList != null) {
                        child.compoundDrawableTintList = ColorStateList.valueOf(primary)
                    }
                }

                is ImageView -> {
                    child.imageTintList = ColorStateList.valueOf(primary)
                    if (child.background != null) {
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
     * Zeroed minimum heights and insets let the pill be exactly its padding plus text high.
     */
    private fun styleOutlinePill(b: MaterialButton) {
        b.setTextColor(ink)
        b.textSize = 15f
        b.typeface = SEMIBOLD
        b.strokeWidth = dp(1.5f).toInt()
        b.strokeColor = ColorStateList.valueOf(ColorUtils.setAlphaComponent(ink2, 114))
        b.cornerRadius = dp(999f).toInt()
        b.setPaddingRelative(dp(16f).toInt(), dp(8f).toInt(), dp(16f).toInt(), dp(8f).toInt())
        b.minHeight = 0
        b.minimumHeight = 0
        b.insetTop = 0
        b.insetBottom = 0
    }

    /**
     * Docked mode returns null and leaves snackbar placement to the caller.
     */
    override fun undoAnchor(): View? = if (docked) null else undoAnchorView

    override fun styleUndoBar(snackbar: Snackbar) {
        val bar = snackbar.view
        bar.background = GradientDrawable().apply {
            cornerRadius = dp(16f)
            setColor(inv)
        }
        // The tint is cleared, otherwise the snackbar's default background tint would recolor the
        // inv drawable.
        bar.backgroundTintList = null
        bar.minimumHeight = dp(52f).toInt()
        (bar.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.leftMargin = dp(20f).toInt()
            it.rightMargin = dp(20f).toInt()
            bar.layoutParams = it
        }
        snackbar.setTextColor(onInv)
        snackbar.setActionTextColor(invAct)
        bar.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.setTextSize(
            TypedValue.COMPLEX_UNIT_SP, 15f
        )
        bar.findViewById<TextView>(com.google.android.material.R.id.snackbar_action)?.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            typeface = SEMIBOLD
        }
    }

    private fun style(
        tv: TextView, color: Int, sp: Float, typeface: Typeface? = null
    ) {
        tv.setTextColor(color)
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        typeface?.let { tv.typeface = it }
    }

    /**
     * Sets equal side margins so the view's edges sit sideDp from the screen, after subtracting
     * the start inset from the view's parent and grandparent. At density 3 with 20 px of inset,
     * sideDp 22 gives 66 − 20 = 46 px. The start inset is used for both sides.
     */
    private fun toScreenSides(c: View, sideDp: Float) {
        val content = c.parent as ViewGroup
        val stage = content.parent as ViewGroup
        val inset = content.paddingStart + (stage.layoutParams as MarginLayoutParams).marginStart + stage.paddingStart
        val m = (dp(sideDp) - inset).toInt()
        (c.layoutParams as MarginLayoutParams).apply {
            marginStart = m
            marginEnd = m
            c.layoutParams = this
        }
    }


    /**
     * Sums layout tops up to root, ignoring translation and scrolling; null gives 0, and a view
     * outside root sums to the top of its hierarchy.
     */
    private fun layoutTop(view: View?): Float {
        var y = 0f
        var v = view
        while (v != null && v !== root) {
            y += v.top
            v = v.parent as? View
        }
        return y
    }

    /**
     * Places the FAB, tip, bubbles, result card and room height against the content bottom. It
     * returns until root and FAB are measured, then picks the lifted dock spacing when MapMotion
     * says the rooms still fit.
     */
    private fun layoutStage() {
        if (root.height == 0 || voiceFabLayout.height == 0) return
        val contentBottom = root.height.toFloat() - root.paddingBottom
        val cardTop = root.paddingTop + dp(MapMotion.GRID_TOP_DP)
        // Row count that MapMotion.rows returns for six rooms; the same value feeds both the fit
        // check and the room height.
        val rows = MapMotion.rows(HomeRooms.MAX_CELLS)
        // Check whether the rooms still fit with the dock lifted.
        val longestPage = contentBottom - dp(MapMotion.TIP_BOTTOM_LIFTED_DP) - fabTip.height - dp(12f) - cardTop
        val dockLifted = MapMotion.dockLiftFits(longestPage / density, rows)
        // With the dock lifted, the FAB centre sits 34 + 42 = 76 dp above the content bottom, else
        // 18 + 42 = 60 dp.
        val fabDockDp = if (dockLifted) MapMotion.FAB_BOTTOM_LIFTED_DP else MapMotion.FAB_BOTTOM_DP
        val tipDockDp = if (dockLifted) MapMotion.TIP_BOTTOM_LIFTED_DP else MapMotion.TIP_BOTTOM_DP
        val liveDockDp = if (dockLifted) MapMotion.LIVE_BOTTOM_LIFTED_DP else MapMotion.LIVE_BOTTOM_DP

        // The translation that moves the FAB centre to capDp + 42 dp above the content bottom. At
        // density 3, a bottom of 2000 px and capDp 18 give a target of 1820; a laid-out centre at
        // 1700 gives a 120 px shift.
        fun fabDy(capDp: Float) =
            contentBottom - dp(capDp + MapMotion.FAB_DP / 2) - (layoutTop(voiceFabLayout) + voiceFabLayout.height / 2f)

        val dyFab = fabDy(fabDockDp)
        if (voiceFabLayout.translationY != dyFab) voiceFabLayout.translationY = dyFab

        // Moves the tip's bottom edge to tipDockDp above the content bottom, measured from its
        // untranslated layout position.
        val dyTip = contentBottom - dp(tipDockDp) - (layoutTop(fabTipRow) + fabTip.top + fabTip.height)
        if (fabTip.translationY != dyTip) fabTip.translationY = dyTip

        val contentCap = contentBottom - dp(liveDockDp)
        for (bubble in listOf(listeningContainer, processingContainer)) {
            val column = bubble.parent as View
            // The bottom margin is how far the column's inner bottom lies below the live cap,
            // clamped at 0 so bubbles are never pushed down.
            val bottomMargin = (layoutTop(column) + column.height - column.paddingBottom - contentCap)
                .toInt().coerceAtLeast(0)
            val lp = bubble.layoutParams as FrameLayout.LayoutParams
            // Params are reassigned only on change, since each assignment requests a layout that
            // would rerun this listener and could loop.
            if (lp.bottomMargin != bottomMargin) {
                lp.bottomMargin = bottomMargin
                bubble.layoutParams = lp
            }
        }

        (resultContainer.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
            val column = resultContainer.parent as View
            // The top margin is chosen so the card's top lands 149 dp below the root's top.
            val top = (dp(MapMotion.CARD_TOP_DP) - (layoutTop(column) + column.paddingTop)).toInt()
            if (lp.topMargin == top) return@let
            lp.topMargin = top
            resultContainer.layoutParams = lp
        }

        // The room rows end above the tip.
        val gridBottom = contentBottom - dp(tipDockDp) - fabTip.height - dp(12f)
        grid.roomHeightPx = dp(MapMotion.roomHeightDp(
            (gridBottom - cardTop) / density, rows
        )).toInt()
    }

    /**
     * Null when the activity is not a LifecycleOwner; observation and refresh then never run.
     */
    private fun scope(): LifecycleCoroutineScope? =
        (activity as? LifecycleOwner)?.lifecycleScope

    /**
     * Each emission replaces nodes and re-renders; the collection stays active until release
     * cancels it or the lifecycle scope ends.
     */
    private fun observeRooms() {
        collectJob = scope()?.launch {
            repository.observe(null).collect { fresh ->
                nodes = fresh
                render()
            }
        }
    }

    /**
     * Calls made while a refresh runs are coalesced into one follow-up run. dirty is cleared up
     * front and set again when the refresh fails or the ledger cannot settle.
     */
    private fun refresh() {
        if (refreshJob?.isActive == true) {
            refreshAgain = true
            return
        }
        dirty = false
        refreshAgain = false
        refreshJob = scope()?.launch {
            try {
                // The generation is read before the request so settle covers only commits that
                // existed when this refresh began.
                val gen = ledger.generation
                val fresh = repository.refresh(null)
                // A false result leaves the data stale, and dirty makes the next IDLE or LISTENING
                // phase retry.
                if (!fresh) dirty = true
                else {
                    loaded = true
                    nodes = repository.cached(null)
                    // Stay dirty when the ledger could not settle this generation.
                    if (!ledger.settle(gen)) dirty = true
                    render()
                }
            } finally {
                // Runs on success, failure or cancel; the job is cleared before checking
                // refreshAgain, otherwise the follow-up call would see its own job as active and
                // only queue again.
                refreshJob = null
                if (refreshAgain) refresh()
            }
        }
    }

    /**
     * Rebuilds rooms from nodes plus ledger deltas; undocked mode binds them to the grid and
     * refreshes each cell's count and transform, then renderStats runs.
     */
    internal fun render() {
        rooms = HomeRooms.build(nodes, ledger.deltas())
        if (!docked) {
            val cells = grid.bind(rooms)
            cells.forEach { cell ->
                val room = cell.room ?: return@forEach
                // Held rooms keep their old number until their pin lands; all others jump to the
                // new count without animating.
                if (room.key !in countHeld && cell.shownCount != room.count) {
                    cell.showCount(room.count, animate = false)
                }
                applyCellTransform(cell)
            }
            motion.keys.retainAll(cells.toSet())
            // The empty state appears only once data has loaded, so a cold start with an empty
            // cache shows no message.
            grid.showEmpty = loaded && rooms.isEmpty()
        }
        renderStats()
    }

    /**
     * Undocked mode sums shown counts, so held rooms keep the total at its pre-record value until
     * pins land; docked mode uses the model total.
     */
    internal fun renderStats() {
        val items = if (docked) HomeRooms.totalCount(rooms)
        else grid.cells.sumOf { it.shownCount.toLong() }
        stats.text = when {
            rooms.isNotEmpty() -> activity.getString(
                R.string.home_map_stats, items, HomeRooms.placeCount(rooms)
            )

            loaded -> activity.getString(R.string.home_map_stats_empty)
            else -> ""
        }
    }

    /**
     * Commits the added count to the ledger and holds that room's shown count for the pin drop,
     * then queues a Record target.
     */
    override fun onRecordShown(location: String?, addedCount: Int, token: Any) {
        val key = HomeRooms.memberIn(location, rooms)
        if (key != null && addedCount > 0) {
            ledger.commit(token, key, addedCount)
            // key came from memberIn over the same rooms, so the lookup is expected to find an
            // index.
            countHeld += rooms[HomeRooms.indexOfMember(key, rooms)].key
            render()
        }
        // The repository may not yet hold the new item, so a refresh is owed.
        dirty = true
        // Pins are clamped to 1..2 whenever a room matched: 5 added gives 2, 1 gives 1, and 0
        // gives 1; no room gives 0.
        val pins = if (key == null) 0 else addedCount.coerceIn(1, 2)
        setTarget(Target.Record(key, pins))
    }

    override fun onRecordUndo(token: Any) {
        // Tokens the ledger doesn't know return null and change nothing.
        val key = ledger.undo(token) ?: return
        HomeRooms.indexOfMember(key, rooms).takeIf { it >= 0 }?.let { index ->
            countHeld.remove(rooms[index].key)
            grid.cells.getOrNull(index)?.clearPins()
        }
        render()
        dirty = true
    }

    override fun onQueryShown(locations: List<String>) {
        // The first location that resolves to a room becomes the query target; with no match,
        // member is null.
        setTarget(Target.Query(
            locations.firstNotNullOfOrNull { HomeRooms.memberOfPath(it, rooms) }
        ))
    }

    /**
     * Existing items changed, so settled ledger entries are undone before the refresh reloads
     * counts.
     */
    override fun onItemsChanged() {
        ledger.undoSettled()
        refresh()
    }

    /**
     * Outside RESULT the target waits for the pre-draw hook; inside RESULT it plays now, with the
     * card only if it hasn't emerged yet.
     */
    private fun setTarget(target: Target) {
        pending = target
        if (phase == HomePhase.RESULT && !docked) playResult(!played)
    }

    /**
     * Repeated phases are ignored. Docked mode only restyles on RESULT and refreshes on IDLE.
     * Undocked mode moves and unblurs the grid, runs the phase's cell and bubble work, then
     * updates the clock, ripples and tip fade.
     */
    override fun onPhase(phase: HomePhase) {
        if (this.phase == phase) return
        val previous = this.phase
        this.phase = phase
        if (docked) {
            if (phase == HomePhase.RESULT) restyleResultCard()
            if (phase == HomePhase.IDLE && dirty) refresh()
            return
        }

        val live = phase == HomePhase.LISTENING || phase == HomePhase.PROCESSING
        // The first call has no previous phase, so the grid jumps to place instead of animating.
        moveGrid(live = live, animate = previous != null)
        setGridBlur(false)
        when (phase) {
            HomePhase.IDLE -> {
                clearRoomMarks()
                pending = null
                stopSweep()
                if (dirty) refresh()
            }

            HomePhase.LISTENING -> {
                if (dirty) refresh()
                heardSinceProcessing = true
                val woken = grid.cells.filter { previous == HomePhase.PROCESSING && motionOf(it).wakeTarget }
                clearRoomMarks()
                woken.forEach { setWake(it, true) }
                pending = null
                stopSweep()
                // Rooms already woken by the transcript stay bright; all others dim until text
                // lights them.
                grid.cells.forEach { dimTo(it, !motionOf(it).wakeTarget) }
                // Going back from PROCESSING to LISTENING keeps the bubble where it is.
                if (previous != HomePhase.PROCESSING) riseBubble()
            }

            HomePhase.PROCESSING -> {
                // Entering PROCESSING refreshes only when coming from RESULT, not straight after
                // listening.
                if (dirty && previous == HomePhase.RESULT) refresh()
                grid.cells.forEach { dimTo(it, false) }
                startSweep()
                echoSaid()
            }

            HomePhase.RESULT -> {
                stopSweep()
                grid.cells.forEach { dimTo(it, false) }
                restyleResultCard()
                resetResultCard()
                played = false
                // The card stays hidden until the next pre-draw, when it has a measured size for
                // emerge to scale from.
                resultContainer.alpha = 0f
                OneShotPreDrawListener.add(resultContainer) {
                    // The phase may have changed, or setTarget may already have played, before
                    // this first draw.
                    if (this@MapHomeRenderer.phase == HomePhase.RESULT && !played) playResult(true)
                }
            }
        }
        if (phase != HomePhase.RESULT) {
            resetResultCard()
        }
        updateClock()
        // Ripples are suppressed only while the result card shows.
        ripples.setSuppressed(phase == HomePhase.RESULT)
        fabTip.animate()
            .alpha(if (phase == HomePhase.RESULT) 0f else 1f)
            .setDuration(300L)
            .setInterpolator(CubicBezier.CSS_EASE)
            .start()
    }

    override fun onVolume(level: Float) {
        ripples.setVolume(level)
    }

    override fun onResume() {
        refresh()
    }

    /**
     * Tears down what init and the phases started; in docked mode the listener removals have
     * nothing to remove.
     */
    override fun release() {
        root.removeOnLayoutChangeListener(stageLayoutListener)
        root.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener)
        voiceInputText.removeTextChangedListener(wakeWatcher)
        collectJob?.cancel()
        refreshJob?.cancel()
        stopClock()
        fabLook.release()
        resetResultCard()
        gridBlurAnimator?.cancel()
        motion.values.forEach { m ->
            listOf(m.liftAnimator, m.colorAnimator, m.dimAnimator).forEach { it?.cancel() }
        }
    }

    // Bubble choreography.
    /**
     * Echo the last heard line (the result text, else the live transcript) on
     * the processing line; empty when nothing was heard.
     */
    private fun echoSaid() {
        // The result text is preferred when not blank, else the live transcript; with no listening
        // since the last echo the line is empty.
        val heard = heardSinceProcessing
        val line = if (heard) voiceResultText.text?.takeIf { it.isNotBlank() } ?: voiceInputText.text else null
        // Reset for the next round.
        heardSinceProcessing = false
        processingEcho.text = line?.toString() ?: ""
    }

    /**
     * Alpha and translation use separate animators so they can have different durations and
     * curves: a 300 ms ease fade and a 500 ms spring rise from 12 dp below.
     */
    private fun riseBubble() {
        listeningContainer.alpha = 0f
        listeningContainer.translationY = dp(MapMotion.LIVE_RISE_DP)
        listeningContainer.animate()
            .alpha(1f)
            .setDuration(MapMotion.LIVE_FADE_MS)
            .setInterpolator(CubicBezier.CSS_EASE)
            .start()
        ObjectAnimator.ofFloat(listeningContainer, View.TRANSLATION_Y, 0f).apply {
            duration = MapMotion.LIVE_RISE_MS
            interpolator = CubicBezier.SPRING
            start()
        }
    }

    /**
     * Live phases shrink the grid to 96 percent and lift it 6 dp; any running grid animation is
     * canceled first so the latest target wins.
     */
    private fun moveGrid(live: Boolean, animate: Boolean) {
        val scale = if (live) MapMotion.GRID_LIVE_SCALE else 1f
        val lift = if (live) -dp(MapMotion.GRID_LIVE_LIFT_DP) else 0f
        grid.animate().cancel()
        if (!animate) {
            grid.scaleX = scale
            grid.scaleY = scale
            grid.translationY = lift
            return
        }
        grid.animate()
            .scaleX(scale)
            .scaleY(scale)
            .translationY(lift)
            .setDuration(MapMotion.GRID_MOVE_MS)
            .setInterpolator(CubicBezier.EASE)
            .start()
    }

    // Room lifecycle animations.
    private fun motionOf(cell: RoomCellView) = motion.getOrPut(cell) { CellMotion() }

    /**
     * Only turns rooms on; rooms stay woken through LISTENING until clearRoomMarks resets them.
     */
    private fun wakeRooms(text: String?) {
        val lit = HomeRooms.wakeIndices(text, rooms)
        grid.cells.forEachIndexed { i, cell ->
            val want = i in lit
            if (want && !motionOf(cell).wakeTarget) {
                setWake(cell, true)
                dimTo(cell, false)
            }
        }
    }

    /**
     * Waking lifts a cell 6 dp and scales it to 1.035 while its wake color fades in over 450 ms;
     * unwaking reverses both from their current values.
     */
    private fun setWake(cell: RoomCellView, on: Boolean) {
        val m = motionOf(cell)
        if (m.wakeTarget == on) return
        m.wakeTarget = on
        animateLift(
            cell,
            if (on) -dp(MapMotion.WAKE_LIFT_DP) else 0f,
            if (on) MapMotion.WAKE_SCALE else 1f
        )
        m.colorAnimator?.cancel()
        m.colorAnimator = animateFloat(cell, cell.wake, if (on) 1f else 0f, MapMotion.ROOM_COLOR_MS) { v -> cell.setWake(v) }
    }

    /**
     * A hit cancels any wake, lifts by scale only (1.04, no offset) and raises elevation with an
     * active-colored shadow.
     */
    private fun setHit(cell: RoomCellView) {
        val m = motionOf(cell)
        m.hitTarget = true
        m.wakeTarget = false
        cell.setWake(0f)
        animateLift(cell, 0f, MapMotion.HIT_SCALE)
        m.colorAnimator?.cancel()
        m.colorAnimator = animateFloat(cell, cell.hit, 1f, MapMotion.ROOM_COLOR_MS) { v -> cell.setHit(v) }
        cell.elevation = dp(10f)
        cell.outlineSpotShadowColor =
            ColorUtils.setAlphaComponent(color(R.color.home_map_active), 0xE5)
    }

    /**
     * Returns every cell to rest, removes pins, cancels pending result animators and releases held
     * counts with a re-render.
     */
    private fun clearRoomMarks() {
        grid.cells.forEach { cell ->
            val m = motionOf(cell)
            if (m.wakeTarget) setWake(cell, false)
            if (m.hitTarget) {
                m.hitTarget = false
                animateLift(cell, 0f, 1f)
                m.colorAnimator?.cancel()
                m.colorAnimator = animateFloat(cell, cell.hit, 0f, MapMotion.ROOM_COLOR_MS) { v -> cell.setHit(v) }
                cell.elevation = 0f
            }
            cell.clearPins()
        }
        // Reset must not leave delayed result animators waiting to trigger.
        resultAnimators.forEach { it.cancel() }
        resultAnimators.clear()
        if (countHeld.isNotEmpty()) {
            countHeld.clear()
            render()
        }
    }

    /**
     * Starts from the cell's current lift and scale, so an interrupted animation continues without
     * a jump; the spring curve can overshoot the target briefly.
     */
    private fun animateLift(cell: RoomCellView, lift: Float, scale: Float) {
        val m = motionOf(cell)
        m.liftAnimator?.cancel()
        val fromLift = m.lift
        val fromScale = m.scale
        val a = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = MapMotion.ROOM_MOVE_MS
            interpolator = CubicBezier.SPRING
            addUpdateListener {
                val f = it.animatedValue as Float
                m.lift = fromLift + (lift - fromLift) * f
                m.scale = fromScale + (scale - fromScale) * f
                applyCellTransform(cell)
            }
            start()
        }
        m.liftAnimator = a
    }

    /**
     * Skips when the cell's current dim already equals the target.
     */
    private fun dimTo(cell: RoomCellView, dim: Boolean) {
        val m = motionOf(cell)
        val target = if (dim) 1f else 0f
        if (cell.dim == target) return
        m.dimAnimator?.cancel()
        m.dimAnimator = animateFloat(cell, cell.dim, target, MapMotion.DIM_MS) { cell.setDim(it) }
    }

    /**
     * A detached cell gets end() instead of start(), which jumps to the final value and reports it
     * through the update listener, so state matches the target without running frames.
     */
    private fun animateFloat(
        cell: View, from: Float, to: Float, ms: Long,
        curve: TimeInterpolator = CubicBezier.CSS_EASE, set: (Float) -> Unit
    ): Animator = ValueAnimator.ofFloat(from, to).apply {
        duration = ms
        interpolator = curve
        addUpdateListener { set(it.animatedValue as Float) }
        if (cell.isAttachedToWindow) start() else end()
    }

    // Idle bob and processing sweep.
    private fun applyCellTransform(cell: RoomCellView) {
        val m = motionOf(cell)
        cell.translationY = bobOffset(cell.index) + m.lift
        cell.scaleX = m.scale
        cell.scaleY = m.scale
    }

    /**
     * A triangle wave with a 14 s period, shifted 1100 ms per cell index, eased and scaled to at
     * most 3 dp upward. At clockMs 0, index 2 gives t 2200 and raw 0.314.
     */
    private fun bobOffset(index: Int): Float {
        if (!ValueAnimator.areAnimatorsEnabled()) return 0f
        // Pure function of the shared frame clock, so all cells stay in sync.
        val t = (clockMs + index * MapMotion.BOB_STAGGER_MS) % (2 * MapMotion.BOB_MS)
        val raw = (if (t < MapMotion.BOB_MS) t.toFloat() else (2 * MapMotion.BOB_MS - t).toFloat()) / MapMotion.BOB_MS
        return -dp(MapMotion.BOB_DP) * CubicBezier.EASE_IN_OUT.getInterpolation(raw)
    }

    /**
     * The clock runs only undocked, focused, outside RESULT and with animators enabled.
     */
    private fun updateClock() {
        if (docked || !windowFocused || phase == HomePhase.RESULT ||
            !ValueAnimator.areAnimatorsEnabled()
        ) stopClock() else startClock()
    }

    private fun startClock() {
        // A running clock is kept, so repeated calls don't stack animators.
        if (clock != null || docked) return
        clock = TimeAnimator().apply {
            setTimeListener { _, total, _ ->
                clockMs = total
                grid.cells.forEach { cell ->
                    applyCellTransform(cell)
                    if (sweepStartMs >= 0) {
                        // The first tick after startSweep stamps the start; coerceAtLeast(1) keeps
                        // a total of 0 from reading as still requested.
                        if (sweepStartMs == 0L) sweepStartMs = total.coerceAtLeast(1L)
                        cell.setSweepMs(total - sweepStartMs)
                    }
                }
            }
            start()
        }
    }

    private fun stopClock() {
        clock?.cancel()
        clock = null
    }

    private fun startSweep() {
        // With animators disabled the sweep never starts, and sweepStartMs stays -1.
        if (!ValueAnimator.areAnimatorsEnabled()) return
        sweepStartMs = 0L
    }

    private fun stopSweep() {
        sweepStartMs = -1L
        // Sending -1 to each cell ends any sweep it was drawing.
        grid.cells.forEach { it.setSweepMs(-1L) }
    }

    private fun setGridBlur(on: Boolean) {
        val target = if (on) 1f else 0f
        // Returns only when already at the target with no animator running; otherwise any running
        // blur is replaced from the current value.
        if (gridBlur == target && gridBlurAnimator == null) return
        gridBlurAnimator?.cancel()
        gridBlurAnimator = ValueAnimator.ofFloat(gridBlur, target).apply {
            duration = 500L
            interpolator = CubicBezier.CSS_EASE
            addUpdateListener {
                gridBlur = it.animatedValue as Float
                applyGridBlur()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // An older animator ending after being replaced must not clear the newer one.
                    if (gridBlurAnimator == animation) gridBlurAnimator = null
                }
            })
            start()
        }
    }

    private fun applyGridBlur() {
        val matrix = ColorMatrix().apply {
            // Saturation drops to 0.8 at full blur and stays 1 at none.
            setSaturation(1f - gridBlur * (1f - MapMotion.RESULT_SATURATION))
        }
        // RenderEffect is API 31+; older versions fall back to a layer paint
        // that only desaturates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The blur radius grows to 1.5 dp at full progress; the 0.01 floor keeps it above zero
            // for tiny fractions.
            val radius = dp(MapMotion.RESULT_BLUR_DP) * gridBlur
            grid.setRenderEffect(
                if (gridBlur <= 0f) null
                else RenderEffect.createChainEffect(
                    RenderEffect.createColorFilterEffect(ColorMatrixColorFilter(matrix)),
                    RenderEffect.createBlurEffect(
                        radius.coerceAtLeast(0.01f),
                        radius.coerceAtLeast(0.01f),
                        Shader.TileMode.CLAMP
                    )
                )
            )
        } else {
            if (gridBlur <= 0f) {
                grid.setLayerType(View.LAYER_TYPE_NONE, null)
            } else {
                gridPaint.colorFilter = ColorMatrixColorFilter(matrix)
                grid.setLayerType(View.LAYER_TYPE_HARDWARE, gridPaint)
            }
        }
    }

    /**
     * Consumes pending and blurs the grid unless it's a query. A query hit lights its room, a
     * record with pins drops them, and otherwise the card emerges from the voice button when
     * withCard is set.
     */
    internal fun playResult(withCard: Boolean) {
        played = true
        val target = pending
        pending = null
        val cell = when (target) {
            is Target.Record -> target.member
            is Target.Query -> target.member
            null -> null
        }?.let { key -> grid.cells.getOrNull(HomeRooms.indexOfMember(key, rooms)) }
        val queryBeacon = target is Target.Query

        setGridBlur(!queryBeacon)

        when {
            queryBeacon && cell != null -> {
                setHit(cell)
                if (withCard) emerge(cell, delayMs = MapMotion.EMERGE_QUERY_DELAY_MS)
            }

            target is Target.Record && cell != null && target.pins > 0 -> {
                dropPins(cell, target.pins)
                // The card waits for the pins through a delay that MapMotion derives from the pin
                // count.
                if (withCard) emerge(cell, MapMotion.recordEmergeDelayMs(target.pins))
            }

            withCard -> emerge(voiceFabLayout, delayMs = 0L)
        }
    }

    /**
     * Pin i starts at i*260 ms and falls for 750 ms; a 1 ms marker at i*260 + 520 ms releases the
     * room's held count. With 2 pins, releases fire at 520 and 780 ms; the first frees the count
     * and the second is a no-op.
     */
    private fun dropPins(cell: RoomCellView, pins: Int) {
        val cellKey = cell.room?.key
        repeat(pins) { i ->
            val add = cell.addPin()
            resultAnimators += ValueAnimator.ofFloat(0f, 1f).apply {
                startDelay = i * MapMotion.PIN_STAGGER_MS
                duration = MapMotion.PIN_DROP_MS
                // addPin returns the pin's progress setter, fed 0..1 by this animator.
                addUpdateListener { add(it.animatedValue as Float) }
                start()
            }
            // Releases the held count once the pin has landed.
            resultAnimators += ValueAnimator.ofFloat(0f, 1f).apply {
                startDelay = i * MapMotion.PIN_STAGGER_MS + MapMotion.COUNT_AFTER_PIN_MS
                duration = 1L
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // The cell may have been rebound to another room meanwhile.
                        if (cellKey != null && cell.room?.key == cellKey) {
                            countHeld -= cellKey
                            render()
                        }
                    }
                })
                start()
            }
        }
        // With animators disabled the markers never get to release the count, so it is released at
        // once.
        if (!ValueAnimator.areAnimatorsEnabled() && cellKey != null) {
            // The hold can never settle without animators, so show settled counts now.
            countHeld -= cellKey
            render()
        }
    }

    /**
     * Emerge the result card from the given anchor view.
     */
    private fun emerge(from: View, delayMs: Long) {
        val card = resultContainer
        // With animators off or the card unmeasured, the card simply appears.
        if (!ValueAnimator.areAnimatorsEnabled() || card.width == 0 || card.height == 0) {
            card.alpha = 1f
            return
        }
        val cardAt = IntArray(2)
        card.getLocationInWindow(cardAt)
        val fromAt = IntArray(2)
        from.getLocationInWindow(fromAt)
        // Measure the voice button itself rather than the whole FAB layout.
        val source = if (from === voiceFabLayout) {
            find<View>(R.id.btn_voice).also { it.getLocationInWindow(fromAt) }
        } else {
            from
        }
        // Uses the source's visual size including its scale, so a scaled FAB yields a matching
        // start size.
        val gsx = source.width * source.scaleX
        val gsy = source.height * source.scaleY
        // The start scale maps the card onto the source, e.g. a 168 px button over a 960 px card
        // gives 0.175, floored at 0.05.
        val scaleX = (gsx / card.width).coerceAtLeast(0.05f)
        val scaleY = (gsy / card.height).coerceAtLeast(0.05f)
        // Translation is not layout; subtract it to recover layout-space distance.
        val dx = fromAt[0] - cardAt[0] - card.translationX
        val dy = fromAt[1] - cardAt[1] - card.translationY
        // Pivot at the top-left corner so scaling and the translation both align the card's corner
        // with the source's.
        card.pivotX = 0f
        card.pivotY = 0f
        card.alpha = 0f
        ValueAnimator.ofFloat(0f, 1f).apply {
            startDelay = delayMs
            duration = MapMotion.EMERGE_MS
            addUpdateListener {
                // The card moves, grows and fades in along MapMotion.EMERGE_CURVE over 620 ms,
                // starting at 20 percent opacity.
                val e = MapMotion.EMERGE_CURVE.getInterpolation(it.animatedFraction)
                card.translationX = dx * (1f - e)
                card.translationY = dy * (1f - e)
                card.scaleX = scaleX + (1f - scaleX) * e
                card.scaleY = scaleY + (1f - scaleY) * e
                // Clamp alpha since the curve may overshoot.
                card.alpha = (MapMotion.EMERGE_FROM_ALPHA + (1f - MapMotion.EMERGE_FROM_ALPHA) * e).coerceIn(0f, 1f)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    // The start transform is reapplied when the animation starts, so the first
                    // frame begins at the source.
                    card.translationX = dx
                    card.translationY = dy
                    card.scaleX = scaleX
                    card.scaleY = scaleY
                }

                override fun onAnimationEnd(animation: Animator) {
                    // The end clears every transform, leaving the card at its laid-out place.
                    resetCardTransform()
                }
            })
            start()
        }.also { resultAnimators += it }
    }

    /**
     * Cancels all result animators and restores the card; held counts are released with a
     * re-render so no room stays frozen.
     */
    private fun resetResultCard() {
        resultAnimators.forEach { it.cancel() }
        resultAnimators.clear()
        resetCardTransform()
        if (countHeld.isNotEmpty()) {
            countHeld.clear()
            render()
        }
    }


    internal fun resetCardTransform() {
        resultContainer.alpha = 1f
        resultContainer.translationX = 0f
        resultContainer.translationY = 0f
        resultContainer.scaleX = 1f
        resultContainer.scaleY = 1f
    }

    companion object {
        private const val SNACKBAR_MARGIN_DP = 8f
        /**
         * Weight 600 is used for labels and titles, 500 for the location line.
         */
        private val SEMIBOLD: Typeface = Typeface.create(Typeface.DEFAULT, 600, false)
        private val MEDIUM: Typeface = Typeface.create(Typeface.DEFAULT, 500, false)
    }
}
