/*
 * The membership row in Settings, the membership screen with the plans, and a purchase that
 * the billing stand-in leaves unpaid; one test alone makes the stand-in paid to show activation.
 */
package com.example.itemfinder

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.example.itemfinder.testing.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.Membership
import stubs.server.User
import stubs.server.iso
import java.time.LocalDateTime

@RunWith(RobolectricTestRunner::class)
class MembershipTest {
    @get:Rule val host = AppHost()

    private lateinit var user: User

    /** From the home screen to Settings, whose membership row opens the membership screen; buys the first plan. */
    private fun buyFirstPlan(): MembershipActivity {
        user = host.signIn()
        val main = host.launch(MainActivity::class.java).get()
        main.findViewById<View>(R.id.btn_settings).performClick()
        val settings = host.follow(SettingsActivity::class.java).get()
        val row = settings.findViewById<TextView>(R.id.membership_entry_value)
        host.runUntil(what = "membership row") { row.text == settings.getString(R.string.membership_status_free) }
        settings.findViewById<View>(R.id.membership_row).performClick()
        val membership = host.follow(MembershipActivity::class.java).get()
        val plans = membership.findViewById<RecyclerView>(R.id.recycler_plans)
        // The plans and the current status load apart.
        host.runUntil(what = "plans and status") { host.texts(membership).containsAll(listOf("月度会员", "免费用户")) }
        assertEquals(host.server.store.plans.size, plans.adapter!!.itemCount)
        plans.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btn_buy).performClick()
        host.runUntil(what = "payment dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return membership
    }

    @Test
    fun purchaseEndsUnpaidAndMembershipStaysFree() {
        val membership = buyFirstPlan()
        val store = host.server.store
        val order = store.orders.values.single()
        assertEquals("plan_month", order.planId)
        assertEquals("PENDING", order.status)
        assertEquals(order.id, store.payments.values.single()["productId"])
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(host.texts(dialog.window!!.decorView).contains(membership.getString(R.string.membership_pay_unavailable_title)))

        // The 30-second poll of membership/current ends without activation.
        host.runUntil(60, "poll timeout") { ShadowToast.getTextOfLatestToast() == membership.getString(R.string.membership_poll_timeout) }
        assertTrue(store.memberships.isEmpty())
        assertEquals("订单待支付", membership.findViewById<TextView>(R.id.membership_status).text.toString())
    }

    @Test
    fun paidOrderIsActivatedByThePoll() {
        val membership = buyFirstPlan()
        // Only this test acts out a paid order, by writing the stand-in's store directly.
        host.server.store.memberships[user.id] = Membership("plan_month", "月度会员", 1,
            iso(LocalDateTime.now()), iso(LocalDateTime.now().plusDays(30)))
        host.runUntil(what = "activation") { ShadowToast.getTextOfLatestToast() == membership.getString(R.string.membership_poll_success) }
        assertEquals("会员有效", membership.findViewById<TextView>(R.id.membership_status).text.toString())
        assertEquals(View.VISIBLE, membership.findViewById<View>(R.id.membership_expire).visibility)
    }
}
