/*
 * The settings screen opened from the home screen's settings button: home
 * style, theme and font size, nickname, smart mode and today's AI usage, backup and restore,
 * logout, and the settings sync with the server.
 */
package com.example.itemfinder

import android.animation.ValueAnimator
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.itemfinder.auth.AuthStateManager
import com.example.itemfinder.auth.LoginActivity
import com.example.itemfinder.schedule.ScheduleAlarmReceiver
import com.example.itemfinder.schedule.ScheduleReminderScheduler
import com.example.itemfinder.service.AgentMode
import com.example.itemfinder.service.AgentModePrefs
import com.example.itemfinder.service.SettingsSyncManager
import com.example.itemfinder.testing.AppHost
import com.example.itemfinder.ui.home.HomeStyleRenderer
import com.example.itemfinder.ui.home.journal.JournalHomeRenderer
import com.example.itemfinder.ui.home.map.MapHomeRenderer
import com.example.itemfinder.ui.home.orb.OrbHomeRenderer
import com.example.itemfinder.ui.theme.ThemeManager
import com.example.itemfinder.ui.util.UserPreferencesManager
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.Item
import stubs.server.Schedule
import stubs.server.SyncState
import stubs.server.UsageRecord
import stubs.server.User
import java.io.File

/**
 * Exercises the Settings screen opened from the home screen against the in-process server. Each
 * test signs in, seeds the server store or local preferences, then drives Settings through row
 * clicks, list dialogs and document results. It checks the outcome in three places: the screen's
 * text, local preference classes, and the server's synced settings, users, items or sessions. main
 * keeps the home screen's controller, so tests can pause and resume it to see changes that are
 * applied on return. Reflection reads the home screen's private renderer.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val host = AppHost()

    /**
     * Set by signIn; every test calls it first, since serverSetting and the seeding read user.id.
     */
    private lateinit var user: User
    /**
     * Kept from openSettings, so a test can pause and resume the home screen after changing a
     * setting.
     */
    private lateinit var main: ActivityController<MainActivity>

    /** Signs in, opens the home screen and taps its settings button, as a user would. */
    private fun openSettings(): ActivityController<SettingsActivity> {
        main = host.launch(MainActivity::class.java)
        main.get().findViewById<View>(R.id.btn_settings).performClick()
        // The fixed run lets the screen's first loads from the server settle before the test reads
        // it.
        return host.follow(SettingsActivity::class.java).also { host.run(500) }
    }

    private fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Clicks a position in the latest list dialog; the run lets the choice apply, including any
     * recreate it triggers.
     */
    private fun choose(which: Int) {
        dialog().listView.performItemClick(null, which, 0)
        host.run(300)
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Reads MainActivity's private homeRenderer field by reflection; it fails if the field is
     * renamed.
     */
    private fun renderer(a: MainActivity): HomeStyleRenderer =
        MainActivity::class.java.getDeclaredField("homeRenderer").apply { isAccessible = true }.get(a) as HomeStyleRenderer

    /**
     * Null when the user has no synced settings yet or the key is absent, so waits on it simply
     * keep polling.
     */
    private fun serverSetting(key: String) = host.server.store.settings[user.id]?.data?.get(key)

    private fun signIn() {
        user = host.signIn()
    }

    @Test
    fun homeStyleChosenInSettingsRebuildsHomeFromTheUsersData() {
        signIn()
        // The path creates 书房 with 抽屉 under it and returns the leaf, which the item points to.
        val room = host.server.store.locationFor("书房/抽屉", null, user.id)!!
        host.server.store.items["i1"] = Item("i1", user.id, name = "护照", location = "书房/抽屉", locationId = room.id)
        val settings = openSettings().get()
        // Animations off (a device setting the renderers honour): the journal's endless tag clock
        // would otherwise keep Robolectric's recreate() from ever going idle.
        ValueAnimator::class.java.getMethod("setDurationScale", Float::class.java).invoke(null, 0f)
        // Each triple is the picker position, the renderer class expected afterwards, and a text
        // the home screen must show, or null for no text check.
        for ((index, kind, shows) in listOf(
            Triple(1, OrbHomeRenderer::class.java, null),
            Triple(2, JournalHomeRenderer::class.java, "护照"),
            Triple(3, MapHomeRenderer::class.java, "书房"),
        )) {
            settings.findViewById<View>(R.id.home_style_row).performClick()
            choose(index)
            // Back on the home screen it rebuilds with the chosen renderer.
            val before = main.get()
            // Pausing and resuming the home screen is what makes it notice the new style and
            // recreate.
            main.pause().resume()
            // A new instance is required, not just a swapped renderer on the old one.
            host.runUntil(what = "${kind.simpleName}") { main.get() !== before && kind.isInstance(renderer(main.get())) }
            // The journal shows the item name and the map the room name, which may only be a drawn
            // cell's content description.
            if (shows != null) host.runUntil(what = "$shows on the home screen") { seen(main.get().window.decorView).any { shows in it } }
        }
        // The map was chosen last, so the row must show its label.
        assertEquals(settings.getString(R.string.home_style_map), text(settings, R.id.home_style_value))
    }

    @Test
    fun themeAndFontSizeRecreateScreensAndArePushedToSync() {
        signIn()
        val settingsCtl = openSettings()
        val first = settingsCtl.get()
        first.findViewById<View>(R.id.theme_row).performClick()
        // Position 1 is the neutral theme, which is pushed to the server as the integer 1.
        choose(1)
        host.runUntil(what = "theme pushed") { serverSetting("settings_theme") == JsonPrimitive(1) }
        // The controller now returns the recreated activity, so the old instance must differ.
        val second = settingsCtl.get()
        assertNotSame(first, second)
        assertEquals(second.getString(R.string.theme_neutral), text(second, R.id.theme_value))

        second.findViewById<View>(R.id.font_size_row).performClick()
        // Position 2 is the large font size, pushed as the string large and applied as a 1.2 font
        // scale.
        choose(2)
        host.runUntil(what = "font size pushed") { serverSetting("settings_font_size") == JsonPrimitive("large") }
        val third = settingsCtl.get()
        assertEquals(1.2f, third.resources.configuration.fontScale, 0.01f)
        assertEquals(third.getString(R.string.font_size_large), text(third, R.id.font_size_value))
        // The locally stored server version must match the store's version after the pushes,
        // compared as a string.
        host.runUntil(what = "sync version kept") {
            SettingsSyncManager.getServerVersion(host.app) == host.server.store.settings[user.id]!!.version.toString()
        }

        // The home screen recreates with the new theme when it comes back.
        val home = main.get()
        main.pause().resume()
        host.run(300)
        // Returning to the home screen recreates it for the new theme.
        assertNotSame(home, main.get())
        assertEquals(1, ThemeManager(host.app).currentTheme)
    }

    @Test
    fun nicknameIsSavedLocallyOnTheServerAndInSync() {
        signIn()
        val settings = openSettings().get()
        // Opens the nickname dialog, types into its first field, confirms, and returns the field.
        fun enter(name: String): EditText {
            settings.findViewById<View>(R.id.nickname_row).performClick()
            val edit = findEdit(dialog().window!!.decorView)!!
            edit.setText(name)
            dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            host.run(300)
            return edit
        }
        // Blank input is refused: nothing saved, nothing sent.
        enter("   ")
        // Whitespace-only input leaves no custom nickname stored.
        assertFalse(UserPreferencesManager(host.app).hasCustomNickname())
        // Longer than 20 characters: the field keeps the first 20.
        val long = "一二三四五六七八九十一二三四五六七八九十多余"
        enter(long)
        val saved = long.take(20)
        // The trimmed name must reach the user record, the synced settings, local preferences and
        // the row.
        host.runUntil(what = "nickname on the server") { host.server.store.users[user.id]!!.nickname == saved }
        host.runUntil(what = "nickname in sync") { serverSetting("settings_nickname") == JsonPrimitive(saved) }
        assertEquals(saved, UserPreferencesManager(host.app).nickname)
        assertEquals(saved, text(settings, R.id.nickname_value))
        assertEquals(settings.getString(R.string.nickname_updated), ShadowToast.getTextOfLatestToast())
    }

    /** Texts and the descriptions of drawn views (the map's room cells). */
    private fun seen(v: View): List<String> = listOfNotNull(v.contentDescription?.toString()) + when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { seen(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Returns the first EditText found depth-first, or null when the tree holds none.
     */
    private fun findEdit(v: View): EditText? = when (v) {
        is EditText -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findEdit(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun smartModeChoiceAndTodaysAiUsage() {
        signIn()
        repeat(3) {
            // Three usage records for this user, so today's count reads 3.
            host.server.store.usage += UsageRecord(host.server.store.newId(), user.id, "r$it", "m", "intent", "钥匙", "ok", 1, 1, 2, 0.0, 5, 1, null)
        }
        val settings = openSettings().get()
        // The value is the count, a slash, the server's daily limit and the unit 次.
        host.runUntil(what = "AI usage") { text(settings, R.id.ai_usage_value) == "3/${host.server.store.config.aiDailyLimit} 次" }
        host.runUntil(what = "smart-mode card") { settings.findViewById<View>(R.id.agent_mode_card).visibility == View.VISIBLE }
        // With nothing chosen yet, the row shows the auto mode label.
        assertEquals(AgentMode.AUTO.label, text(settings, R.id.agent_mode_value))
        settings.findViewById<View>(R.id.agent_mode_row).performClick()
        // The server allows auto and solo; Fast needs no permission: all three can be chosen.
        val adapter = dialog().listView.adapter
        // Every position in the mode list must be enabled.
        assertTrue((0 until adapter.count).all { adapter.isEnabled(it) })
        // The enum ordinal is used as the list position, which works only while the menu lists
        // modes in enum order.
        choose(AgentMode.SOLO.ordinal)
        assertEquals(AgentMode.SOLO, AgentModePrefs.get(host.app))
        assertEquals(AgentMode.SOLO.label, text(settings, R.id.agent_mode_value))
    }

    @Test
    fun backupToJsonAndRestoreAddsOnlyMissingItems() {
        signIn()
        val store = host.server.store
        store.items["i1"] = Item("i1", user.id, name = "护照", location = "卧室")
        val settings = openSettings().get()
        // The same temp file is the export target and later the import source.
        val file = File.createTempFile("backup", ".json").apply { deleteOnExit() }
        // The button must start a document intent for a result; the file's Uri is handed back as
        // its data.
        fun pick(button: Int, action: String) {
            settings.findViewById<View>(button).performClick()
            val request = shadowOf(settings).nextStartedActivityForResult
            assertEquals(action, request.intent.action)
            shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        pick(R.id.btn_export, Intent.ACTION_CREATE_DOCUMENT)
        host.runUntil(what = "export") { ShadowToast.getTextOfLatestToast() == settings.getString(R.string.export_success) }
        // The export must contain the item name as a JSON string.
        assertTrue(file.readText().contains("\"护照\""))

        // The passport is lost on the server and a key added; restoring brings back only the passport.
        store.items.clear()
        store.items["i2"] = Item("i2", user.id, name = "钥匙", location = "玄关")
        pick(R.id.btn_import, Intent.ACTION_OPEN_DOCUMENT)
        host.runUntil(what = "import") { ShadowToast.getTextOfLatestToast() == settings.getString(R.string.import_success) }
        // Restoring puts 护照 back and keeps 钥匙, so both remain, sorted by name.
        assertEquals(listOf("护照", "钥匙"), store.items.values.map { it.name }.sorted())
        // The restored item keeps the location it had in the backup.
        assertEquals("卧室", store.items.values.first { it.name == "护照" }.location)
    }

    @Test
    fun logoutEndsTheSessionClearsLocalDataAndReturnsToLogin() {
        signIn()
        // An enabled schedule, so the home screen will set its reminder alarm.
        host.server.store.schedules["s1"] = Schedule("s1", user.id, "浇花", null, "CUSTOM", "0 0 9 * * ?", true, emptyList(), null)
        UserPreferencesManager(host.app).nickname = "小林"
        // The home screen sets the reminder's alarm from the server.
        fun reminder() = PendingIntent.getBroadcast(host.app, ScheduleReminderScheduler.requestCodeOf("s1"),
            Intent(host.app, ScheduleAlarmReceiver::class.java).setAction(ScheduleReminderScheduler.ACTION_REMINDER),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        val settings = openSettings().get()
        host.runUntil(what = "reminder alarm") { reminder() != null }
        settings.findViewById<View>(R.id.btn_logout).performClick()
        // Logout asks for confirmation first.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.runUntil(what = "login screen") {
            // generateSequence drains the started activities until none is left; any stops at the
            // first login screen.
            generateSequence { shadowOf(host.app).nextStartedActivity }.any { it.component?.className == LoginActivity::class.java.name }
        }
        // The server must hold no session for the user after logout.
        assertTrue(host.server.store.sessions.values.none { it.userId == user.id })
        assertFalse(AuthStateManager.getInstance(host.app).isAuthenticated())
        assertFalse(UserPreferencesManager(host.app).hasCustomNickname())
        // Null means the reminder alarm's PendingIntent no longer exists.
        assertNull(reminder())
    }

    @Test
    fun settingsArePulledAtLaunchWithTheServersVersion() {
        signIn()
        // A synced state at version 7 with theme, font size and nickname set on the server.
        host.server.store.settings[user.id] = SyncState(linkedMapOf(
            "settings_theme" to JsonPrimitive(1), "settings_font_size" to JsonPrimitive("small"), "settings_nickname" to JsonPrimitive("阿林"),
        ), version = 7)
        // Launching from the splash screen, which leads to the home screen, is the path that pulls
        // settings.
        host.launch(SplashActivity::class.java)
        host.follow(MainActivity::class.java)
        // The pulled version is kept locally as the string 7.
        host.runUntil(what = "settings pulled") { SettingsSyncManager.getServerVersion(host.app) == "7" }
        assertEquals(1, ThemeManager(host.app).currentTheme)
        // The font size lands in the font_size_prefs preferences under the key font_size.
        assertEquals("small", host.app.getSharedPreferences("font_size_prefs", Context.MODE_PRIVATE).getString("font_size", null))
        assertEquals("阿林", UserPreferencesManager(host.app).nickname)
    }
}
