/*
 * Shows one group's details, its members and its shared items, and lets the user manage the invite
 * code, remove members, leave the group or delete it. onCreate reads the group id from the intent
 * and starts three separate coroutine loads (group, members, items), so they can finish in any
 * order. The loaded group's myRole decides which management controls are shown, and MemberAdapter
 * also uses it to decide where remove buttons appear. The member list feeds a userId-to-name map
 * into GroupItemAdapter so each shared item can show its owner. Leaving or deleting the group sets
 * RESULT_CHANGED and closes the page.
 */
package com.example.itemfinder

import android.app.Activity
import android.content.Intent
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
import com.example.itemfinder.auth.AuthStateManager
import com.example.itemfinder.network.GroupInviteCodeResponse
import com.example.itemfinder.network.GroupMemberResponse
import com.example.itemfinder.network.GroupResponse
import com.example.itemfinder.network.ItemDto
import com.example.itemfinder.network.NetworkConfig
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.theme.ThemeManager
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

/**
 * 群组详情。
 *
 * 展示群组信息、成员列表与群内共享物品，并按当前用户的群内角色控制管理按钮：
 *   - 组长（role=1）：管理邀请码，可移除成员，解散群组；
 *   - 管理员（role=2）：管理邀请码，可移除非组长成员，可退出群组；
 *   - 其他成员：可退出群组。
 */
class GroupDetailActivity : BaseActivity() {

    /**
     * Used twice: the current theme is applied before super.onCreate, and onResume checks whether
     * the theme has changed since then.
     */
    private lateinit var themeManager: ThemeManager

    /**
     * Taken from the intent in onCreate. A blank value finishes the activity before any request is
     * sent, so every later network call has a non-blank id.
     */
    private lateinit var groupId: String
    /**
     * Stays null until loadGroup succeeds. Until then, the leave, delete and share texts fall back
     * to an empty group name.
     */
    private var group: GroupResponse? = null
    /**
     * Null while the group has not loaded. maybePromptRevoke then counts the user as neither owner
     * nor admin and shows no prompt.
     */
    private val myRole: Int? get() = group?.myRole
    /**
     * Set by fetchInviteCode and cleared after a successful revoke. shareInviteCode only works
     * while this holds a non-blank code.
     */
    private var invite: GroupInviteCodeResponse? = null
    /**
     * Read once in onCreate, before setupRecyclerView. MemberAdapter copies this value when it is
     * built and uses it to mark the current user's own row.
     */
    private var currentUserId: String? = null

    // ---------- 视图 ----------
    private lateinit var nameText: TextView
    private lateinit var roleText: TextView
    private lateinit var descText: TextView
    private lateinit var memberCountText: TextView
    private lateinit var detailLoading: TextView
    private lateinit var detailError: TextView

    /**
     * The invite section. Its header and card are only shown to the owner or an admin, as
     * renderGroup decides.
     */
    private lateinit var inviteHeader: TextView
    private lateinit var inviteCard: View
    private lateinit var inviteCodeText: TextView
    private lateinit var inviteExpireText: TextView
    private lateinit var inviteHint: TextView
    private lateinit var inviteProgress: ProgressBar
    private lateinit var btnInviteGet: MaterialButton
    private lateinit var btnInviteShare: MaterialButton
    private lateinit var btnInviteRevoke: MaterialButton

    private lateinit var membersProgress: ProgressBar
    private lateinit var recyclerMembers: RecyclerView
    private lateinit var membersEmpty: TextView
    private lateinit var membersError: TextView

    private lateinit var btnLeave: MaterialButton
    private lateinit var btnDelete: MaterialButton

    private lateinit var groupItemsProgress: ProgressBar
    private lateinit var recyclerGroupItems: RecyclerView
    private lateinit var groupItemsEmpty: TextView
    private lateinit var groupItemsError: TextView
    /**
     * Receives both the item list and the member-name map. The two arrive independently, so each
     * submit rebinds all rows.
     */
    private lateinit var groupItemAdapter: GroupItemAdapter

    private lateinit var memberAdapter: MemberAdapter

