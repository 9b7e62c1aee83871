/*
 * Shows the signed-in user's groups as a list with loading, empty and error states, and lets the
 * user create a group or join one by invite code through dialogs. onCreate applies the theme
 * before super, wires the views, the adapter and an auth-event collector, then loads the first
 * page. The create and join dialogs check their input, then send a request guarded by the shared
 * submitting flag. On success they toast and call loadGroups again, which hands the whole new list
 * to GroupAdapter. Tapping a card opens GroupDetailActivity with the group's id and name.
 */
package com.example.itemfinder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.itemfinder.auth.AuthEventBus
import com.example.itemfinder.network.GroupCreateRequest
import com.example.itemfinder.network.GroupJoinRequest
import com.example.itemfinder.network.GroupResponse
import com.example.itemfinder.network.NetworkConfig
import com.example.itemfinder.ui.nav.VoiceEntry
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.theme.ThemeManager
import com.google.android.material.floatingactionbutton.FloatingActionButton

import kotlinx.coroutines.launch

class GroupListActivity : BaseActivity() {

    companion object {
        private const val TAG = "GroupListActivity"
        private const val NAME_MAX_LEN = 50   // 群名称
        private const val DESC_MAX_LEN = 200  // 群描述
        /**
         * These limits feed InputFilter.LengthFilter in the dialogs, so extra typed characters are
         * dropped as they are entered rather than rejected on submit.
         */
        private const val CODE_MAX_LEN = 8    // 邀请码
        /**
         * Only page 1 is requested with this size, and no later page is ever fetched here, so at
         * most 50 groups are listed.
         */
        private const val LIST_PAGE_SIZE = 50

        // 按角色码映射到群卡片「我的角色」标签
        fun roleLabelOf(context: Context, myRole: Int?): String? = when (myRole) {
            // Kept in the companion so the nested, non-inner GroupViewHolder can call it without
            // an activity reference; for example, myRole 2 gives the admin label, and 4 or null
            // gives no label.
            1 -> context.getString(R.string.group_role_owner)
            2 -> context.getString(R.string.group_role_admin)
            3 -> context.getString(R.string.group_role_member)
            else -> null // 未知或未返回角色：不显示标签
        }
    }

    private lateinit var themeManager: com.example.itemfinder.ui.theme.ThemeManager

    private lateinit var progress: ProgressBar
    private lateinit var recycler: RecyclerView
    private lateinit var emptyView: TextView
    private lateinit var errorView: TextView

    private lateinit var adapter: GroupAdapter

