/*
 * The schedule list from Settings' schedules row: the count, the list, creating a schedule
 * with its alarm, disabling and deleting, and the permission banner.
 * Reminder alarms rebuilt from the server by the home screen and by the boot broadcast (only
 * when signed in), the alarm's notification that opens the list, and logout cancelling them.
 */
package com.example.itemfinder

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.itemfinder.auth.AuthStateManager
import com.example.itemfinder.schedule.ScheduleBootReceiver
import com.example.itemfinder.testing.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.Schedule

/**
 * Drives schedule reminders through their screens and system hooks with Robolectric's alarm and
 * notification shadows. The first test seeds a schedule, reaches the list from Settings, and
 * checks that creating, disabling and deleting keep the server and the alarms in step. The second
 * checks that the home screen and the boot receiver set alarms only for enabled schedules and that
 * a fired alarm posts a notification opening the list. It ends by showing that clearing auth
 * removes alarms and that a later boot sets none. Alarms are read by the schedule id each
 * PendingIntent carries.
 */
@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    @get:Rule val host = AppHost()

    /** The alarms set through [context]'s AlarmManager (Robolectric keeps them per instance). */
    private fun alarms(context: Context = host.app) = shadowOf(context.getSystemService(AlarmManager::class.java))

    /**
     * Reads each alarm's PendingIntent back to its saved Intent and takes the schedule id extra;
     * an alarm without the extra yields null.
     */
    private fun alarmIds(context: Context = host.app) =
        alarms(context).scheduledAlarms.map { shadowOf(it.operation).savedIntent.getStringExtra("extra_schedule_id") }

    /**
     * Puts the schedule straight into the server store under a fresh id and returns it, so tests
     * can compare its id and fields later.
     */
    private fun seed(uid: String, title: String, enabled: Boolean = true) =
        Schedule(host.server.store.newId(), uid, title, null, "INVENTORY_CHECK", "0 0 9 * * ?", enabled, emptyList(), null)
            .also { host.server.store.schedules[it.id] = it }

    @Test
    fun listCreateDisableAndDeleteFromSettings() {
        val uid = host.signIn().id
        val old = seed(uid, "每月盘点")
        // Notifications are switched off before the list opens, so the screen shows its permission
        // banner.
        shadowOf(host.app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)

        val settings = host.launch(SettingsActivity::class.java).get()
        // One seeded schedule, so the Settings row must show the count string filled with 1.
        host.runUntil(what = "the schedule count") { host.texts(settings).contains(settings.getString(R.string.schedule_entry_count, 1L)) }
        settings.findViewById<View>(R.id.schedules_row).performClick()
        val screen = host.follow(ScheduleListActivity::class.java).get()
        val list = screen.findViewById<RecyclerView>(R.id.recycler_schedules)
        host.runUntil(what = "the list") { host.texts(list).contains("每月盘点") }

        // Notifications are off: the banner shows and asks for them.
        val banner = screen.findViewById<View>(R.id.schedules_permission_banner)
        // isShown is true only if the banner and all its ancestors are visible.
        assertTrue(banner.isShown)
        banner.performClick()
        assertTrue(shadowOf(screen).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))

        screen.findViewById<View>(R.id.btn_create_schedule).performClick()
        host.run(100)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        edits(dialog.window!!.decorView).first().setText("检查药箱")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.runUntil(what = "the new schedule") { host.texts(list).contains("检查药箱") }
        val created = host.server.store.schedules.values.single { it.title == "检查药箱" }
        assertTrue(created.enabled)
        // Both the seeded and the new schedule need an alarm once the list has loaded and the new
        // one is saved.
        assertTrue(alarmIds(screen).containsAll(listOf(old.id, created.id)))

        // Disable the old one: its alarm goes.
        row(list, "每月盘点").findViewById<View>(R.id.schedule_toggle).performClick()
        // old is the object held in the store, so its flag changes when the server records the
        // toggle.
        host.runUntil(what = "the disabled schedule") { !old.enabled }
        host.runUntil(what = "its alarm cancelled") { old.id !in alarmIds(screen) }

        row(list, "检查药箱").performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        host.runUntil(what = "the deleted schedule") { created.id !in host.server.store.schedules }
        host.runUntil(what = "the row removed") { !host.texts(list).contains("检查药箱") }
        // By the time the row is gone, the deleted schedule's alarm must already be cancelled.
        assertFalse(created.id in alarmIds(screen))
    }

    @Test
    fun remindersRebuiltOnStartAndBootNotifyAndEndWithLogout() {
        val uid = host.signIn().id
        val s = seed(uid, "检查灭火器")
        seed(uid, "停用的提醒", enabled = false)
        val main = host.launch(MainActivity::class.java).get()
        // Exactly one alarm: the disabled schedule gets none.
        host.runUntil(what = "the alarm from the home screen") { alarmIds(main) == listOf(s.id) }

        // After a reboot the alarms are gone; the boot broadcast sets them again from the server.
        alarms(main).scheduledAlarms.toList().forEach { main.getSystemService(AlarmManager::class.java).cancel(it.operation) }
        // An explicit component, so only the app's boot receiver gets the broadcast.
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(host.app, ScheduleBootReceiver::class.java))
        // Alarms are read through the application context here, where the receiver sets them.
        host.runUntil(what = "the alarm after boot") { alarmIds() == listOf(s.id) }

        alarms().fireAlarm(alarms().scheduledAlarms.single())
        // The run gives the alarm receiver time to post its notification.
        host.run(200)
        val notification = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification title is the schedule's own title.
        assertEquals("检查灭火器", shadowOf(notification).contentTitle.toString())
        notification.contentIntent.send()
        // Sending the content intent must start the schedule list, which follow expects next.
        host.follow(ScheduleListActivity::class.java)

        // Signed out: logout cancels the alarm and a boot sets none.
        AuthStateManager.getInstance(host.app).clearAuthInfo()
        // Checked straight away with no wait, so clearing auth cancels the alarms before it
        // returns.
        assertTrue(alarmIds().isEmpty())
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setClass(host.app, ScheduleBootReceiver::class.java))
        // A long run gives a boot receiver time to act, so an empty list shows it set nothing
        // rather than not yet.
        host.run(1000)
        assertTrue(alarmIds().isEmpty())
    }

    /**
     * Collects every EditText in the tree depth-first, in child order.
     */
    private fun edits(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { edits(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Does not scroll: single fails unless exactly one attached row contains the title.
     */
    private fun row(list: RecyclerView, title: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.single { host.texts(it).contains(title) }
}
