/*
 * Test side of the host: a JUnit rule that gives each test the device stand-ins (key store,
 * microphone), a fresh stand-in server and speech service with the app pointed at them, and
 * helpers to let the app run, follow the activities it starts and act as a user.
 */
package com.example.itemfinder.testing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.itemfinder.auth.AuthStateManager
import com.example.itemfinder.config.ServerConfig
import com.example.itemfinder.network.NetworkConfig
import com.example.itemfinder.ui.widget.CoachMarkPrefs
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import stubs.host.AndroidKeyStore
import stubs.host.DeviceNetwork
import stubs.host.Microphone
import stubs.server.StubServer
import stubs.server.User
import stubs.speech.SpeechStub
import java.util.concurrent.TimeUnit

class AppHost(private val appVersion: String = "1.1.2") : ExternalResource() {
    lateinit var server: StubServer
    lateinit var speech: SpeechStub

    val app get() = RuntimeEnvironment.getApplication()

    override fun before() {
        AndroidKeyStore.install()
        Microphone.install()
        DeviceNetwork.online(app)
        server = StubServer.start(appVersion = appVersion)
        speech = SpeechStub.start()
        System.setProperty(ServerConfig.BASE_URL_PROPERTY, server.baseUrl)
        // The app's singletons outlive one test in Robolectric's shared class loader.
        listOf(AuthStateManager::class.java, com.example.itemfinder.auth.AuthService::class.java,
            com.example.itemfinder.network.AgentClient::class.java).forEach { cls ->
            cls.declaredFields.filter { java.lang.reflect.Modifier.isStatic(it.modifiers) && it.type == cls }
                .forEach { it.isAccessible = true; it.set(null, null) }
        }
        NetworkConfig.clearCache()
    }

    override fun after() {
        speech.stop()
        server.stop()
    }

    /**
     * Signs [phone]'s user in as a finished login leaves it (tokens from the stand-in server kept by
     * AuthStateManager, onboarding done); with [guidesSeen] the home screen's first-run guides
     * (style picker, coach marks) count as seen.
     */
    fun signIn(phone: String = "13800000000", nickname: String = "小林", guidesSeen: Boolean = true): User {
        val store = server.store
        val user = store.users.values.firstOrNull { it.phone == phone }
            ?: User(store.newId(), phone, nickname).also { store.users[it.id] = it }
        val tokens = store.issueTokens(user.id)
        check(AuthStateManager.getInstance(app).saveAuthInfo(
            user.id, tokens["accessToken"] as String, tokens["refreshToken"] as String, tokens["expiresAt"] as Long))
        app.getSharedPreferences("onboarding_prefs", Context.MODE_PRIVATE).edit().putBoolean("onboarding_completed", true).apply()
        if (guidesSeen) {
            CoachMarkPrefs.markSkipped(app)
            CoachMarkPrefs.markStylePicked(app)
        }
        return user
    }

    /** Lets the app's clock and its background threads run until [done] holds, or fails after [seconds]. */
    fun runUntil(seconds: Int = 15, what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
    }

    /** Lets the app run for [millis] of its own time. */
    fun run(millis: Long) {
        var left = millis
        while (left > 0) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
            left -= 50
        }
    }

    /** Waits for the next activity the app starts and brings it up as the system would. */
    fun <T : Activity> follow(expected: Class<T>, seconds: Int = 15): ActivityController<T> {
        var next: Intent? = null
        runUntil(seconds, "start of ${expected.simpleName}") { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        check(next!!.component!!.className == expected.name) { "started ${next!!.component} instead of ${expected.name}" }
        return launch(expected, next)
    }

    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent).setup().also { it.windowFocusChanged(true) }

    /** The texts a person sees on the activity's screen. */
    fun texts(activity: Activity): List<String> = texts(activity.window.decorView)

    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
