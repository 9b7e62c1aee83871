/*
 * The personal location tree from the item list's manage button: browse and see the
 * items under a place; add a child (refused at depth 8), rename, move and merge through the
 * picker sheet, delete; then tidy it with the stand-in server's suggestions, applied one by one.
 */
package com.example.itemfinder

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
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
import org.robolectric.shadows.ShadowToast
import stubs.server.Item
import stubs.server.LOC
import stubs.server.Node

/**
 * Drives the location-management screen end to end against the in-process server that AppHost
 * holds. Each test seeds location nodes and items into host.server.store and reaches the screen
 * through the home and item-list buttons. It then acts through row long-presses, text dialogs and
 * the picker sheet, and checks both toasts and the store. The helpers share one rule: dialog() is
 * always the most recent dialog ShadowDialog saw, so each step must open its dialog before answer
 * or act reads it. Steps in the first test depend on the tree the previous step left, so their
 * order matters.
 */
@RunWith(RobolectricTestRunner::class)
class LocationManageTest {
    @get:Rule val host = AppHost()

    /**
     * A getter rather than a stored value, so host.server is read only when a test runs, not when
     * the class is constructed before the rule applies.
     */
    private val store get() = host.server.store

    /** Home → item list → its manage-locations button. */
    private fun openManage(): LocationManageActivity {
        val main = host.launch(MainActivity::class.java).get()
        main.findViewById<View>(R.id.btn_item_list).performClick()
        // Each host.follow comes right after the click that starts the screen it expects;
        // reordering the clicks would hand back the wrong activity.
        host.follow(ItemListActivity::class.java).get().findViewById<View>(R.id.btn_manage_locations).performClick()
        return host.follow(LocationManageActivity::class.java).get()
    }

    /**
     * Matches only nodes of kind LOC by display name and returns null once the node is gone, which
     * the merge and delete checks rely on. With duplicate names the first in map order wins, so
     * the tests keep names unique.
     */
    private fun node(name: String): Node? = store.nodes.values.firstOrNull { it.kind == LOC && it.name == name }

    /**
     * The cast fails the test if the latest dialog is not an AlertDialog, for example a picker
     * sheet.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun answer(text: String) {
        // Depth-first search through nested ViewGroups that returns the first EditText found, or
        // null when the dialog has none.
        fun field(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }
        // The `!!` fails the test if the latest dialog carries no text field; the positive button
        // then submits the typed text.
        field(dialog().window!!.decorView)!!.setText(text)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** The row of [list] that shows [text], scrolling the list to it. */
    private fun row(list: RecyclerView, text: String): View {
        // Each pass checks only the attached children. If the text is missing, it scrolls half a
        // list height down, or jumps back to the top once the bottom is reached, so a row above
        // the current position is found on a later pass. The waiting loop lets layout run between
        // scrolls.
        host.runUntil(what = "a row 「$text」") {
            (0 until list.childCount).any { text in host.texts(list.getChildAt(it)) }.also { found ->
                if (!found) if (list.canScrollVertically(1)) list.scrollBy(0, list.height / 2) else list.scrollToPosition(0)
            }
        }
        // Children are read again after the wait because scrolling may have rebound the attached
        // views; first throws if the row vanished in between.
        return (0 until list.childCount).map { list.getChildAt(it) }.first { text in host.texts(it) }
    }

    /**
     * Passes only when the latest toast equals the text exactly, so an earlier toast with other
     * words keeps it waiting.
     */
    private fun toastSays(text: String) = host.runUntil(what = "toast 「$text」") { ShadowToast.getTextOfLatestToast() == text }

    /** Long-presses [name]'s row and picks [action] from its menu. */
    private fun act(screen: Activity, name: String, action: String) {
        // The long-press opens the row's action menu as an AlertDialog list, which dialog() then
        // picks up.
        row(screen.findViewById(R.id.recycler_locations), name).performLongClick()
        val menu = dialog()
        // Finds the position whose adapter item equals the action label; first throws if the menu
        // lacks that action.
        val which = (0 until menu.listView.adapter.count).first { menu.listView.adapter.getItem(it) == action }
        // No item view is passed, only the position, with the same value as its id.
        menu.listView.performItemClick(null, which, which.toLong())
    }

    /** Picks [name] in the open location picker sheet. */
    private fun pick(screen: LocationManageActivity, name: String) {
        var sheet: DialogFragment? = null
        // The sheet is found by its fragment tag and may attach only after a pending transaction
        // runs, hence the wait; also stores it in sheet from inside the lambda.
        host.runUntil(what = "the picker") { (screen.supportFragmentManager.findFragmentByTag("LocationPicker") as? DialogFragment)?.also { sheet = it } != null }
        // Rows are looked up in the sheet's own tree list, not the screen's, so the same row
        // helper scrolls within the sheet.
        row(sheet!!.requireView().findViewById(R.id.picker_tree), name).performClick()
    }

