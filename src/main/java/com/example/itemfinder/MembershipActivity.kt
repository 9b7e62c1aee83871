/*
 * Shows the user's membership status and a list of purchasable plans, and runs a two-step
 * purchase: create a membership order, then create a payment for that order id. Everything runs on
 * lifecycleScope, so every network call and view update happens on the main thread and stops when
 * the activity is destroyed. A purchase ends by opening the payment URL, or a dialog when that
 * cannot be done, and then starts a polling job that watches for activation. The purchasing flag
 * and PlanAdapter.setAllBuying together keep only one purchase running at a time, and pollJob
 * keeps only one polling loop alive.
 */
package com.example.itemfinder

import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.itemfinder.auth.AuthEventBus
import com.example.itemfinder.network.CreatePaymentRequest
import com.example.itemfinder.network.MembershipPlanResponse
import com.example.itemfinder.network.NetworkConfig
import com.example.itemfinder.network.PurchaseMembershipRequest
import com.example.itemfinder.network.UserMembershipResponse
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.theme.ThemeManager
import com.google.android.material.button.MaterialButton

import java.math.BigDecimal

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 会员中心
 * 展示当前会员状态与套餐卡片，点任一套餐立即购买：
 * 下单 → 拿会员订单 id（membershipOrderId）→
 * 发起支付（MEMBERSHIP, membershipOrderId）→ 拿 PaymentOrder.paymentUrl。
 *
 * 取到 paymentUrl 后：stub:// → 提示“支付暂未开通”，
 * 其他 URL → ACTION_VIEW 打开系统浏览器。无论哪种，发起支付成功后都开始轮询会员状态。
 */
class MembershipActivity : BaseActivity() {
    companion object {
        private const val TAG = "MembershipActivity"
        /** 后端 stub 占位支付地址前缀 */
        private const val STUB_SCHEME = "stub://"
        /**
         * The polling loop matches this value exactly, while renderMembership uses a broader test
         * that treats any status other than null, "free" or "pending" as active.
         */
        private const val STATUS_ACTIVE = "active"
        /** 下单成功后状态轮询间隔：2 秒 */
        private const val POLL_INTERVAL_MS = 2_000L
        /** 下单成功后状态轮询总时长上限：30 秒 */
        private const val POLL_TIMEOUT_MS = 30_000L
        /**
         * Sent as the product type of the payment request, so the payment service links the
         * payment to a membership order rather than another kind of product.
         */
        private const val PRODUCT_TYPE_MEMBERSHIP = "MEMBERSHIP"
    }

    private lateinit var themeManager: ThemeManager
    private lateinit var statusText: TextView
    private lateinit var remainingText: TextView
    private lateinit var planNameText: TextView
    private lateinit var expireText: TextView
    private lateinit var plansProgress: ProgressBar
    private lateinit var recyclerPlans: RecyclerView
    private lateinit var plansEmpty: TextView
    private lateinit var plansError: TextView
    private lateinit var adapter: PlanAdapter

    /** 状态轮询协程，离开页面或开启新一轮轮询前取消 */
    private var pollJob: Job? = null
    /** 全局购买中锁，防止快速连点 */
    private var purchasing: Boolean = false