    /** A group left or deleted on its detail screen comes back as RESULT_CHANGED: reload the list. */
    private val detailLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == GroupDetailActivity.RESULT_CHANGED) loadGroups()
        }

    /** 建群/加群提交中：防重复点击 + 并发请求 */
    private var submitting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate and setContentView, so the inflated views
        // pick it up; onResume relies on the same manager to detect later changes.
        themeManager = ThemeManager(this)
        themeManager.applyCurrentTheme(this)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_group_list)

        // initViews must run first, because setupRecyclerView and loadGroups touch the lateinit
        // views and would throw if these were unassigned.
        initViews()
        setupRecyclerView()
        observeAuthEvents()

        loadGroups()
        setupVoiceEntry()
    }

    private fun setupVoiceEntry() {
        // The safe call means a layout without this button just gets no listener instead of
        // crashing; the optional buttons in initViews follow the same rule.
        findViewById<FloatingActionButton>(R.id.global_voice_fab)?.setOnClickListener {
            VoiceEntry.startListening(this)
        }
    }

    private fun initViews() {
        progress = findViewById(R.id.groups_progress)
        recycler = findViewById(R.id.recycler_groups)
        emptyView = findViewById(R.id.groups_empty)
        errorView = findViewById(R.id.groups_error)

        findViewById<View>(R.id.btn_back)?.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        findViewById<View>(R.id.btn_join)?.setOnClickListener {
            showJoinDialog()
        }
        findViewById<View>(R.id.btn_create_group)?.setOnClickListener {
            showCreateDialog()
        }
    }

    private fun setupRecyclerView() {
        adapter = GroupAdapter { group ->
            openDetail(group)
        }
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
    }

    private fun observeAuthEvents() {
        // The collector lives in lifecycleScope, so it stops when the activity is destroyed; every
        // LoginRequired event received while it runs calls returnToLogin.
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
        // When the manager reports a theme change, recreate rebuilds the activity, so onCreate
        // runs again and reapplies the theme.
        if (themeManager.isThemeChanged()) {
            recreate()
        }
    }

    private fun openDetail(group: GroupResponse) {
        val groupId = group.id
        // A group without a usable id can't be opened, so the tap is ignored; a missing name is
        // passed on as an empty string.
        if (groupId.isNullOrBlank()) return
        val intent = Intent(this, GroupDetailActivity::class.java)
        intent.putExtra("extra_group_id", groupId)
        intent.putExtra("extra_group_name", group.name ?: "")
        detailLauncher.launch(intent)
    }

    /** 加载「我的群组」第一页；失败不影响页面渲染，只显示错误态 */
    private fun loadGroups() {
        showLoading()

        lifecycleScope.launch {
            val groups = fetchGroups()
            // null means the request failed, while an empty list means it succeeded with no
            // groups, which gives the empty state, not the error state.
            if (groups == null) {
                showResult(empty = false, failed = true)
            } else {
                // The adapter gets the data before showResult makes the RecyclerView visible.
                adapter.submitList(groups)
                showResult(empty = groups.isEmpty(), failed = false)
            }
        }
    }

    /** 拉取我的群组；返回 null 表示失败 */
    private suspend fun fetchGroups(): List<GroupResponse>? {
        return try {
            val response = NetworkConfig.groupApiService.getGroups(1, LIST_PAGE_SIZE)
            val body = response.body()
            // All three checks must pass; for example, HTTP 200 whose body carries code 500
            // returns null and shows the error state.
            if (response.isSuccessful && body != null && body.code == 200) {
                // A successful response with no data or no records counts as an empty list.
                body.data?.records ?: emptyList()
            } else {
                null
            }
        } catch (e: Exception) {
            Log.w(TAG, "加载群组失败", e)
            null
        }
    }

    private fun showLoading() {
        progress.visibility = View.VISIBLE
        recycler.visibility = View.GONE
        emptyView.visibility = View.GONE
        errorView.visibility = View.GONE
    }

    /**
     * failed is checked first, so it wins even if empty is also true.
     */
    private fun showResult(empty: Boolean, failed: Boolean) {
        progress.visibility = View.GONE
        when {
            failed -> {
                recycler.visibility = View.GONE
                emptyView.visibility = View.GONE
                errorView.setText(R.string.group_load_failed)
                errorView.visibility = View.VISIBLE
            }
            empty -> {
                recycler.visibility = View.GONE
                errorView.visibility = View.GONE
                // The empty text joins two strings with a newline, giving a title line and a hint
                // line.
                emptyView.text = getString(R.string.group_list_empty) + "\n" +
                    getString(R.string.group_list_empty_hint)
                emptyView.visibility = View.VISIBLE
            }
            else -> {
                emptyView.visibility = View.GONE
                errorView.visibility = View.GONE
                recycler.visibility = View.VISIBLE
            }
        }
    }

    /** 创建群组对话框（群名称必填，描述可选） */
    private fun showCreateDialog() {
        val nameInput = EditText(this).apply {
            hint = getString(R.string.group_create_name_hint)
            maxLines = 1
            filters = arrayOf(InputFilter.LengthFilter(NAME_MAX_LEN))
        }
        val descInput = EditText(this).apply {
            hint = getString(R.string.group_create_desc_hint)
            maxLines = 3
            filters = arrayOf(InputFilter.LengthFilter(DESC_MAX_LEN))
        }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding values are raw pixels, so the visual inset varies with screen density.
            setPadding(48, 16, 48, 0)
            addView(nameInput)
            addView(descInput)
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.group_create_title)
            .setView(container)
            .setPositiveButton(R.string.group_confirm) { _, _ ->
                val name = nameInput.text.toString().trim()
                // A blank or whitespace-only description is sent as null rather than an empty
                // string.
                val description = descInput.text.toString().trim().ifEmpty { null }
                // A name made only of spaces trims to empty; the toast shows, createGroup is
                // skipped, and the dialog still closes, as AlertDialog buttons dismiss by default.
                if (name.isEmpty()) {
                    Toast.makeText(this, R.string.group_name_required, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                createGroup(name, description)
            }
            .setNegativeButton(R.string.group_cancel, null)
            .show()
    }

    /** 提交建群；防重复提交，成功后刷新列表 */
    private fun createGroup(name: String, description: String?) {
        // submitting is shared with joinGroup, so while either request is running, both create and
        // join taps are ignored; finally clears the flag after success, server failure or
        // exception.
        if (submitting) return
        submitting = true
        lifecycleScope.launch {
            try {
                val response = NetworkConfig.groupApiService
                    .createGroup(GroupCreateRequest(name, description))
                val body = response.body()
                if (response.isSuccessful && body != null && body.code == 200) {
                    val created = body.data
                    // If the response has no group data or name, the toast uses the name the user
                    // typed.
                    val createdName = created?.name ?: name
                    Toast.makeText(
                        this@GroupListActivity,
                        getString(R.string.group_create_success, createdName),
                        Toast.LENGTH_SHORT
                    ).show()
                    // loadGroups launches its own coroutine and puts the screen back into its
                    // loading state before showing the refreshed list.
                    loadGroups()
                } else {
                    toastActionFailed(body?.message)
                }
            } catch (e: Exception) {
                Log.w(TAG, "创建群组失败", e)
                Toast.makeText(this@GroupListActivity, R.string.group_network_error, Toast.LENGTH_SHORT).show()
            } finally {
                submitting = false
            }
        }
    }

    /** 加入群组对话框（邀请码输入，自动大写） */
    private fun showJoinDialog() {
        val codeInput = EditText(this).apply {
            hint = getString(R.string.group_join_hint)
            maxLines = 1
            filters = arrayOf(InputFilter.LengthFilter(CODE_MAX_LEN))
            // isAllCaps only changes how the text is displayed; the stored text keeps the user's
            // casing, which is why the confirm handler uppercases it.
            isAllCaps = true
        }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(codeInput)
        }

        AlertDialog.Builder(this)
            .setTitle(R.string.group_join_title)
            .setView(container)
            .setPositiveButton(R.string.group_confirm) { _, _ ->
                val code = codeInput.text.toString().trim().uppercase()
                if (code.isEmpty()) {
                    Toast.makeText(this, R.string.group_join_code_required, Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                joinGroup(code)
            }
            .setNegativeButton(R.string.group_cancel, null)
            .show()
    }

    /** 提交加群；防重复提交，成功后刷新列表 */
    private fun joinGroup(inviteCode: String) {
        if (submitting) return
        submitting = true
        lifecycleScope.launch {
            try {
                val response = NetworkConfig.groupApiService
                    .joinByInviteCode(GroupJoinRequest(inviteCode))
                val body = response.body()
                if (response.isSuccessful && body != null && body.code == 200) {
                    val groupName = body.data?.name
                    Toast.makeText(
                        this@GroupListActivity,
                        getString(R.string.group_join_success, groupName ?: ""),
                        Toast.LENGTH_SHORT
                    ).show()
                    loadGroups()
                } else {
                    toastActionFailed(body?.message)
                }
            } catch (e: Exception) {
                Log.w(TAG, "加入群组失败", e)
                Toast.makeText(this@GroupListActivity, R.string.group_network_error, Toast.LENGTH_SHORT).show()
            } finally {
                submitting = false
            }
        }
    }

    /** 失败统一提示：优先展示后端 message，缺失时回退为网络错误文案 */
    private fun toastActionFailed(serverMessage: String?) {
        // A message that is null, empty or only spaces falls back to the network-error text, which
        // is then wrapped in the generic action-failed format.
        val message = serverMessage?.takeIf { it.isNotBlank() }
            ?: getString(R.string.group_network_error)
        Toast.makeText(
            this,
            getString(R.string.group_action_failed, message),
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * 群列表适配器
     */
    class GroupAdapter(
        private val onClick: (GroupResponse) -> Unit
    ) : RecyclerView.Adapter<GroupAdapter.GroupViewHolder>() {

        /**
         * The list is replaced as a whole by submitList and never changed in place.
         */
        private var groups: List<GroupResponse> = emptyList()

        fun submitList(newGroups: List<GroupResponse>) {
            groups = newGroups
            // A full refresh rebinds every row, with no per-item animation or diff.
            notifyDataSetChanged()
        }

        override fun getItemCount() = groups.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_group, parent, false)
            return GroupViewHolder(view)
        }

        override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
            val group = groups[position]
            // The lambda captures this position's group, so a click reports the group bound at
            // that time.
            holder.bind(group) { onClick(group) }
        }

        class GroupViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val name: TextView = view.findViewById(R.id.group_name)
            private val role: TextView = view.findViewById(R.id.group_role)
            private val description: TextView = view.findViewById(R.id.group_description)
            private val memberCount: TextView = view.findViewById(R.id.group_member_count)

            fun bind(group: GroupResponse, onClick: () -> Unit) {
                val context = itemView.context

                name.text = group.name ?: ""

                // 角色标签有值才显示；null 则隐藏，避免空标签
                val roleLabel = roleLabelOf(context, group.myRole)
                if (roleLabel == null) {
                    role.visibility = View.GONE
                } else {
                    role.text = roleLabel
                    role.visibility = View.VISIBLE
                }

                // 描述为空时整行隐藏，避免空白占位
                description.text = group.description ?: ""
                description.visibility =
                    if (group.description.isNullOrBlank()) View.GONE else View.VISIBLE

                // A missing member count is shown as 0.
                val count = group.memberCount ?: 0
                val maxMembers = group.maxMembers
                // The maximum is shown only when it is positive; for example, count 5 and max 20
                // use the with-max format, while max 0 or null shows only the count.
                val memberPart = if (maxMembers != null && maxMembers > 0) {
                    context.getString(R.string.group_member_count_with_max, count, maxMembers)
                } else {
                    context.getString(R.string.group_member_count, count)
                }
                // 群物品数可选：仅当后端返回且 > 0 时才拼入计数行
                val itemCount = group.itemCount
                // When the item count is positive, memberPart is discarded, so the maximum
                // disappears; for example, count 5, max 20 and items 3 pass only 5 and 3 to the
                // member-and-item format.
                memberCount.text = if (itemCount != null && itemCount > 0) {
                    context.getString(R.string.group_member_and_item_count, count, itemCount)
                } else {
                    memberPart
                }

                // The listener is set again on every bind, so a recycled row always opens the
                // group it currently shows.
                itemView.setOnClickListener { onClick() }
            }
        }
    }
}
