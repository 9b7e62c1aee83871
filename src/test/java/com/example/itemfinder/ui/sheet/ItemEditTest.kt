/*
 * From the home screen's query card ("护照在哪"): the edit sheet with its location and
 * category pickers, the photo shown through Coil and the location history, a new photo uploaded, a failed save rolled
 * back; the quick location change with undo and
 * "filled"; category management in the picker; each checked on the card and the stand-in server.
 */
package com.example.itemfinder.ui.sheet

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.example.itemfinder.MainActivity
import com.example.itemfinder.R
import com.example.itemfinder.testing.AppHost
import com.example.itemfinder.ui.viewmodel.MainViewModel
import com.google.android.material.snackbar.Snackbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.Group
import stubs.server.History
import stubs.server.Item
import stubs.server.LOC
import stubs.server.Member
import stubs.server.ROLE_OWNER
import stubs.server.StoredFile
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ItemEditTest {
    /**
     * The default AppHost starts the server with version 1.1.2.
     */
    @get:Rule val host = AppHost()

    /**
     * Set by queryCard. Tests must call it before they touch main or uid.
     */
    private lateinit var main: MainActivity
    private lateinit var uid: String
    /**
     * This is a getter, so each read returns the store of the server the current test's host
     * started.
     */
    private val store get() = host.server.store

    /** Signs in with 护照 at 卧室/抽屉 (and [more] items) on the server and asks where it is. */
    private fun queryCard(vararg more: Item, imageUrl: String? = null, setup: () -> Unit = {}) {
        // uid is assigned before setup() runs, because setup lambdas such as the group owner in
        // the first test read it.
        uid = host.signIn().id
        setup()
        // Builds the location tree 卧室 > 抽屉 plus a second root, 书房. The quick-change test moves the
        // item to 书房 and back.
        val bedroom = store.addNode(LOC, "卧室", null, null, uid)
        val drawer = store.addNode(LOC, "抽屉", bedroom.id, null, uid)
        store.addNode(LOC, "书房", null, null, uid)
        // 护照's location string is the full path of its node, 卧室/抽屉.
        store.items["i1"] = Item("i1", uid, name = "护照", location = "卧室/抽屉", locationId = drawer.id, imageUrl = imageUrl)
        more.forEach { store.items[it.id] = it.apply { userId = uid } }
        // One history entry at 抽屉. The edit sheet lists it in its location history section.
        store.history += History("h1", "i1", uid, null, null, drawer.id, "卧室/抽屉")
        main = host.launch(MainActivity::class.java).get()
        ask("护照在哪", "护照")
    }

    private fun ask(sentence: String, name: String) {
        // ViewModelProvider on the activity returns the same MainViewModel instance the activity
        // uses.
        val vm = ViewModelProvider(main)[MainViewModel::class.java]
        // The query is only sent once the view model holds as many items as the server has, so it
        // runs against the loaded list.
        host.runUntil(what = "the items") { vm.allItems.value.orEmpty().size == store.items.size }
        // The sentence goes to the view model directly, bypassing the microphone and speech stub.
        vm.processVoiceInput(sentence)
        host.runUntil(what = "the query card of $name") {
            // The query card is ready when its edit button is shown and its item text equals the
            // name that was asked for.
            main.findViewById<View>(R.id.record_card_edit).isShown && text(R.id.record_card_item) == name
        }
    }

    /**
     * root defaults to the activity's window. Passing a sheet's view reads the field inside that
     * sheet instead.
     */
    private fun text(id: Int, root: View = main.window.decorView) = root.findViewById<TextView>(id).text.toString()

    private fun <T : DialogFragment> sheet(fm: FragmentManager, tag: String): T {
        // The wait ends only when the tag names a DialogFragment whose view is shown.
        host.runUntil(what = tag) { (fm.findFragmentByTag(tag) as? DialogFragment)?.view?.isShown == true }
        // The cast is unchecked. A tag that belongs to another fragment type fails where the
        // result is used.
        @Suppress("UNCHECKED_CAST") return fm.findFragmentByTag(tag) as T
    }

    /** The shown view whose text is [text] (or ends with it, after a category's emoji). */
    private fun find(root: View, text: String): View? = when {
        // Hidden views and their whole subtrees are skipped.
        !root.isShown -> null
        // Besides an exact match, it accepts text ending in a space and then the name. For
        // example, a category shown as an emoji, a space and 书籍 matches "书籍".
        root is TextView && (root.text.toString() == text || root.text.endsWith(" $text")) -> root
        // Returns the first match found in depth-first order.
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    private fun tap(root: View, text: String) {
        var v: View? = null
        // Keeps the match found while waiting, so it is not searched for again.
        host.runUntil(what = "「$text」") { find(root, text).also { v = it } != null }
        // Climbs from the matched text to its nearest clickable ancestor, so the click reaches the
        // row that handles it.
        while (!v!!.isClickable) v = v!!.parent as View
        v!!.performClick()
        // Gives the app 100 ms to react to the click.
        host.run(100)
    }

    /** Types [name] into the latest name prompt and saves it. */
    private fun answerPrompt(name: String) {
        // Assumes that the most recent dialog is the name prompt the last click opened.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The first EditText found depth-first in the dialog is taken as the name field.
        val input = dialog.window!!.decorView.let { d -> (d as ViewGroup).allViews().filterIsInstance<EditText>().first() }
        input.setText(name)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.run(100)
    }

    /**
     * Lists every descendant in pre-order, with each group placed before its children.
     */
    private fun ViewGroup.allViews(): List<View> =
        (0 until childCount).map { getChildAt(it) }.flatMap { if (it is ViewGroup) listOf(it) + it.allViews() else listOf(it) }

    /** Snackbars as the app adds them (their whole show can pass within one step of the clock). */
    private val bars = ArrayList<View>()

    /**
     * Records every SnackbarLayout that is added to the content view. This replaces any hierarchy
     * listener already set there. Call it before the action that shows the snackbar.
     */
    private fun watchSnackbars() = main.findViewById<ViewGroup>(android.R.id.content)
        .setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View) { if (child is Snackbar.SnackbarLayout) bars += child }
            override fun onChildViewRemoved(parent: View?, child: View?) {}
        })

    /** The next snackbar's text and its action button. */
    private fun snackbar(): Pair<String, TextView> {
        // Bars are taken in the order they were added. Each one is removed from the list as it is
        // read.
        host.runUntil(what = "a snackbar") { bars.isNotEmpty() }
        val bar = bars.removeAt(0)
        return bar.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString() to
            bar.findViewById(com.google.android.material.R.id.snackbar_action)
    }

    /** The app's writes share one lock across tests in this JVM: lets the last one finish. */
    private fun settle() = host.runUntil(what = "the writes to settle") {
        // The last write has finished once queryCardWriting reads false.
        ViewModelProvider(main)[MainViewModel::class.java].queryCardWriting.value == false
    }

    /**
     * Writes a 40×30 RGB PNG to the same cache file on every call, replacing the previous one.
     */
    private fun png(): File = File(host.app.cacheDir, "picked.png").apply {
        val img = java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB)
        javax.imageio.ImageIO.write(img, "png", this)
    }

    @Test
    fun editSheetSavesEveryFieldToTheCardAndTheServer() {
        // The bytes are read before being stored, so the server serves exactly this PNG for
        // p1.png.
        val photo = png().readBytes()
        store.files["p1.png"] = StoredFile("image/png", photo)
        // The setup lambda adds group g1, with this user as owner, before the locations and items
        // are created.
        queryCard(imageUrl = "/api/files/p1.png") {
            store.groups["g1"] = Group("g1", "家里", null, uid).apply { members[uid] = Member(uid, ROLE_OWNER) }
        }

        main.findViewById<View>(R.id.record_card_edit).performClick()
        val edit = sheet<ItemEditSheetFragment>(main.supportFragmentManager, "ItemEditSheet")
        val v = edit.requireView()
        // The location history loads on its own, so the test waits until its section is shown.
        host.runUntil(what = "the location history") { v.findViewById<View>(R.id.location_history_section).isShown }
        assertTrue(text(R.id.location_history_lines, v).contains("卧室/抽屉"))
        val preview = v.findViewById<ImageView>(R.id.edit_preview)
        // Either drawable type counts as the photo having been loaded through Coil.
        host.runUntil(what = "the photo through Coil") {
            preview.drawable is coil.drawable.CrossfadeDrawable || preview.drawable is android.graphics.drawable.BitmapDrawable
        }

        // An empty name is refused and the sheet stays.
        v.findViewById<EditText>(R.id.input_name).setText(" ")
        // Saving with a blank name must leave the sheet added.
        v.findViewById<View>(R.id.btn_save).performClick()
        assertTrue(edit.isAdded)
        v.findViewById<EditText>(R.id.input_name).setText("护照本")
        v.findViewById<EditText>(R.id.input_remark).setText("在蓝色文件袋里")
        // Status index 1 shows the borrow section. It is saved as status 2.
        v.findViewById<Spinner>(R.id.spinner_status).setSelection(1)
        host.run(100)
        assertTrue(v.findViewById<View>(R.id.borrow_section).isShown)
        v.findViewById<EditText>(R.id.input_borrowed_to).setText("小王")
        // One press of plus. The saved quantity is 2.
        v.findViewById<View>(R.id.btn_qty_plus).performClick()
        v.findViewById<View>(R.id.field_expiry).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // The month is 0-based, so (2027, 0, 31) is saved as 2027-01-31.
            updateDate(2027, 0, 31)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The group spinner fills in asynchronously. Once it shows 2 entries, index 1 is the group
        // g1 that the save carries.
        host.runUntil(what = "the group options") { v.findViewById<Spinner>(R.id.spinner_group).count == 2 }
        v.findViewById<Spinner>(R.id.spinner_group).setSelection(1)

        // The location picker creates 阳台 in the group inline; the category picker gives 书籍.
        v.findViewById<View>(R.id.field_location).performClick()
        // The location picker lives in the edit sheet's child fragment manager, not the
        // activity's.
        val picker = sheet<LocationPickerSheetFragment>(edit.childFragmentManager, LocationPickerSheetFragment.TAG)
        // The new-root button opens a name prompt. Its answer becomes the picked location.
        picker.requireView().findViewById<View>(R.id.picker_btn_new_root).performClick()
        answerPrompt("阳台")
        // The field shows the new root's name, 阳台, with no parent path.
        host.runUntil(what = "the new location") { text(R.id.field_location, v) == "阳台" }
        v.findViewById<View>(R.id.field_category).performClick()
        // find accepts the emoji prefix, so the category can be tapped by its bare name.
        tap(sheet<CategoryPickerSheetFragment>(edit.childFragmentManager, CategoryPickerSheetFragment.TAG).requireView(), "书籍")
        assertEquals("书籍", text(R.id.field_category, v))

        v.findViewById<View>(R.id.btn_save).performClick()

        // The save is asynchronous. The test waits until the server holds the new name before
        // checking every field.
        host.runUntil(what = "the saved item") { store.items["i1"]!!.name == "护照本" }
        val saved = store.items["i1"]!!
        assertEquals("护照本", saved.name)
        assertEquals("g1", saved.groupId)
        assertEquals("阳台", saved.location)
        // The location created inline belongs to the group g1 chosen in the sheet.
        assertEquals("g1", store.nodes[saved.locationId]!!.groupId)
        assertEquals("书籍", saved.category)
        assertEquals("在蓝色文件袋里", saved.remark)
        assertEquals(2, saved.status)
        assertEquals("小王", saved.borrowedTo)
        assertEquals(2, saved.quantity)
        assertEquals("2027-01-31", saved.expiryDate)
        assertEquals("护照本", text(R.id.record_card_item))
        assertEquals("阳台", text(R.id.record_card_location))
        // Lets the last write finish, so the writes of the next test are not held up.
        settle()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picked photo is decoded for its preview
    fun aNewPhotoIsUploadedAndKeptOnTheItem() {
        queryCard()
        main.findViewById<View>(R.id.record_card_edit).performClick()
        val v = sheet<ItemEditSheetFragment>(main.supportFragmentManager, "ItemEditSheet").requireView()
        v.findViewById<View>(R.id.btn_pick_image).performClick()
        // The image button starts an ACTION_GET_CONTENT request for a result. peek leaves that
        // request in the shadow's queue.
        val picker = shadowOf(main).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val picked = png()
        // The picked file's URI is delivered as the chooser's OK result.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        host.run(100)
        v.findViewById<View>(R.id.btn_save).performClick()
        // The uploading toast appears at the moment of the click, before the upload completes.
        assertEquals(main.getString(R.string.query_card_edit_uploading), ShadowToast.getTextOfLatestToast())

        host.runUntil(what = "the uploaded photo") { store.items["i1"]!!.imageUrl != null }
        // The stored file's name is the last path segment of the item's new imageUrl.
        val name = store.items["i1"]!!.imageUrl!!.substringAfterLast("/")
        // The server keeps the exact bytes of the picked file.
        assertTrue(store.files[name]!!.bytes.contentEquals(picked.readBytes()))
        settle()
    }

    @Test
    fun aFailedSaveRollsTheCardBackWithItsMessage() {
        queryCard()
        main.findViewById<View>(R.id.record_card_edit).performClick()
        val v = sheet<ItemEditSheetFragment>(main.supportFragmentManager, "ItemEditSheet").requireView()
        // With the item gone from the store, the server refuses the update.
        store.items.remove("i1") // removed elsewhere meanwhile: the server refuses the update
        v.findViewById<EditText>(R.id.input_name).setText("护照本")
        v.findViewById<View>(R.id.btn_save).performClick()
        // The card shows the new name immediately, before the server answers.
        assertEquals("护照本", text(R.id.record_card_item))

        // After the refusal, the card returns to the old name and the save-failed toast is shown.
        host.runUntil(what = "the rollback") { text(R.id.record_card_item) == "护照" }
        assertEquals(main.getString(R.string.query_card_edit_save_failed), ShadowToast.getTextOfLatestToast())

        // With the server out of reach the update throws: the card rolls back the same way.
        main.findViewById<View>(R.id.record_card_edit).performClick()
        val again = sheet<ItemEditSheetFragment>(main.supportFragmentManager, "ItemEditSheet").requireView()
        // The server is stopped while the second sheet is open, so this save fails without any
        // reply.
        host.server.stop()
        again.findViewById<EditText>(R.id.input_name).setText("护照本")
        again.findViewById<View>(R.id.btn_save).performClick()
        assertEquals("护照本", text(R.id.record_card_item))
        host.runUntil(what = "the rollback without a server") { text(R.id.record_card_item) == "护照" }
    }

    @Test
    fun quickLocationChangeWithUndoAndFill() {
        // 钥匙 has an empty location. Picking a place for it is a fill, not a move.
        queryCard(Item("i2", null, name = "钥匙", location = ""))
        // Must run before the picker opens, so the snackbar from the change is recorded.
        watchSnackbars()
        // The location row opens the picker in the activity's own fragment manager.
        main.findViewById<View>(R.id.record_card_location_row).performClick()
        tap(sheet<LocationPickerSheetFragment>(main.supportFragmentManager, LocationPickerSheetFragment.TAG).requireView(), "书房")
        // The snackbar names the new place and carries an undo action.
        val (changed, undo) = snackbar()
        assertEquals(main.getString(R.string.query_card_location_changed, "书房"), changed)
        host.runUntil(what = "the move") { store.items["i1"]!!.location == "书房" }
        assertEquals("书房", text(R.id.record_card_location))
        // Undo puts the item back at 卧室/抽屉 on the server and on the card.
        undo.performClick()
        host.runUntil(what = "the undo") { store.items["i1"]!!.location == "卧室/抽屉" }
        assertEquals("卧室/抽屉", text(R.id.record_card_location))

        ask("钥匙在哪", "钥匙")
        main.findViewById<View>(R.id.record_card_location_row).performClick()
        tap(sheet<LocationPickerSheetFragment>(main.supportFragmentManager, LocationPickerSheetFragment.TAG).requireView(), "书房")
        // For an item with no location, the snackbar says "filled" and hides its action, so no
        // undo is offered.
        val (filled, action) = snackbar()
        assertEquals(main.getString(R.string.query_card_location_filled, "书房"), filled)
        assertEquals(View.GONE, action.visibility)
        host.runUntil(what = "the fill") { store.items["i2"]!!.location == "书房" }
        settle()
    }

    @Test
    fun categoriesAreCreatedRenamedMergedAndDeletedInThePicker() {
        queryCard()
        main.findViewById<View>(R.id.record_card_edit).performClick()
        val edit = sheet<ItemEditSheetFragment>(main.supportFragmentManager, "ItemEditSheet")
        // Opens the category picker again on each call and returns its view.
        fun picker(): View {
            edit.requireView().findViewById<View>(R.id.field_category).performClick()
            return sheet<CategoryPickerSheetFragment>(edit.childFragmentManager, CategoryPickerSheetFragment.TAG).requireView()
        }
        // The new button asks for a name. The field then shows that name once the category exists.
        fun create(name: String) {
            picker().findViewById<View>(R.id.category_btn_new).performClick()
            answerPrompt(name)
            host.runUntil(what = "category $name") { text(R.id.field_category, edit.requireView()) == name }
        }
        // Long-clicks the named entry and picks an item from the menu. Here 0 renames, 1 merges
        // and 2 deletes. Returns the picker that is current afterwards.
        fun manage(name: String, action: Int): CategoryPickerSheetFragment {
            val p = picker()
            var v: View? = null
            host.runUntil(what = name) { find(p, name).also { v = it } != null }
            // performLongClick returns true only if a long-click handler took the press.
            assertTrue(v!!.performLongClick())
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.let { it.performItemClick(it, action, action.toLong()) }
            host.run(100)
            return edit.childFragmentManager.findFragmentByTag(CategoryPickerSheetFragment.TAG) as CategoryPickerSheetFragment
        }
        // Categories are stored as server nodes. Only nodes owned by this user are counted.
        fun node(name: String) = store.nodes.values.firstOrNull { it.name == name && it.ownerId == uid }

        create("证件")
        create("卡片")
        assertNotNull(node("卡片"))
        // Renames 证件 to the name given at the prompt, 证照.
        manage("证件", 0)
        answerPrompt("证照")
        host.runUntil(what = "the rename") { node("证照") != null }
        // The merge opens a second picker inside the first one's child fragment manager. Tapping
        // 证照 there makes it the target, and the confirm dialog follows.
        val p = manage("卡片", 1)
        tap(sheet<CategoryPickerSheetFragment>(p.childFragmentManager, CategoryPickerSheetFragment.TAG).requireView(), "证照")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // After the merge, 卡片 no longer exists as a node.
        host.runUntil(what = "the merge") { node("卡片") == null }
        // The delete asks for confirmation before 证照 is removed.
        manage("证照", 2)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.runUntil(what = "the delete") { node("证照") == null }
        // System categories offer no management.
        assertFalse(find(p.requireView(), "书籍")!!.performLongClick())
    }
}