    /**
     * The theme is applied before super.onCreate and setContentView, so the layout inflates with
     * the current theme.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        themeManager = ThemeManager(this)
        themeManager.applyCurrentTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_membership)

        // The order of these calls matters: the loaders and the adapter callback touch the
        // lateinit views, and loadPlans calls adapter.submitList, so initViews and
        // setupRecyclerView must run before the two loaders.
        initViews()
        setupRecyclerView()
        observeAuthEvents()
        loadMembershipStatus()
        loadPlans()
    }

    private fun initViews() {
        statusText = findViewById(R.id.membership_status)
        remainingText = findViewById(R.id.membership_remaining)
        planNameText = findViewById(R.id.membership_plan_name)
        expireText = findViewById(R.id.membership_expire)
        plansProgress = findViewById(R.id.plans_progress)
        recyclerPlans = findViewById(R.id.recycler_plans)
        plansEmpty = findViewById(R.id.plans_empty)
        plansError = findViewById(R.id.plans_error)

        // The back button is looked up as nullable, so a layout without btn_back simply gets no
        // listener and does not crash.
        findViewById<View?>(R.id.btn_back)?.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    private fun setupRecyclerView() {
        adapter = PlanAdapter { plan -> onBuyClicked(plan) }
        recyclerPlans.layoutManager = LinearLayoutManager(this)
        recyclerPlans.adapter = adapter
    }

    /**
     * The collector lives as long as lifecycleScope, so a LoginRequired event is handled at any
     * moment until the activity is destroyed.
     */
    private fun observeAuthEvents() {
        lifecycleScope.launch {
            AuthEventBus.events.collect { event ->
                when (event) {
                    is AuthEventBus.AuthEvent.LoginRequired -> returnToLogin()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // If the theme changed while this screen was in the background, recreate() rebuilds it,
        // which runs onCreate again and reloads both status and plans.
        if (themeManager.isThemeChanged()) {
            recreate()
        }
    }

    override fun onDestroy() {
        // Stops any polling loop before teardown, so no further status requests are made.
        pollJob?.cancel()
        super.onDestroy()
    }

    /**
     * 查询当前会员状态并渲染。
     * 查询不到会员信息（data=null）时展示免费状态并隐藏会员详情，不隐藏套餐列表。
     */
    private fun loadMembershipStatus() {
        // The coroutine runs on the main dispatcher, so the views can be set directly after the
        // suspend fetch returns.
        lifecycleScope.launch {
            val membership = fetchCurrentMembership()
            if (membership == null) {
                statusText.setText(R.string.membership_status_free)
                hideMembershipDetails()
            } else {
                renderMembership(membership)
            }
        }
    }

    private fun renderMembership(membership: UserMembershipResponse) {
        // Example: a status of "active" or any other non-null value besides "free" and "pending"
        // gives active = true; a null status gives false.
        val active = membership.status != null && membership.status != "free" && membership.status != "pending"
        // The status text uses the server's statusText if it is not blank. Otherwise it uses the
        // plan name when active, or the free-status string. For example, a blank statusText with
        // an active "Gold" plan shows "Gold".
        statusText.text = membership.statusText
            ?.takeIf { it.isNotBlank() }
            ?: if (active) membership.planName.orEmpty() else getString(R.string.membership_status_free)

        planNameText.text = membership.planName
        planNameText.visibility = if (active && !membership.planName.isNullOrBlank()) View.VISIBLE else View.GONE

        // Keeps only the text before 'T', so an ISO-8601 date-time shows just its date part; a
        // value without 'T' is kept whole.
        val expire = membership.expireTime?.substringBefore('T')
        if (active && !expire.isNullOrBlank()) {
            expireText.text = getString(R.string.membership_expire_format, expire)
            expireText.visibility = View.VISIBLE
        } else {
            expireText.visibility = View.GONE
        }

        val remaining = membership.remainingDays
        // Zero or negative day counts hide the row, the same as a missing value.
        if (active && remaining != null && remaining > 0) {
            remainingText.text = getString(R.string.membership_remaining_days, remaining)
            remainingText.visibility = View.VISIBLE
        } else {
            remainingText.visibility = View.GONE
        }
    }

    private fun hideMembershipDetails() {
        remainingText.visibility = View.GONE
        planNameText.visibility = View.GONE
        expireText.visibility = View.GONE
    }

    /** 拉取当前会员状态；null 表示无记录或请求失败 */
    private suspend fun fetchCurrentMembership(): UserMembershipResponse? {
        // Returns data only when both the HTTP status is successful and the body's code is 200. A
        // non-200 reply, a null body and an exception all collapse to null, so callers cannot tell
        // "no membership" from a failed request.
        return try {
            val response = NetworkConfig.getMembershipApiService().getCurrent()
            if (response.isSuccessful && response.body()?.code == 200) {
                response.body()?.data
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "查询会员状态失败", e)
            null
        }
    }

    private fun loadPlans() {
        // The loading state is shown synchronously, before the coroutine starts, so the spinner
        // appears at once.
        showPlansLoading()
        lifecycleScope.launch {
            try {
                val response = NetworkConfig.getMembershipApiService().getPlans()
                if (response.isSuccessful && response.body()?.code == 200) {
                    // A null data list becomes an empty list, so it leads to the empty state
                    // rather than the error state.
                    val plans = response.body()?.data.orEmpty()
                    adapter.submitList(plans)
                    showPlansResult(empty = plans.isEmpty(), failed = false)
                } else {
                    showPlansResult(empty = false, failed = true)
                }
            } catch (e: Exception) {
                Log.w(TAG, "加载套餐失败", e)
                showPlansResult(empty = false, failed = true)
            }
        }
    }

    private fun showPlansLoading() {
        plansProgress.visibility = View.VISIBLE
        recyclerPlans.visibility = View.GONE
        plansEmpty.visibility = View.GONE
        plansError.visibility = View.GONE
    }

    private fun showPlansResult(empty: Boolean, failed: Boolean) {
        plansProgress.visibility = View.GONE
        // failed is checked first, so it wins when both flags are true.
        when {
            failed -> {
                recyclerPlans.visibility = View.GONE
                plansEmpty.visibility = View.GONE
                plansError.text = getString(R.string.membership_plans_load_failed)
                plansError.visibility = View.VISIBLE
            }
            empty -> {
                recyclerPlans.visibility = View.GONE
                plansError.visibility = View.GONE
                plansEmpty.text = getString(R.string.membership_plans_empty) + "\n" +
                    getString(R.string.membership_plans_empty_hint)
                plansEmpty.visibility = View.VISIBLE
            }
            else -> {
                plansEmpty.visibility = View.GONE
                plansError.visibility = View.GONE
                recyclerPlans.visibility = View.VISIBLE
            }
        }
    }

    /**
     * 点击“购买”：下单 → 取 orderId → 发起支付拿 paymentUrl → 跳转（含降级）→ 轮询会员状态。
     */
    private fun onBuyClicked(plan: MembershipPlanResponse) {
        // The plan id is checked before the purchasing lock is taken, so an incomplete plan shows
        // a toast without disabling the buttons.
        val planId = plan.id
        if (planId.isNullOrBlank()) {
            Toast.makeText(
                this,
                getString(R.string.membership_order_failed, "套餐信息不完整"),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // The flag is set and the buttons are disabled synchronously on the main thread before the
        // coroutine launches, so a second tap arriving before the rebind is still rejected.
        if (purchasing) return
        purchasing = true
        adapter.setAllBuying(true)
        lifecycleScope.launch {
            try {
                // 1) 下单，后端返回会员订单 id（membershipOrderId 放在 data 字符串里）
                val purchaseResponse = NetworkConfig.getMembershipApiService()
                    .purchase(PurchaseMembershipRequest(planId))
                val purchaseBody = purchaseResponse.body()
                // Each step needs a successful HTTP status, a non-null body and code 200;
                // otherwise the server's message, if any, goes into the failure toast.
                if (!purchaseResponse.isSuccessful || purchaseBody == null || purchaseBody.code != 200) {
                    toastOrderFailed(purchaseBody?.message)
                    return@launch
                }
                // The order id arrives as the data string itself, and it becomes the business
                // order number of the payment request.
                val membershipOrderId = purchaseBody.data
                if (membershipOrderId.isNullOrBlank()) {
                    toastOrderFailed(null)
                    return@launch
                }

                // 2) 发起支付，业务订单号使用上一步返回的会员订单 id
                val paymentResponse = NetworkConfig.getPaymentApiService()
                    .createPayment(
                        CreatePaymentRequest(
                            PRODUCT_TYPE_MEMBERSHIP,
                            membershipOrderId
                        )
                    )
                val paymentBody = paymentResponse.body()
                if (!paymentResponse.isSuccessful || paymentBody == null || paymentBody.code != 200) {
                    toastOrderFailed(paymentBody?.message)
                    return@launch
                }
                // A null payment order leaves paymentUrl null, which makes showPaymentFallback
                // take its empty-URL branch and show the dialog.
                val paymentOrder = paymentBody.data
                // 3) 跳转 paymentUrl（stub → 降级提示；否则系统浏览器）
                showPaymentFallback(paymentOrder?.paymentUrl, membershipOrderId)

                // 4) 跳转之后无论是拿到真实 url 还是 stub 降级，都开始轮询会员状态
                startPollingForActivation()
            } catch (e: Exception) {
                // This catches exceptions from either network call; failures to open the browser
                // are handled inside showPaymentFallback and do not reach here.
                Log.w(TAG, "下单失败", e)
                Toast.makeText(this@MembershipActivity, R.string.membership_network_error, Toast.LENGTH_SHORT).show()
            } finally {
                // The finally block also runs after the early return@launch exits, so the lock and
                // the button state are reset on every path.
                purchasing = false
                adapter.setAllBuying(false)
            }
        }
    }

    private fun toastOrderFailed(serverMessage: String?) {
        // A blank or null server message falls back to the network-error string, which is then
        // placed inside the order-failed format.
        val msg = serverMessage?.takeIf { it.isNotBlank() }
            ?: getString(R.string.membership_network_error)
        Toast.makeText(
            this,
            getString(R.string.membership_order_failed, msg),
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * 拿到 paymentUrl 后的支付降级流程：
     * - 以 stub:// 开头 → 后端占位支付地址，弹窗提示“支付暂未开通”并提供订单号
     * - 其他 URL → ACTION_VIEW 打开系统浏览器；无可用应用 / 空地址 → 提示支付暂未开通
     */
    private fun showPaymentFallback(paymentUrl: String?, membershipOrderId: String?) {
        when {
            // The stub test comes first because a stub URL is also non-blank and would otherwise
            // be sent to the browser branch.
            !paymentUrl.isNullOrBlank() && paymentUrl.startsWith(STUB_SCHEME) -> {
                Log.i(TAG, "检测到支付桩地址，按降级流程处理：$paymentUrl")
                showPayUnavailableDialog(membershipOrderId)
            }
            !paymentUrl.isNullOrBlank() -> {
                try {
                    // startActivity throws ActivityNotFoundException when no installed app can
                    // handle the URI; the catch turns that into the unavailable dialog.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrl)))
                } catch (e: Exception) {
                    Log.w(TAG, "无法打开支付页", e)
                    showPayUnavailableDialog(membershipOrderId)
                }
            }
            else -> {
                Log.w(TAG, "paymentUrl 为空，orderId=$membershipOrderId")
                showPayUnavailableDialog(membershipOrderId)
            }
        }
    }

    private fun showPayUnavailableDialog(membershipOrderId: String?) {
        // Showing a dialog on an activity that is finishing can fail with a window-token error, so
        // the dialog is skipped in that case.
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle(R.string.membership_pay_unavailable_title)
            .setMessage(getString(R.string.membership_pay_unavailable_message, membershipOrderId))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * 下单流程跳转支付页之后开始轮询会员状态：每 2 秒查询一次，最多 30 秒。
     * 命中 active 立即刷新卡片并提示成功；30 秒未激活则刷新一次当前状态并提示轮询结果。
     * 新一轮轮询会取消上一轮，退出页面时 cancel。
     */
    private fun startPollingForActivation() {
        // Cancelling first guarantees that a repeat purchase never leaves two loops updating the
        // status views at once.
        pollJob?.cancel()
        pollJob = lifecycleScope.launch {
            // The polling text stays in place until a match renders real data or the timeout
            // refreshes the status.
            statusText.setText(R.string.membership_polling)
            val deadline = System.currentTimeMillis() + POLL_TIMEOUT_MS
            // Each pass waits before it fetches, so the first check comes about 2 s after the
            // purchase. Because the deadline is tested before the delay, a pass that starts just
            // under 30 s still fetches, which allows at most about 15 checks plus the final one.
            while (System.currentTimeMillis() < deadline) {
                delay(POLL_INTERVAL_MS)
                val membership = fetchCurrentMembership()
                if (membership != null && membership.status == STATUS_ACTIVE) {
                    renderMembership(membership)
                    Toast.makeText(
                        this@MembershipActivity,
                        R.string.membership_poll_success,
                        Toast.LENGTH_SHORT
                    ).show()
                    return@launch
                }
            }
            // 轮询超时：刷新一次当前状态并提示轮询超时（成功已在循环内 return）
            val membership = fetchCurrentMembership()
            if (membership != null) {
                renderMembership(membership)
            } else {
                loadMembershipStatus()
            }
            Toast.makeText(
                this@MembershipActivity,
                R.string.membership_poll_timeout,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /** 套餐列表适配器 */
    class PlanAdapter(
        private val onBuy: (MembershipPlanResponse) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The list is replaced as a whole; nothing here copies it or diffs it against the previous
         * list.
         */
        private var plans: List<MembershipPlanResponse> = emptyList()
        /**
         * A single flag for all rows, because only one purchase can run at a time.
         */
        private var allBuying: Boolean = false

        fun submitList(newPlans: List<MembershipPlanResponse>) {
            plans = newPlans
            notifyDataSetChanged()
        }

        /** 下单/支付中禁用所有“购买”按钮，防止快速连点 */
        fun setAllBuying(buying: Boolean) {
            allBuying = buying
            // Every row is rebound, so each button's enabled state and label follow the new flag.
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = plans.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_membership_plan, parent, false)
            return PlanViewHolder(view)
        }

        /**
         * The cast holds because onCreateViewHolder only ever creates PlanViewHolder.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as PlanViewHolder).bind(plans[position], allBuying, onBuy)
        }
    }

    /**
     * The child views are looked up once per holder, and bind reuses them each time the holder is
     * recycled.
     */
    class PlanViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val planName: TextView = view.findViewById(R.id.plan_name)
        private val recommended: TextView = view.findViewById(R.id.plan_recommended)
        private val price: TextView = view.findViewById(R.id.plan_price)
        private val originalPrice: TextView = view.findViewById(R.id.plan_original_price)
        private val discount: TextView = view.findViewById(R.id.plan_discount)
        private val meta: TextView = view.findViewById(R.id.plan_meta)
        private val privileges: TextView = view.findViewById(R.id.plan_privileges)
        private val description: TextView = view.findViewById(R.id.plan_description)
        private val btnBuy: MaterialButton = view.findViewById(R.id.btn_buy)

        /**
         * Because holders are recycled, every branch below sets visibility explicitly, so nothing
         * from a previous plan stays on screen.
         */
        fun bind(
            plan: MembershipPlanResponse,
            allBuying: Boolean,
            onBuy: (MembershipPlanResponse) -> Unit
        ) {
            val ctx = itemView.context

            planName.text = plan.planName.orEmpty()
            // A null isRecommended is treated as false.
            recommended.visibility = if (plan.isRecommended == true) View.VISIBLE else View.GONE

            // A missing price shows the placeholder from formatAmount inside the price format.
            price.text = ctx.getString(R.string.membership_plan_price, formatAmount(plan.price))

            // 原价：原价高于现价时显示并加删除线
            val orig = plan.originalPrice
            val cur = plan.price
            // The original price and discount only show for a real markdown, for example original
            // 199.0 against current 99.0. An equal price, or a null on either side, hides both.
            if (orig != null && cur != null && orig > cur) {
                originalPrice.text = ctx.getString(R.string.membership_plan_price, formatAmount(orig))
                // The strike-through flag is only added here and never cleared; the row is hidden
                // whenever it does not apply.
                originalPrice.paintFlags = originalPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                originalPrice.visibility = View.VISIBLE
                discount.text = plan.discountText.orEmpty()
                discount.visibility = if (!plan.discountText.isNullOrBlank()) View.VISIBLE else View.GONE
            } else {
                originalPrice.visibility = View.GONE
                discount.visibility = View.GONE
            }

            // 有效期天数 + 每日使用次数限制（后端未返回的字段直接省略）
            val metaParts = mutableListOf<String>()
            // Zero or negative values are omitted like null ones. For example, validDays 30 with
            // no limit gives only the days text and no separator.
            plan.validDays?.takeIf { it > 0 }?.let {
                metaParts.add(ctx.getString(R.string.membership_plan_meta_days, it))
            }
            plan.dailyUsageLimit?.takeIf { it > 0 }?.let {
                metaParts.add(ctx.getString(R.string.membership_plan_meta_daily_limit, it))
            }
            meta.text = metaParts.joinToString(" · ")
            // The meta row is hidden when neither part is present, so no empty line is shown.
            meta.visibility = if (metaParts.isEmpty()) View.GONE else View.VISIBLE

            // 特权列表
            val privilegeList = plan.privileges.orEmpty().filter { it.isNotBlank() }
            if (privilegeList.isEmpty()) {
                privileges.visibility = View.GONE
            } else {
                // Blank entries were filtered out above, so each line here shows a real privilege
                // with a bullet prefix.
                privileges.text = privilegeList.joinToString("\n") { "· $it" }
                privileges.visibility = View.VISIBLE
            }

            description.text = plan.description.orEmpty()
            description.visibility = if (plan.description.isNullOrBlank()) View.GONE else View.VISIBLE

            // 全局下单/支付中 → 禁用并换文案
            btnBuy.isEnabled = !allBuying
            btnBuy.setText(if (allBuying) R.string.membership_buying else R.string.membership_buy)
            // The listener is replaced on every bind so that a recycled row captures its current
            // plan, not the one it showed before.
            btnBuy.setOnClickListener { onBuy(plan) }
        }

        /** 货币展示：去掉多余小数尾零，如 99.00 → 99；缺失价格显示占位符 */
        private fun formatAmount(value: Double?): String {
            if (value == null) return "—"
            // BigDecimal.valueOf goes through Double.toString, so 19.9 stays "19.9" instead of its
            // binary expansion. stripTrailingZeros turns 100.0 into 1E+2, and toPlainString prints
            // that as "100".
            return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
        }
    }
}
