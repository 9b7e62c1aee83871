/*
 * The app from its launcher on a first run: Splash → Login → one-tap login through the
 * login SDK stand-in and the stand-in server → onboarding → the home screen.
 */
package com.example.itemfinder

import android.widget.Button
import android.widget.TextView
import com.example.itemfinder.auth.AuthStateManager
import com.example.itemfinder.auth.LoginActivity
import com.example.itemfinder.testing.AppHost
import com.example.itemfinder.ui.home.classic.ClassicHomeRenderer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.Item
import stubs.server.User

/**
 * Each user and item is written straight into the server's store before the launch, so the app
 * finds them on its first requests. Login with the same number as the stored user must reuse that
 * account: the later check that the store still holds one user fails if login creates a second
 * one.
 */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {
    @get:Rule val host = AppHost()

    @Test
    fun launcherToLoginToOnboardingToHome() {
        // The carrier's number already has an account with one item on the server.
        val store = host.server.store
        val user = User(store.newId(), "13800000000", "小林").also { store.users[it.id] = it }
        // The item belongs to the stored user, so it can only reach the home screen's repository
        // after login has made that user current.
        store.items["i1"] = Item("i1", user.id, name = "护照", location = "卧室/抽屉")

        host.launch(SplashActivity::class.java)
        // The login screen is reached only through Splash; tapping loginButton is the whole
        // one-tap login.
        val login = host.follow(LoginActivity::class.java).get()
        login.findViewById<Button>(R.id.loginButton)!!.performClick()

        val onboarding = host.follow(OnboardingActivity::class.java).get()
        assertTrue(AuthStateManager.getInstance(host.app).isAuthenticated())
        assertEquals(1, store.users.size)
        onboarding.findViewById<TextView>(R.id.btn_skip)!!.performClick()

        val main = host.follow(MainActivity::class.java).get()
        val items = (host.app as ItemFinderApplication).itemRepository
        // The repository's item flow is read again on each pass until its first emission holds the
        // item, since the sync with the server finishes some time after the home screen opens.
        host.runUntil(what = "the user's items") { runBlocking { items.getAllItems().first() }.any { it.name == "护照" } }
        // homeRenderer is private and is read by reflection, so renaming that field breaks this
        // test.
        val renderer = MainActivity::class.java.getDeclaredField("homeRenderer").apply { isAccessible = true }.get(main)
        assertTrue(renderer is ClassicHomeRenderer)
        assertTrue(host.texts(main).contains(main.getString(R.string.app_name)))
    }
}
