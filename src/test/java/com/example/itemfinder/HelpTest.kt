/*
 * The help chat from the home screen's help button: history pages from ai/help/history, a
 * typed question, an example prompt and a spoken one answered by the stand-in server, an empty
 * question not sent, a held recording that ends when the screen is recreated, and a lost login
 * that returns to the login screen.
 */
package com.example.itemfinder

import android.Manifest
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.itemfinder.auth.LoginActivity
import com.example.itemfinder.testing.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.server.logUsage

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    @get:Rule val host = AppHost()

    @Test
    fun askTypedExampleAndSpokenQuestionsAndLoadOlderHistory() {
        val user = host.signIn()
        val store = host.server.store
        (1..25).forEach { store.logUsage(user.id, "help", "旧问题$it", "旧回答$it") }
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        online()

        val main = host.launch(MainActivity::class.java).get()
        main.findViewById<View>(R.id.btn_help).performClick()
        val screen = host.follow(HelpActivity::class.java)
        val help = screen.get()
        val list = help.findViewById<RecyclerView>(R.id.recycler_messages)
        host.runUntil(what = "the newest history page") { list.adapter?.itemCount == 40 }
        assertTrue(host.texts(list).contains("旧回答25"))

        // Scrolling up to the top brings in the older page.
        list.scrollBy(0, -100_000)
        host.runUntil(what = "the older page") { (list.adapter!!.itemCount) == 50 }

        val input = help.findViewById<EditText>(R.id.edit_question)
        val send = help.findViewById<View>(R.id.btn_send)
        input.setText("   ")
        send.performClick()
        host.run(300)
        assertEquals(25, store.usage.size)

        input.setText("钥匙在哪能查到？")
        send.performClick()
        host.runUntil(what = "the typed answer") { list.adapter!!.itemCount == 52 }
        assertEquals("钥匙在哪能查到？", store.usage.last().inputText)
        val answer = store.usage.last().outputText
        assertTrue(answer.contains("钥匙在哪"))

        val example = help.findViewById<TextView>(R.id.example_1).text.toString()
        help.findViewById<View>(R.id.example_1).performClick()
        host.runUntil(what = "the example's answer") { list.adapter!!.itemCount == 54 }
        assertEquals(example, store.usage.last().inputText)

        // Hold to talk: the spoken sentence fills the field, and sending it gets its answer.
        host.speech.say("怎么和家人共享")
        val mic = help.findViewById<View>(R.id.btn_help_mic)
        mic.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN))
        host.runUntil(what = "the spoken words") { input.text.toString() == "怎么和家人共享" }
        mic.dispatchTouchEvent(touch(MotionEvent.ACTION_UP))
        host.run(1000)
        assertEquals("怎么和家人共享", input.text.toString())
        send.performClick()
        host.runUntil(what = "the spoken answer") { list.adapter!!.itemCount == 56 }
        assertTrue(store.usage.last().outputText.contains("邀请码"))

        // A tap let go before recording starts records nothing and gives the mic back.
        mic.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN))
        mic.dispatchTouchEvent(touch(MotionEvent.ACTION_UP))
        host.runUntil(what = "the idle mic") { shadowOf((mic as ImageView).drawable).createdFromResId == R.drawable.ic_mic }

        // A theme change recreates the screen while the mic is held: the old screen's recording ends with it.
        mic.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN))
        host.run(500)
        val again = screen.recreate().get()
        host.speech.say("还在录吗")
        host.run(3000)
        assertEquals("", input.text.toString())

        // The login ends on the server: the next question returns to the login screen.
        store.sessions.clear()
        store.refreshTokens.clear()
        again.findViewById<EditText>(R.id.edit_question).setText("怎么删除物品")
        again.findViewById<View>(R.id.btn_send).performClick()
        host.follow(LoginActivity::class.java)
    }

    /** The device's network offers internet, as the recogniser checks before it listens. */
    private fun online() {
        val cm = host.app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun touch(action: Int): MotionEvent =
        SystemClock.uptimeMillis().let { MotionEvent.obtain(it, it, action, 10f, 10f, 0) }
}
