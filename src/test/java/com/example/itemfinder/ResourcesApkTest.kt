/*
 * The resources apk that the build links loads under Robolectric: a themed Material view inflates.
 */
package com.example.itemfinder

import android.app.Application
import android.view.ContextThemeWrapper
import android.widget.LinearLayout
import com.google.android.material.button.MaterialButton
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesApkTest {

    @Test
    fun themedMaterialViewInflates() {
        val themed = ContextThemeWrapper(
            RuntimeEnvironment.getApplication(),
            com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar,
        )
        val button = MaterialButton(themed)
        LinearLayout(themed).addView(button)
        assertNotEquals(0, button.backgroundTintList?.defaultColor ?: 0)
    }
}
