/*
 * Voice on the home screen through the classic path (AgentModePrefs Fast = ai/intent): a person
 * holds btn_voice and speaks (microphone → SenseVoiceRecognitionManager → DashScope SDK → speech
 * stand-in → MainViewModel → stand-in server), or taps it once for continuous listen mode; plus the
 * harmless mistakes the voice start checks for (no microphone permission, no network, nothing said).
 */
package com.example.itemfinder

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.itemfinder.service.AgentMode
import com.example.itemfinder.service.AgentModePrefs
import com.example.itemfinder.testing.AppHost
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import stubs.server.Item

@RunWith(RobolectricTestRunner::class)
class HomeVoiceTest {
    @get:Rule val host = AppHost()

    private lateinit var uid: String

    /** Signs in, picks the app's Fast mode, grants the microphone and opens the home screen. */
    private fun home(vararg items: Item, mic: Boolean = true): MainActivity {
        uid = host.signIn().id
        items.forEach { it.userId = uid; host.server.store.items[it.id] = it }
        AgentModePrefs.set(host.app, AgentMode.MINIMAL)
        if (mic) shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        network(true)
        val main = host.launch(MainActivity::class.java).get()
        val repo = (host.app as ItemFinderApplication).itemRepository
        host.runUntil(what = "the user's items") { runBlocking { repo.getAllItems().first() }.size == items.size }
        return main
    }