    @Test
    fun browseAddRenameMoveMergeDelete() {
        val uid = host.signIn().id
        // The path creates both levels and returns the leaf, so wardrobe is 衣柜 and 卧室 becomes its
        // parent.
        val wardrobe = store.locationFor("卧室/衣柜", null, uid)!!
        store.items["i1"] = Item("i1", uid, name = "护照", location = "卧室/衣柜", locationId = wardrobe.id)
        store.locationFor("书房", null, uid)
        // 储藏室 plus 一 to 七 makes eight levels, so 七 sits at depth 8 and adding a child under it is
        // refused below.
        store.locationFor("储藏室/一/二/三/四/五/六/七", null, uid)
        val manage = openManage()

        row(manage.findViewById(R.id.recycler_locations), "卧室").performClick()
        host.runUntil(what = "the items under 卧室") { dialog().isShowing }
        // The passport lies in 衣柜 under 卧室, so its line joins the item name and the sub-location
        // with a full-width separator; compare the plain 护照 once it sits in 卧室 itself.
        assertEquals("护照　·　衣柜", dialog().listView.adapter.getItem(0))
        dialog().dismiss()

        act(manage, "七", "在此下新建…")
        toastSays("位置最多 8 层")

        act(manage, "衣柜", "在此下新建…")
        answer("抽屉")
        toastSays("已新建「抽屉」")
        // The new node must hang directly under 衣柜, not under its parent 卧室.
        assertEquals(wardrobe.id, node("抽屉")!!.parentId)

        act(manage, "抽屉", "改名")
        answer("小抽屉")
        toastSays("已改名为「小抽屉」")

        act(manage, "小抽屉", "移动到…")
        pick(manage, "书房")
        toastSays("已把「小抽屉」移到「书房」")
        // Moving keeps the node's new name and only changes its parent.
        assertEquals(node("书房")!!.id, node("小抽屉")!!.parentId)

        act(manage, "书房", "合并到…")
        pick(manage, "卧室")
        // Merging asks for confirmation after the target is picked; without this click nothing is
        // sent.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toastSays("已把「书房」合并到「卧室」")
        assertEquals(null, node("书房"))
        // Merging removes 书房 and reparents its child 小抽屉 to the merge target 卧室.
        assertEquals(node("卧室")!!.id, node("小抽屉")!!.parentId)

        // Deleting 衣柜 moves 护照 up to 卧室 on the server; the screen's items follow.
        act(manage, "衣柜", "删除")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        toastSays("已删除「衣柜」")
        // The item's location path is rewritten to the surviving parent, not only its id.
        assertEquals("卧室", store.items.getValue("i1").location)
        host.runUntil(what = "衣柜 gone") { "衣柜" !in host.texts(manage) }
        row(manage.findViewById(R.id.recycler_locations), "卧室").performClick()
        // The item now sits directly in 卧室, so its line has no separator or sub-location part.
        host.runUntil(what = "护照 under 卧室 itself") { dialog().isShowing && dialog().listView.adapter.getItem(0) == "护照" }
    }

    @Test
    fun suggestionsApplyOneByOne() {
        val uid = host.signIn().id
        val bedroom = store.locationFor("卧室", null, uid)!!
        store.items["i1"] = Item("i1", uid, name = "护照", location = "卧室", locationId = bedroom.id)
        // A top-level node whose name starts with another location's name; the expected suggestion
        // moves it under 卧室.
        store.locationFor("卧室衣柜", null, uid)
        // The trailing full stop is what the expected rename suggestion strips.
        store.locationFor("书房。", null, uid)
        val manage = openManage()
        // Waits for the tree to load before opening suggestions, so the screen holds the seeded
        // nodes.
        row(manage.findViewById(R.id.recycler_locations), "书房。")

        manage.findViewById<View>(R.id.btn_suggest).performClick()
        // The controller is kept because its intent is replayed as the request when the result is
        // handed back at the end.
        val controller = host.follow(LocationSuggestActivity::class.java)
        val suggest = controller.get()
        val list = suggest.findViewById<RecyclerView>(R.id.recycler_suggestions)
        row(list, "把「书房。」改名为「书房」").performClick()
        // A short run between taps lets each selection register before the next row is looked up.
        host.run(100)
        row(list, "把「卧室衣柜」移到「卧室」下").performClick()
        host.run(100)
        // Two suggestions are selected, so the apply button shows the format string filled with 2.
        assertEquals(suggest.getString(R.string.location_suggest_apply, 2), suggest.findViewById<android.widget.TextView>(R.id.btn_apply).text)
        suggest.findViewById<View>(R.id.btn_apply).performClick()

        // While the changes run, back stays on the screen.
        suggest.onBackPressedDispatcher.onBackPressed()
        assertEquals(suggest.getString(R.string.location_suggest_applying), ShadowToast.getTextOfLatestToast())
        // Back only shows the applying toast while the changes run, so the activity is not
        // finishing yet.
        assertFalse(suggest.isFinishing)

        host.runUntil(what = "the suggestions applied") { suggest.isFinishing }
        val result = shadowOf(suggest)
        // The screen finishes with RESULT_OK once every selected suggestion has been applied on
        // the server.
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(bedroom.id, node("卧室衣柜")!!.parentId)
        assertTrue(node("书房") != null)
        // The result is delivered to the manage screen by hand through its shadow, which then
        // reloads the tree.
        shadowOf(manage).receiveResult(controller.intent, result.resultCode, result.resultIntent)
        host.runUntil(what = "the refreshed tree") { host.texts(manage).contains("书房") && "书房。" !in host.texts(manage) }
    }
}
