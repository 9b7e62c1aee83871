/*
 * The resources apk that the build links loads under Robolectric with the committed ids: every
 * screen's layout inflates through its binding class in both app themes.
 */
package com.example.itemfinder

import android.app.Application
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * Checks that the app's resource ids and linked resources line up under Robolectric with a bare
 * Application, so no app start-up code runs. One test resolves a style id back to its full name
 * and compares the app label with app_name. The other inflates every listed view binding by
 * reflection under each of the two themes. It also reads each theme's colorBackground to show the
 * themes really differ.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesApkTest {

    /**
     * A getter, so the application is fetched only once Robolectric has set up the test
     * environment.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun committedIdsNameTheAppsResources() {
        // getResourceName returns package, type and entry, so the id must resolve inside the app's
        // own package.
        assertEquals("com.example.itemfinder:style/Theme.ItemFinder.Warm", app.resources.getResourceName(R.style.Theme_ItemFinder_Warm))
        assertEquals(app.getString(R.string.app_name), app.packageManager.getApplicationLabel(app.applicationInfo))
    }

    @Test
    fun everyBindingInflatesInBothThemes() {
        // Binding class prefixes; the Binding suffix and package are added when each class is
        // loaded.
        val bindings = listOf(
            "ActivityAuth", "ActivityGroupDetail", "ActivityGroupList", "ActivityHelp", "ActivityItemList",
            "ActivityLocationManage", "ActivityLocationSuggest", "ActivityLogin", "ActivityMain", "ActivityMembership",
            "ActivityOnboarding", "ActivityScheduleList", "ActivitySettings", "ActivitySplash", "ActivityWebview",
            "DialogHomeStylePicker", "ItemListCard", "ItemListChartHeader", "ItemListSectionHeader", "ItemLocationNode",
            "ItemLocationSuggestion", "ItemMembershipPlan", "ItemOnboardingPage", "ItemRecordCardStacked",
            "ItemSchedule", "ItemShelfCell", "ItemShelfOverviewHint", "SheetCategoryPicker", "SheetItemEdit",
            "SheetLocationPicker", "SheetVisionRecognize", "ViewRecordCard",
        )
        // The map yields one resolved background colour per theme, in the same order as the theme
        // list.
        val backgrounds = listOf(R.style.Theme_ItemFinder_Warm, R.style.Theme_ItemFinder_Neutral).map { theme ->
            val themed = ContextThemeWrapper(app, theme)
            val inflater = LayoutInflater.from(themed)
            for (name in bindings) {
                val cls = Class.forName("com.example.itemfinder.databinding.${name}Binding")
                // The static inflate(LayoutInflater) is invoked with a null receiver; a failed
                // inflation surfaces as an exception from invoke.
                val binding = cls.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater)
                // The binding name is the assertion message, so a null root names the layout at
                // fault.
                assertNotEquals(name, null, cls.getMethod("getRoot").invoke(binding))
            }
            // resolveAttribute follows references, so data holds the final colour value, not a
            // resource id.
            TypedValue().also { themed.theme.resolveAttribute(android.R.attr.colorBackground, it, true) }.data
        }
        assertNotEquals(backgrounds[0], backgrounds[1])
    }
}