    /** The device's network: online with internet, or without. */
    private fun network(online: Boolean) {
        val cm = host.app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun touch(main: MainActivity, action: Int) {
        val now = SystemClock.uptimeMillis()
        main.findViewById<View>(R.id.btn_voice).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
    }

    /** Holds btn_voice while [sentence] is said into the microphone, then lets go. */
    private fun hold(main: MainActivity, sentence: String) {
        host.speech.say(sentence)
        touch(main, MotionEvent.ACTION_DOWN)
        host.runUntil(what = "\"$sentence\" heard") { text(main, R.id.voice_input_text) == sentence }
        touch(main, MotionEvent.ACTION_UP)
    }

    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()

    private fun shown(main: MainActivity, id: Int) = main.findViewById<View>(id)?.isShown == true

    private fun item(name: String) = host.server.store.items.values.singleOrNull { it.name == name && it.userId == uid }

    /**
     * Records the text of each snackbar the screen adds (the app's clock runs fast here, so a 5 s
     * bar may come and go within one step); the one whose text is [undo] gets its action tapped.
     */
    private fun watchSnackbars(main: MainActivity, undo: String? = null): List<String> {
        val shown = mutableListOf<String>()
        main.findViewById<ViewGroup>(android.R.id.content).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View, child: View) {
                val text = child.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString() ?: return
                shown += text
                if (text == undo) child.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
            }
            override fun onChildViewRemoved(parent: View, child: View) {}
        })
        return shown
    }

    private fun stackNames(main: MainActivity): List<String> {
        val stack = main.findViewById<ViewGroup>(R.id.record_card_stack)
        return (0 until stack.childCount).map { (stack.getChildAt(it).findViewById<TextView>(R.id.stack_name)).text.toString() }
    }

    @Test
    fun recordByHoldToTalk() {
        // A full voice round: one item, then several in one sentence with one merged.
        val main = home(Item("i1", null, name = "纸巾", location = "卧室", category = "日用品", quantity = 2))
        val bars = watchSnackbars(main)
        hold(main, "钥匙放在玄关")
        host.runUntil(what = "the record card") { shown(main, R.id.record_card) }
        assertEquals("钥匙", text(main, R.id.record_card_item))
        assertEquals("玄关", text(main, R.id.record_card_location))
        assertEquals("玄关", item("钥匙")!!.location)
        host.runUntil(what = "the undo bar") { main.getString(R.string.record_undo_message, "钥匙") in bars }

        hold(main, "纸巾和电池放在客厅")
        host.runUntil(what = "stacked record cards") { shown(main, R.id.record_card_stack) && stackNames(main) == listOf("纸巾", "电池") }
        host.runUntil(what = "the batch undo bar") { main.getString(R.string.record_undo_message_batch, 2, "纸巾、电池") in bars }
        assertEquals("客厅", item("电池")!!.location)
        assertEquals("客厅", item("纸巾")!!.location)
        assertEquals(3, host.server.store.items.size)
    }

    @Test
    fun findAnItemAndListACategory() {
        // One hit → editable query card; several → stacked cards; a category → its items.
        val main = home(
            Item("i1", null, name = "钥匙", location = "玄关", category = "其他"),
            Item("i2", null, name = "车钥匙", location = "车库", category = "其他"),
            Item("i3", null, name = "充电器", location = "书房", category = "电子设备"),
        )
        hold(main, "充电器在哪")
        host.runUntil(what = "the query card") { shown(main, R.id.record_card) && text(main, R.id.record_card_item) == "充电器" }
        assertEquals(main.getString(R.string.record_card_query_title), text(main, R.id.record_card_title))
        assertEquals("书房", text(main, R.id.record_card_location))
        assertTrue(shown(main, R.id.record_card_edit))

        hold(main, "钥匙在哪")
        host.runUntil(what = "stacked query cards") { shown(main, R.id.record_card_stack) && stackNames(main).sorted() == listOf("车钥匙", "钥匙") }

        hold(main, "查看所有电子设备")
        host.runUntil(what = "the category's items") { host.texts(main).any { "充电器" in it } && !shown(main, R.id.record_card_stack) }
    }

    @Test
    fun moveChangeStateAndQuantityInListenMode() {
        // In continuous listen mode: a tap keeps listening, each sentence is delivered as it ends.
        val main = home(
            Item("i1", null, name = "钥匙", location = "玄关", category = "其他"),
            Item("i2", null, name = "雨伞", location = "门口", category = "日用品"),
            Item("i3", null, name = "纸巾", location = "客厅", category = "日用品", quantity = 2),
        )
        touch(main, MotionEvent.ACTION_DOWN)
        touch(main, MotionEvent.ACTION_UP)
        host.speech.say("钥匙移到卧室")
        host.runUntil(what = "the move") { item("钥匙")!!.location == "卧室" }
        host.speech.say("雨伞借给小王")
        host.runUntil(what = "the loan") { item("雨伞")!!.status == 2 }
        assertEquals("小王", item("雨伞")!!.borrowedTo)
        host.speech.say("又买了两包纸巾")
        host.runUntil(what = "the restock") { item("纸巾")!!.quantity == 4 }
        touch(main, MotionEvent.ACTION_DOWN)
        touch(main, MotionEvent.ACTION_UP)
        host.runUntil(what = "idle") { shown(main, R.id.idle_container) }
    }

    @Test
    fun deleteWithUndo() {
        // Undo keeps the item; otherwise DELETE is sent when the 5 s bar goes.
        val main = home(Item("i1", null, name = "钥匙", location = "玄关"), Item("i2", null, name = "雨伞", location = "门口"))
        val bars = watchSnackbars(main, undo = main.getString(R.string.delete_undo_message, "钥匙"))
        hold(main, "删除钥匙")
        host.runUntil(what = "the undone delete") { bars.isNotEmpty() && !shown(main, R.id.processing_container) }
        host.run(6000)
        assertTrue(item("钥匙") != null)

        hold(main, "删除雨伞")
        host.runUntil(what = "the second bar") { main.getString(R.string.delete_undo_message, "雨伞") in bars }
        host.runUntil(what = "DELETE items/i2") { item("雨伞") == null }
        assertTrue(item("钥匙") != null)
    }

    @Test
    fun harmlessMistakesShowTheirMessage() {
        val main = home(mic = false)
        touch(main, MotionEvent.ACTION_DOWN)
        assertEquals(main.getString(R.string.permission_mic_needed), text(main, R.id.voice_result_text))
        assertEquals(main.getString(R.string.permission_required), ShadowToast.getTextOfLatestToast())
        touch(main, MotionEvent.ACTION_UP)

        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        network(false)
        touch(main, MotionEvent.ACTION_DOWN)
        assertEquals(main.getString(R.string.error_voice_no_network), text(main, R.id.voice_result_text))
        touch(main, MotionEvent.ACTION_UP)

        // A hold with nothing said: no sentence goes anywhere, the screen returns to idle.
        network(true)
        touch(main, MotionEvent.ACTION_DOWN)
        host.runUntil(what = "listening") { shown(main, R.id.listening_container) }
        host.run(1500)
        touch(main, MotionEvent.ACTION_UP)
        host.runUntil(what = "idle") { shown(main, R.id.idle_container) }
        assertEquals(main.getString(R.string.fab_tip_idle), text(main, R.id.fab_tip))
        assertTrue(host.server.store.usage.isEmpty())
    }
}
