/*
 * The item list opened from the home screen's list button: the user's items from the stand-in
 * server, group filter and shelf display, edit through the edit sheet, delete with undo, filling a
 * missing location through the picker's search, the voice button, location management and the
 * item a voice query lands on. An item expiring in three days gets its 09:00 alarm once the
 * list has loaded, the alarm's notification opens the list, and logout cancels the alarm; then the
 * planner's window and the rebuild that cancels alarms no longer wanted.
 */
package com.example.itemfinder

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.example.itemfinder.service.ItemExpiryAlarmReceiver
import com.example.itemfinder.service.ItemExpiryPlanner
import com.example.itemfinder.service.ItemExpiryScheduler
import com.example.itemfinder.testing.AppHost
import com.example.itemfinder.ui.nav.VoiceEntry
import com.example.itemfinder.ui.sheet.ItemEditSheetFragment
import com.google.android.material.card.MaterialCardView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import stubs.server.Group
import stubs.server.Member
import stubs.server.ROLE_OWNER
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ItemListTest {
    @get:Rule val host = AppHost()

    private lateinit var uid: String

    /** Stores an item on the server as the app's own POST would. */
    private fun seed(name: String, location: String, groupId: String? = null, expiry: String? = null): String {
        val o = JsonObject().apply {
            addProperty("name", name); addProperty("location", location)
            groupId?.let { addProperty("groupId", it) }; expiry?.let { addProperty("expiryDate", it) }
        }
        return host.server.store.writeItem(uid, null, o).id
    }

    /** Signs in, seeds, and opens the item list from the home screen as a user would. */
    private fun openList(seeding: () -> Unit): ItemListActivity {
        uid = host.signIn().id
        seeding()
        val main = host.launch(MainActivity::class.java).get()
        main.findViewById<View>(R.id.btn_item_list).performClick()
        val list = host.follow(ItemListActivity::class.java).get()
        host.runUntil(what = "the items") {
            list.getString(R.string.item_count_format, names().size) in host.texts(list)
        }
        // The display the user last chose is kept: start from the flat list.
        list.findViewById<View>(R.id.display_mode_list).performClick()
        return list
    }

    private fun names() = host.server.store.visibleItems(uid).map { it.name }

    /** The list's card of [name], scrolled into view. */
    private fun card(list: ItemListActivity, name: String): View {
        var found: View? = null
        val rv = list.findViewById<RecyclerView>(R.id.recycler_items)
        host.runUntil(what = "card of $name") {
            found = (0 until rv.childCount).map { rv.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.item_name)?.text?.toString() == name }
            if (found == null) if (rv.canScrollVertically(1)) rv.scrollBy(0, rv.height / 2) else rv.scrollToPosition(0)
            found != null
        }
        return found!!
    }

    private fun viewWithText(root: View, text: String): View? = when {
        root is TextView && root.text?.toString() == text && root.isShown -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { viewWithText(root.getChildAt(it), text) }
        else -> null
    }

    /** Taps [view] where a finger would: on the nearest ancestor that listens for clicks. */
    private fun tap(view: View) {
        var v: View = view
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    private fun sheet(list: ItemListActivity, tag: String? = null): DialogFragment {
        var found: DialogFragment? = null
        host.runUntil(what = "sheet $tag") {
            found = list.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
                .lastOrNull { tag == null || it.tag == tag }?.takeIf { it.view?.isShown == true }
            found != null
        }
        return found!!
    }

    @Test
    fun browsesByGroupAndShelf() {
        val list = openList {
            val g = Group(host.server.store.newId(), "家里", null, uid).apply { members[uid] = Member(uid, ROLE_OWNER) }
            host.server.store.groups[g.id] = g
            seed("护照", "卧室/抽屉")
            seed("螺丝刀", "阳台/工具箱", groupId = g.id)
        }
        host.runUntil(what = "the group filter") { viewWithText(list.window.decorView, "家里") != null || list.findViewById<View>(R.id.group_filter).isShown }
        list.findViewById<View>(R.id.group_filter).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(1))
        host.runUntil(what = "the group's items only") { "护照" !in host.texts(list) && "螺丝刀" in host.texts(list) }
        assertEquals("家里", list.findViewById<TextView>(R.id.group_filter).text.toString())

        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        list.findViewById<View>(R.id.display_mode_shelf).performClick()
        host.runUntil(what = "the shelves") { host.texts(list).containsAll(listOf("卧室", "阳台")) }
        tap(viewWithText(list.findViewById(R.id.recycler_shelves), "卧室")!!)
        host.runUntil(what = "the shelf's items") { host.texts(list).containsAll(listOf("护照", "抽屉")) && "螺丝刀" !in host.texts(list) }
    }

    @Test
    fun editsDeletesWithUndoAndFillsLocation() {
        lateinit var passport: String
        lateinit var charger: String
        val list = openList {
            passport = seed("护照", "卧室/抽屉")
            charger = seed("充电器", "")
        }
        val store = host.server.store

        // Edit through the sheet.
        card(list, "护照").findViewById<View>(R.id.card_foreground).performClick()
        val edit = sheet(list, ItemEditSheetFragment.TAG)
        edit.requireView().findViewById<EditText>(R.id.input_name).setText("旧护照")
        edit.requireView().findViewById<View>(R.id.btn_save).performClick()
        host.runUntil(what = "the edit on the server") { store.items[passport]?.name == "旧护照" }
        host.runUntil(what = "the edited card") { "旧护照" in host.texts(list) }

        // Delete, undo: the item stays; delete again and let the undo time out: it goes.
        card(list, "旧护照").findViewById<View>(R.id.btn_delete).performClick()
        host.runUntil(what = "the undo bar") { viewWithText(list.window.decorView, "撤销") != null }
        assertFalse("旧护照" in host.texts(list))
        viewWithText(list.window.decorView, "撤销")!!.performClick()
        host.runUntil(what = "the item back") { "旧护照" in host.texts(list) }
        host.run(6000)
        assertNotNull(store.items[passport])
        card(list, "旧护照").findViewById<View>(R.id.btn_delete).performClick()
        host.runUntil(what = "the delete on the server") { store.items[passport] == null }

        // A tap on the missing location opens the picker; its search finds the place.
        pickLocation(list, "充电器", "抽屉")
        host.runUntil(what = "the filled location") { store.items[charger]?.location == "卧室/抽屉" }
        host.runUntil(what = "the filled card") { "卧室/抽屉" in host.texts(card(list, "充电器")) }

        // A quick change of a known location can be undone.
        pickLocation(list, "充电器", "卧室")
        host.runUntil(what = "the changed location") { store.items[charger]?.location == "卧室" }
        host.runUntil(what = "the undo bar") { viewWithText(list.window.decorView, "撤销") != null }
        viewWithText(list.window.decorView, "撤销")!!.performClick()
        host.runUntil(what = "the location back") { store.items[charger]?.location == "卧室/抽屉" }
    }

    /** Taps the location row of [name]'s card and picks [place] through the picker's search. */
    private fun pickLocation(list: ItemListActivity, name: String, place: String) {
        val fg = card(list, name).findViewById<View>(R.id.card_foreground)
        val row = fg.findViewById<View>(R.id.item_location).parent as View
        val at = IntArray(2).also(row::getLocationInWindow)
        val fgAt = IntArray(2).also(fg::getLocationInWindow)
        val now = SystemClock.uptimeMillis()
        fg.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
            (at[0] - fgAt[0] + row.width / 2).toFloat(), (at[1] - fgAt[1] + row.height / 2).toFloat(), 0))
        fg.performClick()
        val picker = sheet(list, "LocationPicker").requireView()
        picker.findViewById<EditText>(R.id.picker_search).setText(place)
        var hit: View? = null
        host.runUntil(what = "the search hit") {
            hit = viewWithText(picker.findViewById(R.id.picker_tree), place)
            hit != null
        }
        tap(hit!!)
    }

    @Test
    fun voiceButtonLocationsAndFocusedItem() {
        lateinit var focus: String
        val list = openList {
            // The oldest item sits at the end of the list, out of sight.
            focus = seed("雨伞", "门口")
            (1..12).forEach { seed("物品$it", "客厅/柜子") }
        }
        list.findViewById<View>(R.id.global_voice_fab).performClick()
        val voice = shadowOf(host.app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, voice.component!!.className)
        assertTrue(voice.getBooleanExtra(VoiceEntry.EXTRA_START_LISTENING, false))
        assertEquals(VoiceEntry.SOURCE_LIST, voice.getStringExtra(VoiceEntry.EXTRA_SOURCE))

        list.findViewById<View>(R.id.btn_manage_locations).performClick()
        val manage = host.follow(LocationManageActivity::class.java).get()
        host.runUntil(what = "the personal tree") { host.texts(manage).containsAll(listOf("客厅", "门口")) }

        val landing = android.content.Intent(host.app, ItemListActivity::class.java)
            .putExtra(ItemListActivity.EXTRA_FOCUS_ITEM_ID, focus)
        val focused = host.launch(ItemListActivity::class.java, landing).get()
        // The list scrolls to it by itself and flashes it.
        val rv = focused.findViewById<RecyclerView>(R.id.recycler_items)
        host.runUntil(what = "the focused item flashed") {
            (0 until rv.childCount).map { rv.getChildAt(it) }.any {
                it.findViewById<TextView>(R.id.item_name)?.text?.toString() == "雨伞" &&
                    it.findViewById<MaterialCardView>(R.id.card_foreground).strokeWidth > 0
            }
        }
    }

    @Test
    fun expiryAlarmNotifiesAndLogoutCancels() {
        val soon = LocalDate.now().plusDays(3)
        lateinit var milk: String
        openList {
            milk = seed("牛奶", "厨房/冰箱", expiry = soon.toString())
            seed("罐头", "厨房/柜子", expiry = LocalDate.now().plusDays(10).toString())
        }
        val alarms = shadowOf(host.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        host.runUntil(what = "the expiry alarm") { alarms.scheduledAlarms.isNotEmpty() }
        assertEquals(1, alarms.scheduledAlarms.size)
        val alarm = alarms.scheduledAlarms[0]
        assertEquals(ItemExpiryPlanner.triggerMillisOf(soon), alarm.triggerAtTime)

        // The alarm goes off: its broadcast reaches the receiver, which posts the notification.
        val fired = shadowOf(alarm.operation).savedIntent
        assertEquals(ItemExpiryAlarmReceiver::class.java.name, fired.component!!.className)
        alarm.operation!!.send()
        host.run(100)
        val notes = shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        assertEquals(1, notes.size)
        val title = notes[0].extras.getCharSequence("android.title").toString()
        // It fires on the expiry day, so it counts from that day.
        assertEquals("牛奶 今天过期", title)
        val open = shadowOf(notes[0].contentIntent).savedIntent
        assertEquals(ItemListActivity::class.java.name, open.component!!.className)
        val list = host.launch(ItemListActivity::class.java, open).get()
        host.runUntil(what = "the list from the notification") { "牛奶" in host.texts(list) }
        assertNotNull(host.server.store.items[milk])

        // Logout from the settings cancels it.
        val settings = host.launch(SettingsActivity::class.java).get()
        settings.findViewById<View>(R.id.btn_logout).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.runUntil(what = "the alarm cancelled") { alarms.scheduledAlarms.isEmpty() }
    }

    /** The expiry alarms' rules: the 7-day window, today's alarm only before 09:00, and a rebuild cancels dropped alarms. */
    @Test
    fun expiryWindowAndStaleAlarms() {
        val today = LocalDate.now()
        fun item(id: String, days: Long?, date: String? = days?.let { today.plusDays(it).toString() }) =
            com.example.itemfinder.data.entity.Item(id = id, name = id, expiryDate = date)
        val items = listOf(item("d7", 7), item("d8", 8), item("past", -1), item("bad", null, "12/31"), item("none", null))
        assertEquals(listOf("d7"), ItemExpiryPlanner.plan(items).map { it.itemId })
        val nine = ItemExpiryPlanner.triggerMillisOf(today)
        assertEquals(listOf("d0"), ItemExpiryPlanner.plan(listOf(item("d0", 0)), now = nine - 1).map { it.itemId })
        assertTrue(ItemExpiryPlanner.plan(listOf(item("d0", 0)), now = nine).isEmpty())

        val alarms = shadowOf(host.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        ItemExpiryScheduler.rebuildAll(host.app, listOf(item("a", 2), item("b", 3)))
        assertEquals(2, alarms.scheduledAlarms.size)
        ItemExpiryScheduler.rebuildAll(host.app, listOf(item("a", 2), item("b", null)))
        assertEquals(listOf(ItemExpiryPlanner.triggerMillisOf(today.plusDays(2))), alarms.scheduledAlarms.map { it.triggerAtTime })
    }
}
