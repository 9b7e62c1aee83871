/*
 * Groups from the home screen's settings, two users on the stand-in server: the list
 * (create, join by invite code, open), and a group's screen (members, shared items, invite code,
 * remove, leave, delete, what each role sees, the group's locations).
 */
package com.example.itemfinder

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.itemfinder.testing.AppHost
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
import org.robolectric.shadows.ShadowToast
import stubs.server.Group
import stubs.server.Item
import stubs.server.Member
import stubs.server.User

/**
 * Both users and their groups are written directly into the server's store. Screens are then
 * driven by clicks, and each wait runs until the asynchronous loads show the expected text.
 */
@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    @get:Rule val host = AppHost()

    /** 小王's group 王家 with 小王 as owner, an active invite code and one shared item. */
    private fun wangGroup(): Group {
        val store = host.server.store
        val wang = User(store.newId(), "13900000000", "小王").also { store.users[it.id] = it }
        val g = Group(store.newId(), "王家", "王家的东西", wang.id, inviteCode = "WANG2345", inviteExpire = "2999-01-01 00:00:00")
        g.members[wang.id] = Member(wang.id, 1)
        store.groups[g.id] = g
        // The item carries the group's id, so it is a shared item and shows on the group's screen.
        store.items["i9"] = Item("i9", wang.id, g.id, name = "相机", location = "客厅/电视柜")
        return g
    }

    /** Home → settings (its groups row shows [count]) → the group list. */
    private fun openGroupList(count: String): Activity {
        // The settings row loads its value asynchronously, so the click waits until it shows
        // count: 未加入 when the user is in no group, 1 个 with one group.
        val main = host.launch(MainActivity::class.java).get()
        main.findViewById<View>(R.id.btn_settings).performClick()
        val settings = host.follow(SettingsActivity::class.java).get()
        host.runUntil(what = "the groups row") { settings.findViewById<TextView>(R.id.groups_entry_value).text == count }
        settings.findViewById<View>(R.id.groups_row).performClick()
        return host.follow(GroupListActivity::class.java).get()
    }

    /**
     * Only the most recent dialog is used; any other kind of dialog makes the cast throw.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Types [text] into the latest dialog's first field and confirms. */
    private fun answer(text: String) {
        val d = dialog()
        // Depth-first search of the dialog's views for the first EditText, so the caller needs no
        // id for the field.
        fun field(v: View): EditText? = v as? EditText ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }
        field(d.window!!.decorView)!!.setText(text)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    private fun confirm() = dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()

    /** The row of [list] that shows [text]. */
    private fun row(list: RecyclerView, text: String): View {
        // Only the list's current child views are searched, so a row has to be laid out on screen
        // to be found.
        host.runUntil(what = "a row 「$text」") { (0 until list.childCount).any { text in host.texts(list.getChildAt(it)) } }
        return (0 until list.childCount).map { list.getChildAt(it) }.first { text in host.texts(it) }
    }

    /** The group's own load (which sets the role-based controls) lands apart from the members and items. */
    private fun roleShown(detail: Activity) = detail.findViewById<TextView>(R.id.detail_group_role).text.toString()

    /**
     * The latest toast has to match the whole text exactly, not just a part of it.
     */
    private fun toastSays(text: String) = host.runUntil(what = "toast 「$text」") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun listCreateJoinAndOpen() {
        val wang = wangGroup()
        // Signing in after the group is created leaves the signed-in user outside it, which is why
        // the groups row shows 未加入.
        val lin = host.signIn()
        val list = openGroupList("未加入")
        host.runUntil(what = "the empty list") { host.texts(list).any { it.startsWith(list.getString(R.string.group_list_empty)) } }

        list.findViewById<View>(R.id.btn_create_group).performClick()
        // A name of only spaces is rejected with group_name_required, and no group is created.
        answer("   ")
        toastSays(list.getString(R.string.group_name_required))
        list.findViewById<View>(R.id.btn_create_group).performClick()
        answer("林家")
        toastSays("已创建「林家」")
        val groups = list.findViewById<RecyclerView>(R.id.recycler_groups)
        row(groups, "林家")

        list.findViewById<View>(R.id.btn_join).performClick()
        answer("nope1234")
        toastSays("操作失败：邀请码无效或已过期")
        list.findViewById<View>(R.id.btn_join).performClick()
        // The lower-case code matches the stored WANG2345, and the joining user becomes a member
        // with role 3.
        answer("wang2345")
        toastSays("已加入「王家」")
        assertEquals(3, wang.members.getValue(lin.id).role)

        row(groups, "王家").performClick()
        val detail = host.follow(GroupDetailActivity::class.java)
        // The detail screen gets the group only through extra_group_id.
        assertEquals(wang.id, detail.intent.getStringExtra("extra_group_id"))
        host.runUntil(what = "王家's shared item") { "相机" in host.texts(detail.get()) }
    }

    /** Hands the finished detail screen's result back to the list, as the system does. */
    private fun returnTo(list: Activity, detail: org.robolectric.android.controller.ActivityController<GroupDetailActivity>) {
        // The list reloads only after it receives RESULT_CHANGED, so the result is passed to it by
        // hand. The later waits for the empty-list text depend on this.
        host.runUntil(what = "the detail screen to close") { detail.get().isFinishing }
        val d = shadowOf(detail.get())
        assertEquals(GroupDetailActivity.RESULT_CHANGED, d.resultCode)
        shadowOf(list).receiveResult(detail.intent, d.resultCode, d.resultIntent)
    }

    @Test
    fun ownerSharesManagesAndDeletes() {
        val lin = host.signIn()
        val store = host.server.store
        val wang = User(store.newId(), "13900000000", "小王").also { store.users[it.id] = it }
        val g = Group(store.newId(), "林家", null, lin.id)
        g.members[lin.id] = Member(lin.id, 1)
        g.members[wang.id] = Member(wang.id, 3)
        store.groups[g.id] = g
        // locationFor gives the 客厅/电视柜 path under the group, and the item links to it by
        // locationId. That link lets the group's location tree show 客厅 and 电视柜.
        val shelf = store.locationFor("客厅/电视柜", g.id, wang.id)!!
        store.items["i8"] = Item("i8", wang.id, g.id, name = "相机", location = "客厅/电视柜", locationId = shelf.id)

        val list = openGroupList("1 个")
        row(list.findViewById(R.id.recycler_groups), "林家").performClick()
        val controller = host.follow(GroupDetailActivity::class.java)
        val detail = controller.get()
        host.runUntil(what = "members, shared items and my role") {
            // 来自 小王 shows who shared the item. The role is loaded apart from the members, so the
            // wait checks both.
            host.texts(detail).containsAll(listOf("小林", "小王", "相机", "来自 小王")) && roleShown(detail) == detail.getString(R.string.group_role_owner)
        }
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.invite_card).visibility)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.btn_delete).visibility)
        // An owner gets the invite card and delete but no leave button. The member test checks the
        // opposite.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.btn_leave).visibility)

        // Invite code: get it, share it, revoke it.
        detail.findViewById<View>(R.id.btn_invite_get).performClick()
        // The code is created on the server by this click, so the wait needs it both set and on
        // screen.
        host.runUntil(what = "the invite code") { g.inviteCode != null && g.inviteCode in host.texts(detail) }
        detail.findViewById<View>(R.id.btn_invite_share).performClick()
        // Sharing starts a chooser around an ACTION_SEND intent whose text names the group and its
        // code.
        val chooser = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("「林家」，邀请码：${g.inviteCode}"))
        detail.findViewById<View>(R.id.btn_invite_revoke).performClick()
        // Revoking waits for a confirmation dialog; after that the server holds no code.
        confirm()
        toastSays(detail.getString(R.string.group_invite_revoke_success))
        assertNull(g.inviteCode)

        // Remove 小王; the screen then offers to revoke the code, which is declined.
        row(detail.findViewById(R.id.recycler_members), "小王").findViewById<View>(R.id.btn_remove_member).performClick()
        confirm()
        toastSays(detail.getString(R.string.group_remove_success))
        assertFalse(wang.id in g.members)
        // After a removal a second dialog offers to revoke the code, and its negative button
        // declines.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        host.runUntil(what = "小王 gone from the members") { "小王" !in host.texts(detail) }

        detail.findViewById<View>(R.id.btn_group_locations).performClick()
        val locations = host.follow(LocationManageActivity::class.java)
        host.runUntil(what = "the group's tree") { host.texts(locations.get()).containsAll(listOf(locations.get().getString(R.string.location_manage_title_group), "客厅", "电视柜")) }
        // The locations screen is torn down by hand so that the detail screen is on top again for
        // the delete.
        locations.pause().stop().destroy()

        detail.findViewById<View>(R.id.btn_delete).performClick()
        confirm()
        returnTo(list, controller)
        assertTrue(store.groups.isEmpty())
        host.runUntil(what = "the list without 林家") { host.texts(list).any { it.startsWith(list.getString(R.string.group_list_empty)) } }
    }

    @Test
    fun memberSeesLeaveOnlyAndLeaves() {
        val g = wangGroup()
        val lin = host.signIn()
        // Role 3 is added straight into the store, so the signed-in user joins as a plain member
        // without an invite.
        g.members[lin.id] = Member(lin.id, 3)

        val list = openGroupList("1 个")
        row(list.findViewById(R.id.recycler_groups), "王家").performClick()
        val controller = host.follow(GroupDetailActivity::class.java)
        val detail = controller.get()
        host.runUntil(what = "the members and my role") {
            host.texts(detail).containsAll(listOf("小林", "小王", "相机")) && roleShown(detail) == detail.getString(R.string.group_role_member)
        }
        assertEquals(View.GONE, detail.findViewById<View>(R.id.invite_card).visibility)
        assertEquals(View.GONE, detail.findViewById<View>(R.id.btn_delete).visibility)
        val owner = row(detail.findViewById(R.id.recycler_members), "小王")
        // A member sees no remove button, not even on the owner's row.
        assertEquals(View.GONE, owner.findViewById<View>(R.id.btn_remove_member).visibility)

        detail.findViewById<View>(R.id.btn_leave).performClick()
        confirm()
        returnTo(list, controller)
        // Leaving takes the user out of the server's member map and sends RESULT_CHANGED back to
        // the list.
        assertFalse(lin.id in g.members)
        host.runUntil(what = "the list without 王家") { host.texts(list).any { it.startsWith(list.getString(R.string.group_list_empty)) } }
    }
}
