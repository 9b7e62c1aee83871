/*
 * Holds process-wide state shared by the item save paths: a supervisor scope, two mutexes, and
 * maps keyed by item id for list-page writes in flight, writes that have landed, and image URL
 * swaps. mergeUnchanged does a three-way merge of a user's edit over a newer base item. ListWrite
 * reads and updates listPageLanded through that merge. The session helpers delegate to
 * AuthStateManager.
 */
package com.example.itemfinder.ui.viewmodel

import android.content.Context
import android.widget.Toast
import com.example.itemfinder.R
import com.example.itemfinder.auth.AuthStateManager
import com.example.itemfinder.auth.RequestSession
import com.example.itemfinder.data.entity.Item
import com.example.itemfinder.service.CategoryTree
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex

object ItemWrites {
    /**
     * Runs on Main.immediate under a SupervisorJob, so one failing write launched here does not
     * cancel the others.
     */
    val scope: CoroutineScope = newScope(Dispatchers.Main.immediate)

    val listPageMutex: Mutex = Mutex()

    val mainPageMutex: Mutex = Mutex()

    val listPageInFlight = mutableMapOf<String, Item>()

    /**
     * Maps item id to the pair (item that was sent, value later edits should rebase onto).
     */
    val listPageLanded = mutableMapOf<String, Pair<Item, Item?>>()

    /**
     * Maps item id to the pair (old image URL, replacement URL).
     */
    val savedImages = mutableMapOf<String, Pair<String?, String?>>()

    fun withSavedImage(item: Item): Item {
        val saved = savedImages[item.id]

        // The swap applies only while the item still carries the old URL: with ("a", "b") stored,
        // imageUrl "a" becomes "b", while "c" is left as it is.
        return if (saved != null && saved.first == item.imageUrl)
            item.copy(imageUrl = saved.second)
        else
            item
    }

    /**
     * Trims and maps null to empty, so null and blank text count as equal, as do values that
     * differ only in surrounding spaces.
     */
    private fun text(value: String?): String = value?.trim().orEmpty()
    private fun same(a: String?, b: String?): Boolean = text(a) == text(b)

    // Fields the user left as they were in snapshot take base's value; changed ones keep the edited value.
    fun mergeUnchanged(snapshot: Item, edited: Item, base: Item): Item {
        val unloc = same(edited.location, snapshot.location) && edited.locationId == snapshot.locationId
        val uncat = same(edited.category, snapshot.category) && edited.categoryId == snapshot.categoryId
        // Status, borrower and borrow date move as one unit: if any of the three was edited, all
        // three are taken from the edit.
        val unborrow = edited.status == snapshot.status &&
                same(edited.borrowedTo, snapshot.borrowedTo) &&
                same(edited.borrowedAt, snapshot.borrowedAt)
        val groupId = pick(edited.groupId == snapshot.groupId, edited.groupId, base.groupId)
        val categoryId = pick(uncat, edited.categoryId, base.categoryId)
        val locationId = pick(unloc, edited.locationId, base.locationId)
        // This is the group the chosen category id belongs to: base's group when the id comes from
        // base, the edit's group otherwise.
        val preparedGroup = if (uncat) base.groupId else edited.groupId
        val locGroupId = if (unloc) base.groupId else edited.groupId
        return base.copy(
            name = pick(same(edited.name, snapshot.name), edited.name, base.name),
            location = pick(unloc, edited.location, base.location),
            category = pick(uncat, edited.category, base.category),
            imageUrl = pick(edited.imageUrl == snapshot.imageUrl, edited.imageUrl, base.imageUrl),
            status = pick(unborrow, edited.status, base.status),
            borrowedTo = pick(unborrow, edited.borrowedTo, base.borrowedTo),
            borrowedAt = pick(unborrow, edited.borrowedAt, base.borrowedAt),
            remark = pick(same(edited.remark, snapshot.remark), edited.remark, base.remark),
            expiryDate = pick(
                same(edited.expiryDate, snapshot.expiryDate),
                edited.expiryDate,
                base.expiryDate
            ),
            quantity = pick(
                (edited.quantity ?: 1) == (snapshot.quantity ?: 1),
                edited.quantity,
                base.quantity
            ),
            groupId = groupId,
            locationId = locationId?.takeIf {
                // The location id is dropped when its group differs from the merged group. For
                // example, if the edit moves the item to G3 without touching the location while
                // base sits in G2, base's location id survives only if it equals the edited
                // location id.
                locGroupId == groupId || panelPair(groupId, edited, edited.locationId, it)
            },
            categoryId = categoryId?.takeIf {
                // System category ids stay valid in any group.
                preparedGroup == groupId || CategoryTree.isSystemId(it) ||
                        panelPair(groupId, edited, edited.categoryId, it)
            },
        )
    }

    // Whether the group is the edited item's own and the folder id is the one it was edited with.
    private fun panelPair(
        preparedGroup: String?,
        edited: Item,
        editedFolder: String?,
        preparedFolder: String?,
    ): Boolean = preparedGroup == edited.groupId && preparedFolder == editedFolder

    fun session(context: Context): RequestSession? = AuthStateManager.getInstance(context).currentSession()

    fun sessionChanged(context: Context, snapshot: RequestSession?): Boolean =
        AuthStateManager.getInstance(context).sessionChangedSince(snapshot)

    fun notifyIfLeft(context: Context, left: Boolean) {
        if (left) {
            // Uses the application context so the toast can still be shown after the user has left
            // the screen.
            Toast.makeText(context.applicationContext, R.string.item_save_failed_after_leave, Toast.LENGTH_LONG).show()
        }
    }

    internal fun newScope(dispatcher: CoroutineDispatcher): CoroutineScope =
        CoroutineScope(SupervisorJob() + dispatcher)

    /**
     * Returns the base value when the field was unchanged, otherwise the draft value.
     */
    private fun <T> pick(unchanged: Boolean, fromDraft: T, fromBase: T): T =
        if (unchanged) fromBase else fromDraft
}
