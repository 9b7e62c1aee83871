/*
 * The launcher's update check against a stand-in server that announces a newer version:
 * optional (download through DownloadManager, or "later" for the day), silent (a notification
 * that opens UpdateDownloadActivity) and force (a dialog that blocks the app).
 * Onboarding's Start asks for the microphone and reaches the home screen once.
 * The home screen's first-run style picker and coach marks, once.
 * The daily heartbeat, a feedback signal, and the offline-turn report.
 * CustomWebViewActivity shows its "url"; AuthActivity runs the one-tap login by itself.
 */
package com.example.itemfinder

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager2.widget.ViewPager2
import com.dorsarix.fusion.demo.CustomWebViewActivity
import com.example.itemfinder.auth.AuthActivity
import com.example.itemfinder.auth.AuthStateManager
import com.example.itemfinder.testing.AppHost
import com.example.itemfinder.service.AgentMode
import com.example.itemfinder.service.AgentModePrefs
import com.example.itemfinder.ui.widget.CoachMarkPrefs
import com.example.itemfinder.update.UpdateDownloadActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.Item
import stubs.server.StoredFile
import stubs.server.UsageRecord

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @get:Rule val host = AppHost(appVersion = "1.2.0")

    /**
     * This is a getter, so each read fetches the DownloadManager shadow again. Its requestCount is
     * the number of downloads the app has enqueued; the tests expect exactly 1 after a download is
     * chosen and 0 after "later".
     */
    private val downloads get() = shadowOf(host.app.getSystemService(DownloadManager::class.java))

    /** Signs in, stores the release's package on the server, and starts the app from its launcher. */
    private fun launchWithUpdate(type: String): Activity {
        // Signing in first lets the splash screen go past login and reach the update check.
        host.signIn()
        // The type string ("OPTIONAL", "SILENT" or "FORCE") is the only thing that differs between
        // the update tests.
        host.server.store.config.updateType = type
        // The package is stored under a name that carries the announced version 1.2.0. Its 64
        // bytes are only content for the download to fetch.
        host.server.store.files["itemfinder-1.2.0.apk"] = StoredFile("application/vnd.android.package-archive", ByteArray(64))
        // Returns the built splash activity so the force test can later check that it is not
        // finishing.
        return host.launch(SplashActivity::class.java).get()
    }

    private fun updateDialog(): AlertDialog {
        // Waits on the latest dialog being a showing AlertDialog. A dialog of any other type, or
        // none at all, keeps the wait going until its timeout.
        host.runUntil(what = "the update dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        // Gives the app another 100 ms of its own time after the dialog appears, before the dialog
        // is handed back.
        host.run(100)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun optionalUpdateDownloadsThroughDownloadManagerThenGoesOn() {
        launchWithUpdate("OPTIONAL")
        val dialog = updateDialog()
        // The dialog's visible texts must mention the announced version 1.2.0.
        assertTrue(host.texts(dialog.window!!.decorView).any { it.contains("1.2.0") })
        // The positive button is the download choice. The splash screen then moves on to
        // MainActivity, and exactly one DownloadManager request must have been made.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.follow(MainActivity::class.java)
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun optionalUpdateLaterIsSnoozedForTheDay() {
        launchWithUpdate("OPTIONAL")
        // The negative button is "later". After it, the app still moves on to the home screen.
        updateDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        host.follow(MainActivity::class.java)
        // Clears the recorded dialogs, so the null check after the relaunch can only see a dialog
        // shown by the second launch.
        ShadowDialog.reset()
        // The home screen's own microphone request goes first.
        while (shadowOf(host.app).nextStartedActivity != null) Unit
        // A second cold start on the same day: the snooze written by "later" must suppress the
        // dialog.
        host.launch(SplashActivity::class.java)
        host.follow(MainActivity::class.java)
        // With no new dialog recorded, the update prompt was skipped for the rest of the day. The
        // download count also stays at 0.
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(0, downloads.requestCount)
    }

    @Test
    fun silentUpdateNotifiesAndItsNotificationDownloads() {
        // A silent update shows no dialog and lets the splash screen go straight on to the home
        // screen.
        launchWithUpdate("SILENT")
        host.follow(MainActivity::class.java)
        val nm = shadowOf(host.app.getSystemService(NotificationManager::class.java))
        // single() fails unless exactly one posted notification uses the "app_updates" channel.
        val notification = nm.allNotifications.single { it.channelId == "app_updates" }
        // Firing the notification's PendingIntent starts UpdateDownloadActivity. Opening that
        // activity is what enqueues the single download.
        notification.contentIntent.send()
        host.follow(UpdateDownloadActivity::class.java)
        assertEquals(1, downloads.requestCount)
    }

    @Test
    fun forceUpdateBlocksTheApp() {
        val splash = launchWithUpdate("FORCE")
        val dialog = updateDialog()
        // The force dialog cannot be cancelled, so back or an outside tap cannot close it.
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The download is enqueued as soon as the button is clicked, without leaving the dialog.
        assertEquals(1, downloads.requestCount)
        // After 3 s of app time, the dialog must still be showing, the splash must not be
        // finishing, and no activity may have been started. This means the app never gets past the
        // update.
        host.run(3000)
        assertTrue(dialog.isShowing)
        assertFalse(splash.isFinishing)
        assertNull(shadowOf(host.app).nextStartedActivity)
    }

    @Test
    fun onboardingStartAsksForTheMicrophoneOnce() {
        host.signIn()
        // signIn marks onboarding as done, so the flag is set back to false to make
        // OnboardingActivity run its pages.
        host.app.getSharedPreferences("onboarding_prefs", Context.MODE_PRIVATE).edit().putBoolean("onboarding_completed", false).apply()
        val onboarding = host.launch(OnboardingActivity::class.java).get()
        val pager = onboarding.findViewById<ViewPager2>(R.id.viewpager)
        // The pager holds 3 pages. Start stays hidden until the last one, index 2.
        assertEquals(3, pager.adapter!!.itemCount)
        val start = onboarding.findViewById<View>(R.id.btn_start)
        assertFalse(start.isShown)
        // The test steps through page 1 to page 2 and allows 500 ms for Start to become visible.
        pager.currentItem = 1
        pager.currentItem = 2
        host.run(500)
        assertTrue(start.isShown)
        start.performClick()
        // Clicking Start must ask for RECORD_AUDIO and nothing else.
        val asked = shadowOf(onboarding).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        // The test grants the permission in the shadow and delivers the result to the activity by
        // hand, with the same request code and permission array.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        onboarding.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        val main = host.follow(MainActivity::class.java).get()
        // MainActivity receives EXTRA_MIC_ALREADY_ASKED set to true, and the completed flag is
        // saved. This is what "once" refers to.
        assertTrue(main.intent.getBooleanExtra(OnboardingActivity.EXTRA_MIC_ALREADY_ASKED, false))
        assertTrue(OnboardingActivity.isOnboardingCompleted(host.app))
    }

    @Test
    fun firstHomeShowsStylePickerThenCoachMarksOnce() {
        // guidesSeen = false leaves the style picker and coach marks unmarked, so the first home
        // screen shows both.
        host.signIn(guidesSeen = false)
        val main = host.launch(MainActivity::class.java).get()
        // The first dialog to show on this fresh home screen is taken to be the style picker.
        host.runUntil(what = "the style picker") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val picker = ShadowDialog.getLatestDialog()
        // Keep the current style: the coach marks walk through the home screen.
        picker.findViewById<View>(R.id.style_pick_confirm).performClick()
        // Confirming the picker records the pick before the coach marks begin.
        assertTrue(CoachMarkPrefs.hasPickedStyle(host.app))
        // Three presses on "下一步" pass through the coach marks, and "知道了" ends them. button() needs
        // exactly one shown match each time.
        repeat(3) { button(main, "下一步").performClick() }
        button(main, "知道了").performClick()
        assertTrue(CoachMarkPrefs.hasSeen(host.app))

        // A second home screen after the guides are done must show no dialog, and no "下一步" text
        // anywhere on screen.
        ShadowDialog.reset()
        val again = host.launch(MainActivity::class.java).get()
        host.run(500)
        assertNull(ShadowDialog.getLatestDialog())
        assertFalse(host.texts(again).contains("下一步"))
    }

    @Test
    fun heartbeatOncePerDayAndVersion() {
        // Keeps the server-side user so its lastHeartbeat field can be read directly.
        val user = host.signIn()
        host.launch(MainActivity::class.java)
        host.runUntil(what = "the heartbeat") { user.lastHeartbeat != null }
        // The heartbeat carries the app's own version, 1.1.2, not the 1.2.0 the server announces.
        assertEquals("1.1.2", user.lastHeartbeat!!["version"])
        // The server records the report before it replies; the app marks the day once the reply is in.
        host.run(1000)
        // After the first heartbeat has been recorded, the field is cleared. A relaunch on the
        // same day and version must leave it null for a full second.
        user.lastHeartbeat = null
        host.launch(MainActivity::class.java)
        host.run(1000)
        assertNull(user.lastHeartbeat)
    }

    @Test
    fun openingTheListAfterAnAnswerReportsFeedback() {
        // Item 钥匙 is stored at 玄关, so asking for it gives an answer that contains 玄关.
        val main = voiceHome(Item("i1", null, name = "钥匙", location = "玄关"))
        hold(main, "钥匙在哪")
        host.runUntil(what = "the answer") { host.texts(main).any { it.contains("玄关") } }
        // The usage record of the question's turn. last picks the newest if the sentence was
        // logged more than once.
        val queryTurn = host.server.store.usage.last { it.inputText == "钥匙在哪" }
        // Opening the item list after an answer is the action that produces the "opened_list"
        // signal.
        main.findViewById<View>(R.id.btn_item_list).performClick()
        host.follow(ItemListActivity::class.java)
        host.runUntil(what = "the feedback") { host.server.store.feedback.isNotEmpty() }
        assertEquals("opened_list", host.server.store.feedback.single()["signal"])
        // The feedback is tied to the turn that produced the answer through its requestId.
        assertEquals(queryTurn.requestId, host.server.store.feedback.single()["requestId"])
    }

    @Test
    fun sentenceHandledOfflineIsReported() {
        val main = voiceHome()
        // The day's AI calls are used up, so ai/intent fails and the local rules take the sentence.
        val store = host.server.store
        // single() holds because voiceHome signed in exactly one user.
        val uid = store.users.values.single().id
        // Adds config.aiDailyLimit usage records tagged "intent" for this user, one per allowed
        // call, so the server sees the day's allowance as spent.
        repeat(store.config.aiDailyLimit) {
            store.usage += UsageRecord(store.newId(), uid, "r$it", "m", "intent", "x", "y", 1, 1, 2, 0.0, 1, 1, null)
        }
        // The local rules handle this sentence, so it is sent as an offline report with its raw
        // text and the intent type they chose.
        hold(main, "钥匙放在玄关")
        host.runUntil(what = "the offline report") { store.offlineReports.isNotEmpty() }
        val report = store.offlineReports.single()
        assertEquals("钥匙放在玄关", report["rawText"])
        assertEquals("RECORD_LOCATION", report["intentType"])
        // The record the local rules made must also reach the server, as 钥匙 at 玄关.
        host.runUntil(what = "the local record") { store.items.values.any { it.name == "钥匙" && it.location == "玄关" } }
        // "现在在" (is now at) moves the same item, not one named "钥匙现", to "卧室", not "在卧室".
        host.runUntil(what = "the record card") { main.findViewById<View>(R.id.record_card).isShown }
        // single() on name 钥匙 also fails if the move created a second item with that name.
        hold(main, "钥匙现在在卧室")
        host.runUntil(what = "the local move") { store.items.values.single { it.name == "钥匙" }.location == "卧室" }
    }

    @Test
    fun webPageShowsItsUrl() {
        val url = host.server.baseUrl + "files/agreement.html"
        val page = host.launch(CustomWebViewActivity::class.java, Intent(host.app, CustomWebViewActivity::class.java).putExtra("url", url)).get()
        // The WebView must load the "url" extra exactly as it was given.
        assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }

    @Test
    fun authActivityLogsInByItself() {
        // There is no signIn here, so AuthActivity has to produce the session itself before the
        // home screen opens.
        host.launch(AuthActivity::class.java)
        host.follow(MainActivity::class.java)
        assertTrue(AuthStateManager.getInstance(host.app).isAuthenticated())
    }

    private fun voiceHome(vararg items: Item): MainActivity {
        // Items are given the signed-in user's id before they are put in the store, so the app
        // sees them as that user's.
        val uid = host.signIn().id
        items.forEach { it.userId = uid; host.server.store.items[it.id] = it }
        // The agent mode is set to MINIMAL before MainActivity is built, so the activity finds it
        // on its first start.
        AgentModePrefs.set(host.app, AgentMode.MINIMAL)
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The device's network offers internet, as the recogniser checks before it listens.
        val cm = host.app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Returns the home screen only after the preferences, permission and network shadow above
        // are all in place.
        return host.launch(MainActivity::class.java).get()
    }

    /** Holds the voice button while [sentence] is said, then lets go. */
    private fun hold(main: MainActivity, sentence: String) {
        // The sentence is queued on the speech stub before the press, so recognition returns it
        // once listening starts.
        host.speech.say(sentence)
        val fab = main.findViewById<View>(R.id.btn_voice)
        // Each touch is a fresh MotionEvent at the current uptime, at (10, 10) inside the button,
        // with no meta state.
        fun touch(action: Int) = SystemClock.uptimeMillis().let { fab.dispatchTouchEvent(MotionEvent.obtain(it, it, action, 10f, 10f, 0)) }
        touch(MotionEvent.ACTION_DOWN)
        // The finger is held down until the input line shows exactly the sentence. Only then does
        // ACTION_UP release it.
        host.runUntil(what = "\"$sentence\" heard") { main.findViewById<TextView>(R.id.voice_input_text).text.toString() == sentence }
        touch(MotionEvent.ACTION_UP)
    }

    /**
     * single() fails if no shown button, or more than one shown button, carries this text.
     */
    private fun button(activity: Activity, text: String): Button = buttons(activity.window.decorView).single { it.isShown && it.text.toString() == text }

    /**
     * A depth-first walk that collects every Button below the view, including hidden ones. The
     * visibility filter is applied in button().
     */
    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }
}