    // ---------- 生命周期 ----------

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be applied before super.onCreate and setContentView, so that the inflated
        // views use it.
        themeManager = ThemeManager(this)
        themeManager.applyCurrentTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_detail)

        // A missing extra becomes an empty string, and the blank check below turns that into an
        // error toast and finish.
        groupId = intent.getStringExtra(EXTRA_GROUP_ID) ?: ""
        if (groupId.isBlank()) {
            Toast.makeText(this, R.string.group_load_failed, Toast.LENGTH_SHORT).show()
            finish(); return
        }

        // Must run before setupRecyclerView, because the adapter constructor captures this value
        // and later changes would not reach it.
        currentUserId = AuthStateManager.getInstance(this).getUserId()

        // initViews must run before setupRecyclerView and the loads, because both use the lateinit
        // view fields assigned there.
        initViews()
        setupRecyclerView()
        observeAuthEvents()

        // 标题先用列表传入的名，随后以详情接口的返回值为准
        nameText.text = intent.getStringExtra(EXTRA_GROUP_NAME).orEmpty()

        // Each load launches its own coroutine, so the responses can arrive in any order. The
        // views are written so that every order gives a consistent screen.
        loadGroup()
        loadMembers()
        loadGroupItems()
    }

    override fun onResume() {
        super.onResume()
        // recreate rebuilds the activity, so onCreate runs again with the new theme and reloads
        // all data.
        if (themeManager.isThemeChanged()) recreate()
    }

    private fun initViews() {
        nameText        = findViewById(R.id.detail_group_name)
        roleText        = findViewById(R.id.detail_group_role)
        descText        = findViewById(R.id.detail_group_description)
        memberCountText = findViewById(R.id.detail_group_member_count)
        detailLoading   = findViewById(R.id.detail_loading)
        detailError     = findViewById(R.id.detail_error)

        inviteHeader   = findViewById(R.id.invite_section_header)
        inviteCard     = findViewById(R.id.invite_card)
        inviteCodeText = findViewById(R.id.invite_code)
        inviteExpireText = findViewById(R.id.invite_expire)
        inviteHint     = findViewById(R.id.invite_hint)
        inviteProgress = findViewById(R.id.invite_progress)
        btnInviteGet   = findViewById(R.id.btn_invite_get)
        btnInviteShare = findViewById(R.id.btn_invite_share)
        btnInviteRevoke = findViewById(R.id.btn_invite_revoke)

        membersProgress = findViewById(R.id.members_progress)
        recyclerMembers = findViewById(R.id.recycler_members)
        membersEmpty    = findViewById(R.id.members_empty)
        membersError    = findViewById(R.id.members_error)

        groupItemsProgress = findViewById(R.id.group_items_progress)
        recyclerGroupItems = findViewById(R.id.recycler_group_items)
        groupItemsEmpty    = findViewById(R.id.group_items_empty)
        groupItemsError    = findViewById(R.id.group_items_error)

        btnLeave  = findViewById(R.id.btn_leave)
        btnDelete = findViewById(R.id.btn_delete)

        // A safe call, so a layout without a back button does not fail here.
        findViewById<View>(R.id.btn_back)?.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        btnInviteGet.setOnClickListener { fetchInviteCode() }
        btnInviteShare.setOnClickListener { shareInviteCode() }
        btnInviteRevoke.setOnClickListener { confirmRevokeInviteCode() }

        btnLeave.setOnClickListener { confirmLeave() }
        btnDelete.setOnClickListener { confirmDelete() }

        // 跳转地点管理页
        findViewById<View>(R.id.btn_group_locations).setOnClickListener {
            // Only the group id is passed. The location screen loads its own data.
            startActivity(LocationManageActivity.intent(this, groupId))
        }
    }

    private fun setupRecyclerView() {
        // The remove callback shows a confirmation dialog first. Nothing is removed directly from
        // a list row.
        memberAdapter = MemberAdapter(onRemove = { member -> confirmRemoveMember(member) }, currentUserId = currentUserId)
        recyclerMembers.layoutManager = LinearLayoutManager(this)
        recyclerMembers.adapter = memberAdapter

        groupItemAdapter = GroupItemAdapter()
        recyclerGroupItems.layoutManager = LinearLayoutManager(this)
        recyclerGroupItems.adapter = groupItemAdapter
    }

    private fun observeAuthEvents() {
        lifecycleScope.launch {
            // collect suspends until lifecycleScope is cancelled when the activity is destroyed,
            // so events are handled for the whole life of the page.
            AuthEventBus.events.collect { event -> handleAuthEvent(event) }
        }
    }

    /**
     * 全局登录态事件：登录失效或重新登录时关闭详情页。
     */
    private fun handleAuthEvent(event: AuthEventBus.AuthEvent) {
        when (event) {
            // Both events close the page. A token expiry or a new login can make the loaded group
            // data and role out of date.
            AuthEventBus.AuthEvent.TOKEN_EXPIRED -> finish()
            AuthEventBus.AuthEvent.LOGGED_IN     -> finish()
        }
    }

    // ---------- 数据 ----------

    private fun loadGroup() {
        // Resets the loading and error state. This is needed because loadGroup is called again
        // after a member is removed.
        detailLoading.visibility = View.VISIBLE
        detailError.visibility = View.GONE
        lifecycleScope.launch {
            try {
                val resp = NetworkConfig.getGroupApiService().getGroup(groupId)
                val body = resp.body()
                val data = body?.data
                // Success needs all three: an HTTP success status, code 200 in the body, and
                // non-null data. Anything else goes to the error text, which uses the server
                // message if it is not blank, or the default failure string.
                if (resp.isSuccessful && body?.code == 200 && data != null) {
                    // group is assigned before rendering, so myRole and the group name are ready
                    // for the dialogs and prompts that come later.
                    group = data
                    detailLoading.visibility = View.GONE
                    renderGroup(data)
                } else {
                    detailLoading.visibility = View.GONE
                    detailError.text = body?.message?.takeIf { it.isNotBlank() }
                        ?: getString(R.string.group_load_failed)
                    detailError.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                Log.w(TAG, "加载群组详情失败", e)
                detailLoading.visibility = View.GONE
                detailError.setText(R.string.group_load_failed)
                detailError.visibility = View.VISIBLE
            }
        }
    }

    private fun renderGroup(g: GroupResponse) {
        nameText.text = g.name.orEmpty()
        // roleLabelOf can return null, for example for an unknown role, and the role label is then
        // hidden.
        val roleLabel = GroupListActivity.roleLabelOf(this, g.myRole)
        if (roleLabel == null) { roleText.visibility = View.GONE } else { roleText.text = roleLabel; roleText.visibility = View.VISIBLE }
        descText.text = g.description.orEmpty()
        descText.visibility = if (g.description.isNullOrBlank()) View.GONE else View.VISIBLE

        // Example: memberCount 3 and maxMembers 10 give the "3 of 10" format. If maxMembers is
        // null or 0, only the count 3 is shown. A null memberCount is shown as 0.
        val cur = g.memberCount ?: 0
        val max = g.maxMembers
        memberCountText.text = if (max != null && max > 0) {
            getString(R.string.group_member_count_with_max, cur, max)
        } else {
            getString(R.string.group_member_count, cur)
        }
        // 若后端返回共享物品数，改用成员数 + 物品数的文案
        if (g.itemCount != null) {
            memberCountText.text = getString(R.string.group_member_and_item_count, cur, g.itemCount)
        }

        val isOwner = g.myRole == ROLE_OWNER
        // The owner (1) and the admin (2) can both manage. Any other value, including null, gets
        // no management controls.
        val canManage = g.myRole == ROLE_OWNER || g.myRole == ROLE_ADMIN

        // 邀请码区仅组长 / 管理员可见
        inviteHeader.visibility = if (canManage) View.VISIBLE else View.GONE
        inviteCard.visibility = if (canManage) View.VISIBLE else View.GONE

        // Example: role 2 shows Leave and hides Delete, and role 1 shows only Delete. A null role
        // hides both buttons, because the user's membership is unknown.
        btnLeave.visibility  = if (g.myRole != null && !isOwner) View.VISIBLE else View.GONE
        btnDelete.visibility = if (isOwner) View.VISIBLE else View.GONE

        // 通知适配器刷新"移除按钮"显隐
        memberAdapter.setCanManage(canManage)
    }

    private fun loadMembers() {
        // Shows only the progress bar while loading. showMembersResult later picks which single
        // view becomes visible.
        membersProgress.visibility = View.VISIBLE
        recyclerMembers.visibility = View.GONE
        membersEmpty.visibility = View.GONE
        membersError.visibility = View.GONE
        lifecycleScope.launch {
            try {
                // Requests only page 1, with up to MEMBER_PAGE_SIZE members. Members past that
                // limit are not listed, and their items show no owner name.
                val resp = NetworkConfig.getGroupApiService().getMembers(groupId, 1, MEMBER_PAGE_SIZE)
                val body = resp.body()
                if (resp.isSuccessful && body?.code == 200) {
                    val members = body.data?.records.orEmpty()
                    memberAdapter.submitList(members)
                    // Builds a userId-to-name map for the item list. Members without a userId are
                    // dropped, and if a userId appears twice, toMap keeps the last one.
                    groupItemAdapter.submitMemberNames(members.mapNotNull { m -> m.userId?.let { it to memberLabel(m) } }.toMap())
                    showMembersResult(empty = members.isEmpty(), error = false)
                } else {
                    membersError.text = body?.message?.takeIf { it.isNotBlank() }
                        ?: getString(R.string.group_load_failed)
                    showMembersResult(empty = false, error = true)
                }
            } catch (e: Exception) {
                Log.w(TAG, "加载成员失败", e)
                membersError.setText(R.string.group_load_failed)
                showMembersResult(empty = false, error = true)
            }
        }
    }

    /**
     * The error view wins over the empty view. The list is only shown when there is neither an
     * error nor an empty result.
     */
    private fun showMembersResult(empty: Boolean, error: Boolean) {
        membersProgress.visibility = View.GONE
        when {
            error -> { recyclerMembers.visibility = View.GONE; membersEmpty.visibility = View.GONE; membersError.visibility = View.VISIBLE }
            empty -> { recyclerMembers.visibility = View.GONE; membersError.visibility = View.GONE; membersEmpty.visibility = View.VISIBLE }
            else  -> { membersEmpty.visibility = View.GONE; membersError.visibility = View.GONE; recyclerMembers.visibility = View.VISIBLE }
        }
    }

    // ---------- 邀请码 ----------

    private fun fetchInviteCode() {
        // Disables the Get button while the request runs, so repeated taps cannot start parallel
        // fetches.
        showInviteLoading()
        lifecycleScope.launch {
            try {
                val resp = NetworkConfig.getGroupApiService().getInviteCode(groupId)
                val body = resp.body()
                val data = body?.data
                if (resp.isSuccessful && body?.code == 200 && data != null) {
                    // The code is stored so that shareInviteCode can read it later. A repeated
                    // fetch replaces the code shown.
                    invite = data
                    renderInvite(data)
                } else {
                    // On failure, any code shown before is hidden and the section goes back to
                    // only the Get button.
                    showInviteIdle()
                    toastActionFailed(body?.message)
                }
            } catch (e: Exception) {
                Log.w(TAG, "获取邀请码失败", e)
                showInviteIdle()
                Toast.makeText(this@GroupDetailActivity, R.string.group_network_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun showInviteLoading() {
        inviteProgress.visibility = View.VISIBLE
        btnInviteGet.isEnabled = false
    }

    /**
     * Shows the code, the hint, and the Share and Revoke buttons. It also re-enables Get, so the
     * user can fetch again.
     */
    private fun renderInvite(code: GroupInviteCodeResponse) {
        inviteProgress.visibility = View.GONE
        btnInviteGet.isEnabled = true
        inviteCodeText.text = code.inviteCode.orEmpty()
        inviteCodeText.visibility = View.VISIBLE
        // 有过期时间时展示，否则隐藏
        if (!code.expireTime.isNullOrBlank()) {
            inviteExpireText.text = getString(R.string.group_invite_expire_format, code.expireTime)
            inviteExpireText.visibility = View.VISIBLE
        } else {
            inviteExpireText.visibility = View.GONE
        }
        inviteHint.visibility = View.VISIBLE
        btnInviteGet.setText(R.string.group_invite_get)
        btnInviteShare.visibility = View.VISIBLE
        btnInviteRevoke.visibility = View.VISIBLE
    }

    /**
     * The shared "no code shown" state, used when a fetch or a revoke fails.
     */
    private fun showInviteIdle() {
        inviteProgress.visibility = View.GONE
        btnInviteGet.isEnabled = true
        inviteCodeText.visibility = View.GONE
        inviteExpireText.visibility = View.GONE
        inviteHint.visibility = View.GONE
        btnInviteShare.visibility = View.GONE
        btnInviteRevoke.visibility = View.GONE
    }

    private fun shareInviteCode() {
        // Without a fetched, non-blank code, a toast shows the Get-invite label instead, pointing
        // the user to that button.
        val code = invite?.inviteCode?.takeIf { it.isNotBlank() }
        if (code == null) {
            Toast.makeText(this, R.string.group_invite_get, Toast.LENGTH_SHORT).show()
            return
        }
        val name = group?.name.orEmpty()
        val expire = invite?.expireTime
        // Picks one of two templates, depending on whether an expiry time exists. Both include the
        // group name and the code.
        val body = if (!expire.isNullOrBlank()) {
            getString(R.string.group_share_text, name, code, expire)
        } else {
            getString(R.string.group_share_text_no_expire, name, code)
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, body)
        }
        // Wraps the send intent in a chooser, so the user always picks the target app.
        startActivity(Intent.createChooser(intent, getString(R.string.group_share_chooser)))
    }

    private fun confirmRevokeInviteCode() {
        AlertDialog.Builder(this)
            .setTitle(R.string.group_invite_revoke)
            .setMessage(R.string.group_invite_revoke_confirm)
            .setPositiveButton(R.string.group_confirm) { _, _ -> revokeInviteCode() }
            .setNegativeButton(R.string.group_cancel, null)
            .show()
    }

    /**
     * Reached from the Revoke button, and also from the prompt that follows removing a member. It
     * shares the same loading and idle handling with fetchInviteCode.
     */
    private fun revokeInviteCode() {
        showInviteLoading()
        lifecycleScope.launch {
            try {
                val resp = NetworkConfig.getGroupApiService().revokeInviteCode(groupId)
                val body = resp.body()
                if (resp.isSuccessful && body?.code == 200) {
                    // Clears the stored code, so Share refuses until a new code is fetched.
                    invite = null
                    // 作废：切回"获取邀请码"按钮态
                    inviteCodeText.visibility = View.GONE
                    inviteExpireText.visibility = View.GONE
                    inviteHint.visibility = View.GONE
                    btnInviteShare.visibility = View.GONE
                    btnInviteRevoke.visibility = View.GONE
                    inviteProgress.visibility = View.GONE
                    btnInviteGet.isEnabled = true
                    Toast.makeText(this@GroupDetailActivity, R.string.group_invite_revoke_success, Toast.LENGTH_SHORT).show()
                } else {
                    showInviteIdle()
                    toastActionFailed(body?.message)
                }
            } catch (e: Exception) {
                Log.w(TAG, "作废邀请码失败", e)
                showInviteIdle()
                Toast.makeText(this@GroupDetailActivity, R.string.group_network_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ---------- 成员管理 ----------

    private fun confirmRemoveMember(member: GroupMemberResponse) {
        // A member without a userId cannot be targeted, so the tap does nothing and no dialog
        // opens.
        val userId = member.userId?.takeIf { it.isNotBlank() } ?: return
        // The label is computed once here, then reused in the removal request flow and in the
        // revoke prompt, so both dialogs name the same person.
        val label = memberLabel(member)
        AlertDialog.Builder(this)
            .setTitle(R.string.group_remove_member)
            .setMessage(getString(R.string.group_remove_confirm_message, label))
            .setPositiveButton(R.string.group_confirm) { _, _ -> removeMember(userId, label) }
            .setNegativeButton(R.string.group_cancel, null)
            .show()
    }

    private fun removeMember(userId: String, memberLabel: String) {
        lifecycleScope.launch {
            try {
                val resp = NetworkConfig.getGroupApiService().removeMember(groupId, userId)
                val body = resp.body()
                if (resp.isSuccessful && body?.code == 200) {
                    Toast.makeText(this@GroupDetailActivity, R.string.group_remove_success, Toast.LENGTH_SHORT).show()
                    // 重新拉取成员列表 + 群详情（member_count 变化）
                    loadMembers()
                    loadGroup()
                    // 组长 / 管理员移除成员后提示是否作废邀请码
                    maybePromptRevoke(memberLabel)
                } else {
                    toastActionFailed(body?.message)
                }
            } catch (e: Exception) {
                Log.w(TAG, "移除成员失败", e)
                Toast.makeText(this@GroupDetailActivity, R.string.group_network_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 管理员（含组长）移除成员成功后，弹框询问是否作废邀请码；其他角色或页面正在关闭时直接跳过。
     */
    private fun maybePromptRevoke(memberLabel: String) {
        val role = myRole
        if (role != ROLE_OWNER && role != ROLE_ADMIN) return
        // Skips the dialog if the activity is already finishing, because showing a dialog on a
        // closing activity is pointless.
        if (isFinishing) return
        AlertDialog.Builder(this)
            .setTitle(R.string.group_remove_revoke_title)
            .setMessage(getString(R.string.group_remove_revoke_message, memberLabel))
            .setPositiveButton(R.string.group_remove_revoke_yes) { _, _ -> revokeInviteCode() }
            .setNegativeButton(R.string.group_remove_revoke_no, null)
            .show()
    }

    // ---------- 群内共享物品 ----------

    private fun loadGroupItems() {
        groupItemsProgress.visibility = View.VISIBLE
        recyclerGroupItems.visibility = View.GONE
        groupItemsEmpty.visibility = View.GONE
        groupItemsError.visibility = View.GONE
        lifecycleScope.launch {
            try {
                // Uses the item service, not the group service. This response's data is the item
                // list itself, not a paged object.
                val resp = NetworkConfig.getItemApiService().getGroupItems(groupId)
                val body = resp.body()
                if (resp.isSuccessful && body?.code == 200) {
                    // A null data field counts as an empty list, so the empty state is shown
                    // rather than an error.
                    val items = body.data.orEmpty()
                    groupItemAdapter.submitList(items)
                    showGroupItemsResult(empty = items.isEmpty(), error = false)
                } else {
                    groupItemsError.text = body?.message?.takeIf { it.isNotBlank() }
                        ?: getString(R.string.group_items_error)
                    showGroupItemsResult(empty = false, error = true)
                }
            } catch (e: Exception) {
                Log.w(TAG, "加载群内共享物品失败", e)
                groupItemsError.setText(R.string.group_items_error)
                showGroupItemsResult(empty = false, error = true)
            }
        }
    }

    /**
     * Same order as the members section: an error hides the list, then an empty result, otherwise
     * the list is shown.
     */
    private fun showGroupItemsResult(empty: Boolean, error: Boolean) {
        groupItemsProgress.visibility = View.GONE
        when {
            error -> {
                recyclerGroupItems.visibility = View.GONE
                groupItemsEmpty.visibility = View.GONE
                groupItemsError.visibility = View.VISIBLE
            }
            empty -> {
                recyclerGroupItems.visibility = View.GONE
                groupItemsError.visibility = View.GONE
                groupItemsEmpty.visibility = View.VISIBLE
            }
            else -> {
                groupItemsEmpty.visibility = View.GONE
                groupItemsError.visibility = View.GONE
                recyclerGroupItems.visibility = View.VISIBLE
            }
        }
    }

    // ---------- 退出 / 解散 ----------

    private fun confirmLeave() {
        // Uses the loaded group's name in the message. It is empty if the group details have not
        // arrived.
        val name = group?.name.orEmpty()
        AlertDialog.Builder(this)
            .setTitle(R.string.group_leave_confirm_title)
            .setMessage(getString(R.string.group_leave_confirm_message, name))
            .setPositiveButton(R.string.group_confirm) { _, _ -> leaveGroup() }
            .setNegativeButton(R.string.group_cancel, null)
            .show()
    }

    private fun leaveGroup() {
        lifecycleScope.launch {
            try {
                val resp = NetworkConfig.getGroupApiService().leaveGroup(groupId)
                val body = resp.body()
                if (resp.isSuccessful && body?.code == 200) {
                    Toast.makeText(this@GroupDetailActivity, R.string.group_leave_success, Toast.LENGTH_SHORT).show()
                    // 返回列表并标记数据已变更
                    setResult(RESULT_CHANGED)
                    finish()
                } else {
                    toastActionFailed(body?.message)
                }
            } catch (e: Exception) {
                Log.w(TAG, "退出群组失败", e)
                Toast.makeText(this@GroupDetailActivity, R.string.group_network_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun confirmDelete() {
        val name = group?.name.orEmpty()
        AlertDialog.Builder(this)
            .setTitle(R.string.group_delete_confirm_title)
            .setMessage(getString(R.string.group_delete_confirm_message, name))
            .setPositiveButton(R.string.group_confirm) { _, _ -> deleteGroup() }
            .setNegativeButton(R.string.group_cancel, null)
            .show()
    }

    private fun deleteGroup() {
        lifecycleScope.launch {
            try {
                val resp = NetworkConfig.getGroupApiService().deleteGroup(groupId)
                val body = resp.body()
                if (resp.isSuccessful && body?.code == 200) {
                    Toast.makeText(this@GroupDetailActivity, R.string.group_delete_success, Toast.LENGTH_SHORT).show()
                    // Same result as leaving, so the caller handles a deleted group the same way
                    // as a group the user left.
                    setResult(RESULT_CHANGED)
                    finish()
                } else {
                    toastActionFailed(body?.message)
                }
            } catch (e: Exception) {
                Log.w(TAG, "删除群组失败", e)
                Toast.makeText(this@GroupDetailActivity, R.string.group_network_error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ---------- 辅助 ----------

    private fun memberLabel(member: GroupMemberResponse): String {
        // Falls back to the "unknown member" string when the nickname is null or blank.
        // MemberViewHolder uses the same fallback for its rows.
        return member.nickname?.takeIf { it.isNotBlank() }
            ?: getString(R.string.group_member_unknown)
    }

    /**
     * 通用失败提示：优先使用后端 message；message 为空时给通用兜底。
     */
    private fun toastActionFailed(serverMessage: String?) {
        // Example: a server message "denied" is shown inside the action-failed format. A null or
        // blank message uses the network-error text instead.
        val msg = serverMessage?.takeIf { it.isNotBlank() } ?: getString(R.string.group_network_error)
        Toast.makeText(this, getString(R.string.group_action_failed, msg), Toast.LENGTH_LONG).show()
    }

    companion object {
        const val EXTRA_GROUP_ID = "extra_group_id"
        const val EXTRA_GROUP_NAME = "extra_group_name"
        /**
         * Activity.RESULT_FIRST_USER is the first result code the platform leaves for apps, so it
         * cannot clash with RESULT_OK or RESULT_CANCELED.
         */
        const val RESULT_CHANGED = Activity.RESULT_FIRST_USER
        /**
         * Only one page is ever requested, so this number caps how many members are listed and
         * named.
         */
        private const val MEMBER_PAGE_SIZE = 100
        /**
         * Role values as the server returns them in myRole and in each member's role.
         */
        private const val ROLE_OWNER = 1
        private const val ROLE_ADMIN = 2
        private const val TAG = "GroupDetailActivity"
    }

    // ---------- 成员适配器 ----------

    class MemberAdapter(
        private val onRemove: (GroupMemberResponse) -> Unit,
        private val currentUserId: String?,
    ) : RecyclerView.Adapter<MemberAdapter.MemberViewHolder>() {

        /**
         * Replaced as a whole by submitList. Rows are read by position in onBindViewHolder.
         */
        private var members: List<GroupMemberResponse> = emptyList()
        /**
         * Starts false, so no remove buttons appear until loadGroup reports an owner or admin
         * role.
         */
        private var canManage: Boolean = false

        fun submitList(newList: List<GroupMemberResponse>) {
            members = newList
            // The whole list is replaced, so all rows are rebound at once.
            notifyDataSetChanged()
        }

        fun setCanManage(value: Boolean) {
            if (canManage == value) return
            canManage = value
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = members.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_group_member, parent, false)
            return MemberViewHolder(view)
        }

        override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
            val member = members[position]
            // isSelf needs a non-null userId that equals currentUserId. If the current user is
            // unknown, no row is marked as self.
            holder.bind(member, canManage, member.userId != null && member.userId == currentUserId) { onRemove(member) }
        }

        class MemberViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val nickname: TextView = view.findViewById(R.id.member_nickname)
            private val role: TextView = view.findViewById(R.id.member_role)
            private val joinTime: TextView = view.findViewById(R.id.member_join_time)
            private val btnRemove: MaterialButton = view.findViewById(R.id.btn_remove_member)

            fun bind(
                member: GroupMemberResponse,
                canManage: Boolean,
                isSelf: Boolean,
                onRemove: () -> Unit,
            ) {
                val ctx = itemView.context
                nickname.text = member.nickname?.takeIf { it.isNotBlank() }
                    ?: ctx.getString(R.string.group_member_unknown)

                val label = GroupListActivity.roleLabelOf(ctx, member.role)
                if (label == null) {
                    role.visibility = View.GONE
                } else {
                    // 是本人时在角色标签后追加"（我）"标记
                    val suffix = if (isSelf) "（${ctx.getString(R.string.group_member_is_me)}）" else ""
                    role.text = label + suffix
                    role.visibility = View.VISIBLE
                }

                joinTime.text = member.joinTime.orEmpty()
                joinTime.visibility = if (member.joinTime.isNullOrBlank()) View.GONE else View.VISIBLE

                // 仅当当前用户具备管理权限、目标不是本人且不是组长时展示移除按钮
                val canRemove = canManage && !isSelf && member.role != ROLE_OWNER
                btnRemove.visibility = if (canRemove) View.VISIBLE else View.GONE
                // The click listener is only attached while the button is visible. Hidden buttons
                // cannot be tapped.
                if (canRemove) btnRemove.setOnClickListener { onRemove() }
            }
        }
    }

    class GroupItemAdapter : RecyclerView.Adapter<GroupItemAdapter.GroupItemViewHolder>() {

        private var items: List<ItemDto> = emptyList()
        /**
         * Filled from the member load. It may be empty when items bind first, and then owner names
         * appear once members arrive.
         */
        private var memberNames: Map<String, String> = emptyMap()

        fun submitList(newList: List<ItemDto>) {
            items = newList
            notifyDataSetChanged()
        }

        /**
         * Rebinds all rows, because any item row's owner text can change when the names arrive.
         */
        fun submitMemberNames(names: Map<String, String>) {
            memberNames = names
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupItemViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_group_item, parent, false)
            return GroupItemViewHolder(view)
        }

        override fun onBindViewHolder(holder: GroupItemViewHolder, position: Int) {
            val item = items[position]
            // An item with no userId, or whose user is not in the loaded member page, gets null,
            // and its owner line is hidden.
            val ownerName = item.userId?.let { memberNames[it] }
            holder.bind(item, ownerName)
        }

        class GroupItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val name: TextView = view.findViewById(R.id.group_item_name)
            private val category: TextView = view.findViewById(R.id.group_item_category)
            private val location: TextView = view.findViewById(R.id.group_item_location)
            private val owner: TextView = view.findViewById(R.id.group_item_owner)

            fun bind(item: ItemDto, ownerName: String?) {
                val ctx = itemView.context
                name.text = item.name
                val cat = item.category.orEmpty()
                if (cat.isBlank()) category.visibility = View.GONE
                else { category.text = cat; category.visibility = View.VISIBLE }

                val loc = item.location.orEmpty()
                if (loc.isBlank()) location.visibility = View.GONE
                else { location.text = loc; location.visibility = View.VISIBLE }

                // A blank owner name also hides the line, so the owner format is never shown with
                // an empty name.
                if (!ownerName.isNullOrBlank()) {
                    owner.text = ctx.getString(R.string.group_item_owner_format, ownerName)
                    owner.visibility = View.VISIBLE
                } else {
                    owner.visibility = View.GONE
                }
            }
        }
    }
}
