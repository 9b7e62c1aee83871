/*
 * Record items from a photo: btn_vision → camera permission → the camera writes its picture
 * into the app's FileProvider file → recognition on the stand-in server → the vision sheet (empty
 * hint, retake, location picker) → confirm records the items with the uploaded photo.
 */
package com.example.itemfinder.ui.sheet

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.itemfinder.MainActivity
import com.example.itemfinder.R
import com.example.itemfinder.testing.AppHost
import com.google.android.material.snackbar.Snackbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.Item
import stubs.server.LOC
import java.awt.Color
import java.awt.image.BufferedImage
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PhotoRecordTest {
    @get:Rule val host = AppHost()

    /** Answers the camera request as a camera app would: the picture goes into EXTRA_OUTPUT. */
    private fun takePicture(main: MainActivity, vararg stripes: Color) {
        // Takes the pending camera request, checks it is an image capture, and writes a 160×120
        // JPEG into the Uri that the app passed as EXTRA_OUTPUT, where the app will look for it.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        @Suppress("DEPRECATION") val out = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val img = BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB)
        // Each column gets one of the given colours in equal vertical bands: the index is x *
        // count / 160, so with two colours x 0..79 is the first and x 80..159 the second.
        for (x in 0 until 160) for (y in 0 until 120) img.setRGB(x, y, stripes[x * stripes.size / 160].rgb)
        main.contentResolver.openOutputStream(out)!!.use { ImageIO.write(img, "jpg", it) }
        // The result carries no data intent, so the app can only find the picture in the file it
        // handed to the camera.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
    }

    /**
     * Waits until the fragment tagged "vision_recognize_sheet" is shown, then returns its view; a
     * missing fragment fails the test at the non-null assertion.
     */
    private fun visionSheet(main: MainActivity): View {
        host.runUntil(what = "the vision sheet") {
            (main.supportFragmentManager.findFragmentByTag("vision_recognize_sheet") as? VisionRecognizeSheetFragment)?.view?.isShown == true
        }
        return main.supportFragmentManager.findFragmentByTag("vision_recognize_sheet")!!.requireView()
    }

    /**
     * Searches depth-first for a shown TextView whose text matches exactly; a hidden view hides
     * its whole subtree, so text under it is never matched.
     */
    private fun find(root: View, text: String): View? = when {
        !root.isShown -> null
        root is TextView && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun photoToRecognisedItemsOnTheServer() {
        // Seeds one location and one item for the signed-in user, so the store already holds one
        // item before the photo is recorded.
        val uid = host.signIn().id
        val hall = host.server.store.addNode(LOC, "玄关", null, null, uid)
        host.server.store.items["i1"] = Item("i1", uid, name = "钥匙", location = "玄关", locationId = hall.id)
        val main = host.launch(MainActivity::class.java).get()
        // Snackbars as the app adds them (their whole show can pass within one step of the clock).
        val bars = ArrayList<View>()
        main.findViewById<ViewGroup>(android.R.id.content).setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View) { if (child is Snackbar.SnackbarLayout) bars += child }
            override fun onChildViewRemoved(parent: View?, child: View?) {}
        })

        main.findViewById<View>(R.id.btn_vision).performClick()
        // The test grants the permission itself and calls onRequestPermissionsResult by hand,
        // playing the part of the system's permission dialog.
        val ask = shadowOf(main).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions.single())
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA)
        main.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        // A picture of many colours shows nothing in particular: the sheet says so; retake.
        takePicture(main, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color(150, 0, 255), Color.BLACK, Color.WHITE)
        var sheet = visionSheet(main)
        assertEquals("画面里没有看出明显的物品", sheet.findViewById<TextView>(R.id.vision_empty_hint).text.toString())
        sheet.findViewById<View>(R.id.vision_btn_retake).performClick()

        takePicture(main, Color.RED, Color.BLUE)
        // The sheet is compared by identity, because the first sheet's view would otherwise
        // satisfy visionSheet straight away.
        host.runUntil(what = "the second sheet") { visionSheet(main) !== sheet }
        sheet = visionSheet(main)
        assertTrue(find(sheet, "红色物品") != null && find(sheet, "蓝色物品") != null)
        sheet.findViewById<View>(R.id.vision_location_pick).performClick()
        // The location picker is a child fragment of the vision sheet, so it is looked up in that
        // sheet's child fragment manager.
        val pickerFm = main.supportFragmentManager.findFragmentByTag("vision_recognize_sheet")!!.childFragmentManager
        host.runUntil(what = "the location picker") { pickerFm.findFragmentByTag(LocationPickerSheetFragment.TAG)?.view?.let { find(it, "玄关") } != null }
        var row = find(pickerFm.findFragmentByTag(LocationPickerSheetFragment.TAG)!!.requireView(), "玄关")!!
        // The matching label may not take clicks itself, so the loop climbs to the nearest
        // clickable ancestor, the row that handles the pick.
        while (!row.isClickable) row = row.parent as View
        row.performClick()
        host.runUntil(what = "the picked location") { sheet.findViewById<TextView>(R.id.vision_location_value).text == "玄关" }
        sheet.findViewById<View>(R.id.vision_btn_confirm).performClick()

        // Confirming shows a snackbar whose action is undo; it is read from the list the listener
        // filled.
        host.runUntil(what = "the undo snackbar") { bars.isNotEmpty() }
        assertEquals(main.getString(R.string.record_undo_action),
            bars[0].findViewById<TextView>(com.google.android.material.R.id.snackbar_action).text.toString())
        val store = host.server.store
        // Three items: the seeded one plus the two recognised from the red and blue picture.
        assertEquals(3, store.items.size)
        // Only the recognised items end with this suffix, so the seeded item is left out; each one
        // must carry the picked location and an image whose last path segment names a file the
        // server stored.
        store.items.values.filter { it.name.endsWith("色物品") }.forEach {
            assertEquals("玄关", it.location)
            assertEquals(hall.id, it.locationId)
            assertTrue(store.files.containsKey(it.imageUrl!!.substringAfterLast("/")))
        }
    }
}
