/*
 * Styles a voice FAB and drives a ripple layer behind it from the layout's appearance changes.
 * onInstall must run first: it keeps the FAB, applies size, tint, shadow and elevation, and adds
 * the ripples behind it. onAppearance then maps each appearance to a ripple mode and starts or
 * stops a repeating scale pulse on the kept FAB. A non-null pulse marks a running animation, and
 * release cancels it and switches the ripples off.
 */
package com.example.itemfinder.ui.home.map

import android.animation.ValueAnimator
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.example.itemfinder.R
import com.example.itemfinder.ui.home.orb.CubicBezier
import com.example.itemfinder.ui.widget.VoiceFabLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * 단색 채움 FAB + 뒤쪽 파동(RippleView). 대기/청취 중엔 파동을 보이고,
 * 처리 중엔 파동을 끄고 FAB를 미세하게 박동시킨다.
 */
class MapFabLook(
    private val ripples: RippleView,
    private val buttonPx: Int,
    private val iconPx: Int,
) : VoiceFabLayout.Look {
    /** 처리 중 FAB를 ~0.9배로 반복 박동시키는 애니메이터. null이 아니면 실행 중. */
    private var pulse: ValueAnimator? = null
    /**
     * Set only by onInstall; until then onAppearance still updates the ripples but leaves the FAB
     * alone.
     */
    private var fab: FloatingActionButton? = null

    /**
     * Three known icon resources are swapped for their bold variants; any other id is returned
     * unchanged.
     */
    override fun iconFor(res: Int): Int = when (res) {
        R.drawable.ic_mic -> R.drawable.ic_orb_mic_bold
        R.drawable.ic_sparkle -> R.drawable.ic_orb_spark_bold
        R.drawable.ic_stop -> R.drawable.ic_orb_stop_bold
        else -> res
    }

    override val pressedScale: Float
        get() = 0.92f

    override fun onInstall(layout: VoiceFabLayout, fab: FloatingActionButton) {
        val context = layout.context
        this.fab = fab
        val accent = ContextCompat.getColor(context, R.color.home_map_accent)
        val onAccent = ContextCompat.getColor(context, R.color.home_map_on_accent)

        fab.customSize = buttonPx
        // Material 1.4.0 keeps app:maxImageSize in a private field and has no setter for it.
        FloatingActionButton::class.java.getDeclaredField("maxImageSize").run { isAccessible = true; setInt(fab, iconPx) }
        fab.backgroundTintList = ColorStateList.valueOf(accent)
        fab.imageTintList = ColorStateList.valueOf(onAccent)
        // Touch ripple is the on-accent color at alpha 0x1F, 31 of 255 or about 12 percent.
        fab.rippleColor = ColorUtils.setAlphaComponent(onAccent, 0x1F)
        // Elevation of 12 dp in pixels: on a density-3 screen this is 36 px.
        fab.compatElevation = 12f * context.resources.displayMetrics.density
        // 기본 그림자를 강조색의 부드러운 그림자로 대체한다.
        fab.outlineSpotShadowColor = ColorUtils.setAlphaComponent(accent, 0xD8)
        // With the ambient shadow transparent, only the accent-tinted spot shadow is drawn.
        fab.outlineAmbientShadowColor = Color.TRANSPARENT
        // 눌림 시 Z 이동을 없앤다.
        fab.compatPressedTranslationZ = 0f

        // 파동은 뒤 레이어로 오브와 중심을 맞춘다.
        val boxPx = ripples.boxPx
        // Index 0 puts the ripples first in child order so they draw beneath the FAB, in a
        // centered boxPx square.
        layout.addView(ripples, 0, FrameLayout.LayoutParams(boxPx, boxPx, Gravity.CENTER))
    }

    override fun onAppearance(appearance: VoiceFabLayout.Appearance) {
        // Ambient ripples while idle, live ripples while listening, none while processing.
        ripples.setMode(
            when (appearance) {
                VoiceFabLayout.Appearance.IDLE -> RippleView.Mode.IDLE
                VoiceFabLayout.Appearance.LISTENING -> RippleView.Mode.LISTENING
                VoiceFabLayout.Appearance.PROCESSING -> RippleView.Mode.OFF
            },
        )

        val fab = fab ?: return
        val scaling = appearance == VoiceFabLayout.Appearance.PROCESSING
        val running = pulse
        // Starts only when processing, when no pulse already exists and when system animations are
        // enabled, so repeated PROCESSING calls never stack animators; with animations off the FAB
        // keeps its scale.
        if (scaling && running == null && ValueAnimator.areAnimatorsEnabled()) {
            // 진행 중인 뷰 애니메이션을 멈추고 scale X/Y만 반복 박동시킨다.
            fab.animate().cancel()
            // Scale runs from 1 to 0.9 over 600 ms and then reverses, so one full in-and-out cycle
            // takes 1200 ms.
            pulse = ValueAnimator.ofFloat(1f, MapMotion.FAB_PULSE_SCALE).apply {
                duration = MapMotion.FAB_PULSE_MS / 2
                interpolator = CubicBezier.EASE_IN_OUT
                repeatMode = ValueAnimator.REVERSE
                repeatCount = ValueAnimator.INFINITE
                addUpdateListener {
                    val v = it.animatedValue as Float
                    fab.scaleX = v
                    fab.scaleY = v
                }
                start()
            }
        } else if (!scaling && running != null) {
            // When leaving processing, the scale is reset to 1 so the FAB doesn't stay shrunk at
            // whatever point the pulse was cancelled.
            running.cancel()
            pulse = null
            fab.scaleX = 1f
            fab.scaleY = 1f
        }
    }

    /** 펄스를 멈추고 파동을 끈다. */
    fun release() {
        pulse?.cancel()
        pulse = null
        ripples.setMode(RippleView.Mode.OFF)
    }
}
