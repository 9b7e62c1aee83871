/*
 * The agent on the home screen, from MainActivity as a user works it: ask about items and
 * chat, undo a record and re-process a misheard sentence, the agent's progress, cancel,
 * confirmation and undo, and the classic path when the server lists no agent mode, correct
 * the heard text, and voice started from the item list.
 */
package com.example.itemfinder

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.example.itemfinder.service.AgentMode
import com.example.itemfinder.service.AgentModePrefs
import com.example.itemfinder.testing.AppHost
import com.example.itemfinder.ui.nav.VoiceEntry
import com.google.android.material.snackbar.Snackbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.Item

@RunWith(RobolectricTestRunner::class)
class HomeAgentTest {
    @get:Rule val host = AppHost()

    /**
     * A getter, so each use reads the store of the current host.
     */
    private val store get() = host.server.store

    /** A signed-in user with [items] (name to location) on the server, on the home screen. */
    private fun home(vararg items: Pair<String, String>): ActivityController<MainActivity> {
        // Recording permission and an internet-capable network are both set, as the recogniser
        // checks them before it listens.
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val cm = host.app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        val uid = host.signIn().id
        items.forEach { (name, where) -> Item(store.newId(), uid, name = name, location = where).also { store.items[it.id] = it } }
        return host.launch(MainActivity::class.java).also {
            // From here frames come with the app's clock, so that its time runs as the test lets it.
            ShadowChoreographer.setPaused(true)
        }
    }

    /**
     * Returns null once no item has that name, which is how the tests see deletes and undos.
     */
    private fun item(name: String) = store.items.values.firstOrNull { it.name == name }

