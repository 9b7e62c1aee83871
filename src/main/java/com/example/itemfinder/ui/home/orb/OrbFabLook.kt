/*
 * Turns a VoiceFabLayout's button into the orb home's orb. onInstall sizes the button, clears its
 * fill, shadow and press lift so only its icon shows, and adds the OrbView behind it in a centred
 * square of boxPx. Each appearance change is passed on to the orb, and the generic icons are
 * swapped for their bold orb variants.
 */
package com.example.itemfinder.ui.home.orb

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import com.example.itemfinder.R
import com.example.itemfinder.ui.widget.VoiceFabLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton

/** 光球外观：透明按钮 + 背后的 [OrbView]。 */
class OrbFabLook(
    private val orb: OrbView,
    private val boxPx: Int,
    private val buttonPx: Int,
    private val iconPx: Int,
) : VoiceFabLayout.Look {

    override val pressedScale: Float
        get() = 0.94f

    override fun iconFor(res: Int): Int = when (res) {
        R.drawable.ic_mic -> R.drawable.ic_orb_mic_bold
        R.drawable.ic_sparkle -> R.drawable.ic_orb_spark_bold
        R.drawable.ic_stop -> R.drawable.ic_orb_stop_bold
        else -> res
    }

    override fun onInstall(layout: VoiceFabLayout, fab: FloatingActionButton) {
        val onOrb = ContextCompat.getColor(layout.context, R.color.home_orb_on_orb)
        fab.customSize = buttonPx
        // Material 1.4.0 keeps app:maxImageSize in a private field and has no setter for it.
        FloatingActionButton::class.java.getDeclaredField("maxImageSize").run { isAccessible = true; setInt(fab, iconPx) }
        fab.backgroundTintList = ColorStateList.valueOf(Color.TRANSPARENT)
        fab.imageTintList = ColorStateList.valueOf(onOrb)
        fab.rippleColor = ColorUtils.setAlphaComponent(onOrb, 0x1F)
        fab.compatElevation = 0f
        fab.compatPressedTranslationZ = 0f
        fab.outlineAmbientShadowColor = Color.TRANSPARENT
        fab.outlineSpotShadowColor = Color.TRANSPARENT
        // The glow reaches past the button, so the layout must not clip it.
        layout.clipChildren = false
        layout.clipToPadding = false
        orb.sphereRadiusPx = buttonPx / 2f
        layout.addView(orb, 0, FrameLayout.LayoutParams(boxPx, boxPx, Gravity.CENTER))
    }

    override fun onAppearance(appearance: VoiceFabLayout.Appearance) {
        orb.setAppearance(appearance)
    }
}