    /** Says [sentence] while holding btn_voice, then lets go. */
    private fun speak(main: MainActivity, sentence: String) {
        host.speech.say(sentence)
        val fab = main.findViewById<View>(R.id.btn_voice)
        val down = SystemClock.uptimeMillis()
        fab.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // Waits for only the last character of the sentence. For 我有哪些东西 that is 西, so a partly
        // shown sentence is not taken as heard.
        host.runUntil(what = "the sentence heard") { host.texts(main).any { it.contains(sentence.last()) } }
        host.run(1000)
        // The release keeps the press's down time, so both events belong to one gesture.
        fab.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    /** [root] and every view under it. */
    private fun views(root: View): Sequence<View> = sequenceOf(root) +
        ((root as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    /**
     * When runUntil gives up with an IllegalStateException, it is rethrown as an AssertionError
     * that lists every text on screen.
     */
    private fun see(main: MainActivity, text: String) = try {
        host.runUntil(what = "「$text」 on screen") { host.texts(main).any { it.contains(text) } }
    } catch (e: IllegalStateException) {
        throw AssertionError("${e.message}; the screen shows ${host.texts(main)}")
    }

    /** Waits for the snackbar showing [message] and taps its [action]. */
    private fun tapSnackbar(main: MainActivity, message: String, action: String) {
        var bar: View? = null
        host.runUntil(what = "a snackbar 「$message」 with 「$action」") {
            // Needs a snackbar whose texts contain message and include action exactly, so an older
            // snackbar with other text is skipped.
            bar = views(main.window.decorView).filterIsInstance<Snackbar.SnackbarLayout>()
                .firstOrNull { host.texts(it).let { t -> t.any { m -> m.contains(message) } && action in t } }
            bar != null
        }
        bar!!.findViewById<Button>(com.google.android.material.R.id.snackbar_action).performClick()
    }

    @Test
    fun askAboutItemsAndChat() {
        val main = home("钥匙" to "玄关", "护照" to "卧室/抽屉").get()
        speak(main, "我有哪些东西")
        // Two stored items give the count 2 in both the reply and its basis line.
        see(main, "基于你的 2 件物品")
        assertTrue(host.texts(main).any { it.contains("你一共记录了 2 件物品") })

        speak(main, "明天会下雨吗")
        see(main, "这个问题我还答不上来")
        // The usage log keeps request order: items_chat for the question about items, then chat
        // for the weather.
        assertEquals(listOf("items_chat", "chat"), store.usage.map { it.requestType }.filter { it.contains("chat") })
    }

    @Test
    fun undoTakesBackNewItemsAndPutsMergedOnesBack() {
        AgentModePrefs.set(host.app, AgentMode.MINIMAL)
        val main = home("钥匙" to "玄关").get()
        speak(main, "钥匙和雨伞放在卧室")
        // The sentence merges the existing 钥匙, moving it from 玄关 to 卧室, and adds 雨伞. Undo has to
        // delete 雨伞 and move 钥匙 back to 玄关.
        host.runUntil(what = "the record") { item("雨伞") != null && item("钥匙")!!.location == "卧室" }
        tapSnackbar(main, "雨伞", main.getString(R.string.record_undo_action))
        host.runUntil(what = "the undo") { item("雨伞") == null && item("钥匙")!!.location == "玄关" }
        // In MINIMAL mode the record and its undo run without any agent run on the server.
        assertTrue(store.runs.isEmpty())
    }

    @Test
    fun remedyRedoesAMisheardRecord() {
        val main = home().get()
        speak(main, "雨伞放在卧室")
        see(main, "没听对？仔细处理一下")
        val first = item("雨伞")!!.id
        main.findViewById<TextView>(R.id.result_action).performClick()
        // The redo is the agent's run, with its own undo.
        see(main, main.getString(R.string.agent_undo_message, "雨伞"))
        // The redo replaces the item: its id differs from the first one, and the store still holds
        // just one item.
        host.runUntil(what = "the redo") { item("雨伞")?.id.let { it != null && it != first } }
        assertEquals(1, store.items.size)
        assertEquals("卧室", item("雨伞")!!.location)
    }

    @Test
    fun agentAsksBeforeDeletingAndItsRunCanBeUndone() {
        val main = home("钥匙" to "玄关", "护照" to "卧室").get()
        speak(main, "删除钥匙和护照")
        see(main, "要删除：钥匙、护照")
        // The confirmation is asked while the agent's progress view is still on screen.
        assertTrue(main.findViewById<View>(R.id.processing_agent_progress).isShown)
        tapSnackbar(main, "要删除：钥匙、护照", main.getString(R.string.agent_confirm_action))
        see(main, "已删除「钥匙、护照」")
        assertNull(item("钥匙"))
        tapSnackbar(main, "钥匙、护照", main.getString(R.string.record_undo_action))
        host.runUntil(what = "the run undone") { item("钥匙") != null && item("护照") != null }
    }

    @Test
    fun cancelStopsAWaitingAgentRun() {
        val main = home("钥匙" to "玄关", "护照" to "卧室").get()
        speak(main, "删除钥匙和护照")
        see(main, "要删除：钥匙、护照")
        // The progress view offers cancel once the run has taken 10 s of the phone's own time.
        Thread.sleep(10_500)
        see(main, main.getString(R.string.agent_progress_cancel))
        val progress = main.findViewById<View>(R.id.processing_agent_progress)
        views(progress).first { it is TextView && it.text.toString() == main.getString(R.string.agent_progress_cancel) }.performClick()
        // The run is cancelled on the server, and both items are still stored afterwards.
        host.runUntil(what = "the run cancelled") { store.runs.values.single().cancelled }
        host.run(1000)
        assertFalse(progress.isShown)
        assertEquals(2, store.items.size)
    }

    @Test
    fun classicPathWhenTheServerListsNoAgentMode() {
        // With no agent modes listed, the sentence goes through the intent request and starts no
        // run.
        store.agentModes = emptyList()
        val main = home("钥匙" to "玄关").get()
        speak(main, "钥匙在哪")
        see(main, "玄关")
        assertTrue(store.runs.isEmpty())
        assertTrue(store.usage.any { it.requestType == "intent" && it.inputText == "钥匙在哪" })
    }

    @Test
    fun correctedHeardTextIsProcessedAgain() {
        val main = home("钥匙" to "玄关").get()
        speak(main, "药匙在哪")
        // The misheard 药匙 makes the heard text editable; clicking it opens a dialog with a text
        // field.
        see(main, main.getString(R.string.voice_heard_edit))
        host.run(1000)
        main.findViewById<TextView>(R.id.voice_heard_text).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (views(dialog.window!!.decorView).first { it is EditText } as EditText).setText("钥匙在哪")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        see(main, "听到：钥匙在哪")
        see(main, "玄关")
    }

    @Test
    fun voiceFromTheItemListAnswersAQueryOnTheList() {
        val controller = home("钥匙" to "玄关")
        // Activities started here need their first frames to lay out.
        ShadowChoreographer.setPaused(false)
        val main = controller.get()
        main.findViewById<View>(R.id.btn_item_list).performClick()
        val list = host.follow(ItemListActivity::class.java).get()
        list.findViewById<View>(R.id.global_voice_fab).performClick()
        val entry = shadowOf(host.app).nextStartedActivity
        assertEquals(VoiceEntry.SOURCE_LIST, entry.getStringExtra(VoiceEntry.EXTRA_SOURCE))
        host.speech.say("钥匙在哪")
        // The voice entry intent from the list is handed to the home screen's controller. The
        // answer then returns to the item list with the found item's id as its focus.
        controller.newIntent(entry)
        val back = host.follow(ItemListActivity::class.java, 20).get()
        assertEquals(item("钥匙")!!.id, back.intent.getStringExtra(ItemListActivity.EXTRA_FOCUS_ITEM_ID))
        assertTrue(store.runs.isEmpty())
    }
}
