/*
 * Builds the settings screen, where each row shows a current value and opens a dialog to change
 * it. onCreate creates the preference managers, applies the theme before inflating the layout, and
 * then runs one setup method per row. Theme and font size changes recreate the activity; onResume
 * also recreates it when ThemeManager reports a change. Server-backed rows (membership, groups,
 * schedules, AI usage, agent mode) fill themselves in from lifecycleScope coroutines and keep the
 * layout's text when a call fails. Edits are saved locally first and then pushed through
 * SettingsSyncManager, while backup export and import go through the SAF document launchers to
 * BackupManager.
 */
package com.example.itemfinder

import android.os.Bundle
import android.text.InputFilter
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.example.itemfinder.auth.AuthService
import com.example.itemfinder.auth.LoginActivity
import com.example.itemfinder.data.repository.ItemRepository
import com.example.itemfinder.network.AgentAvailability
import com.example.itemfinder.network.AgentClient
import com.example.itemfinder.network.NetworkConfig
import com.example.itemfinder.network.NetworkResult
import com.example.itemfinder.service.AgentModePrefs
import com.example.itemfinder.service.AgentModeRoute
import com.example.itemfinder.service.BackupManager
import com.example.itemfinder.service.SettingsSyncManager
import com.example.itemfinder.ui.home.HomeStyle
import com.example.itemfinder.ui.home.HomeStylePrefs
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.theme.FontSizeManager
import com.example.itemfinder.ui.theme.ThemeManager
import com.example.itemfinder.ui.util.UserPreferencesManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * 设置Activity
 */
class SettingsActivity : BaseActivity() {
    
    /**
     * Set in onCreate and never read elsewhere in this class; BackupManager gets the repository
     * straight from the application object.
     */
    private lateinit var itemRepository: ItemRepository
    /**
     * Built in onCreate, so the launcher callbacks below only use it after onCreate has run.
     */
    private lateinit var backupManager: BackupManager
    private lateinit var themeManager: ThemeManager
    private lateinit var fontSizeManager: FontSizeManager
    private lateinit var authService: AuthService
    private lateinit var userPreferencesManager: UserPreferencesManager
    
    /**
     * Registered as a property initializer so registration happens before the activity is started,
     * which the Activity Result API requires. The launcher is launched with a suggested file name,
     * and the uri is null when the user cancels the picker, so nothing runs in that case.
     */
    private val pickExportUri = registerForActivityResult(
        // Activity 1.3's CreateDocument takes no MIME type; the intent gets it here instead.
        object : ActivityResultContracts.CreateDocument() {
            override fun createIntent(context: android.content.Context, input: String) =
                super.createIntent(context, input).setType("application/json")
        }
    ) { uri ->
        if (uri != null) {
            // Export runs in a coroutine because exportData is a suspend call; the toast picks its
            // text from the returned Boolean.
            lifecycleScope.launch {
                val success = backupManager.exportData(uri)
                Toast.makeText(
                    this@SettingsActivity,
                    if (success) R.string.export_success else R.string.export_failed,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
    
    /**
     * OpenDocument takes an array of MIME types when launched; here the import button restricts it
     * to JSON. A null uri (picker dismissed) is ignored.
     */
    private val pickImportUri = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) {
            lifecycleScope.launch {
                // importData reports success as a Boolean. This screen's rows are not re-rendered
                // after an import.
                val success = backupManager.importData(uri)
                Toast.makeText(
                    this@SettingsActivity,
                    if (success) R.string.import_success else R.string.import_failed,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }
    
    /**
     * themeManager is always initialized here because onResume follows onCreate. When the theme
     * changed while this screen was in the background, recreate() rebuilds it with the new theme.
     */
    override fun onResume() {
        super.onResume()
        // 检查主题是否需要重新应用
        if (themeManager.isThemeChanged()) {
            recreate()
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The managers must exist before applyCurrentTheme and before any setup method that reads
        // them.
        themeManager = ThemeManager(this)
        fontSizeManager = FontSizeManager(this)
        authService = AuthService.getInstance(this)
        userPreferencesManager = UserPreferencesManager(this)
        
        // 应用当前主题
        themeManager.applyCurrentTheme(this)
        
        // The theme is applied before this call so the inflated views use it.
        setContentView(R.layout.activity_settings)
        
        // 初始化仓库和备份管理器
        val app = application as ItemFinderApplication
        itemRepository = app.itemRepository
        // Both fields share the single repository held by the application.
        backupManager = BackupManager(this, app.itemRepository)
        
        // 设置返回按钮点击事件
        findViewById<android.view.View>(R.id.btn_back)?.setOnClickListener {
            // Routes through the back dispatcher so any registered back callbacks run, the same
            // path as onSupportNavigateUp.
            onBackPressedDispatcher.onBackPressed()
        }

        // 设置昵称设置
        setupNicknameSettings()

        // 设置 AI 用量展示
        setupAiUsage()

        // 设置智能体模式（按服务端可用性控制入口显隐）
        setupAgentModeSettings()

        // 设置会员入口
        setupMembershipEntry()

        // 设置分组入口
        setupGroupsEntry()

        // 设置定时任务入口
        setupSchedulesEntry()

        // 设置首页样式
        setupHomeStyleSettings()

        // 设置主题设置
        setupThemeSettings()
        
        // 设置字体大小设置
        setupFontSizeSettings()
        
        // 设置数据管理
        setupDataManagement()
        
        // 设置账号管理
        setupAccountManagement()
        
        // 设置版本信息
        setupVersionInfo()
    }
    
    /**
     * 设置版本信息
     */
    private fun setupVersionInfo() {
        val versionTextView = findViewById<TextView>(R.id.version_text)
        // The version shown is the build's version name, formatted into the R.string.version template.
        val version = BuildConfig.VERSION_NAME
        versionTextView?.text = getString(R.string.version, version)
    }

    /**
     * 设置会员入口（展示当前会员状态，点击跳转到会员页）
     */
    private fun setupMembershipEntry() {
        // The click handler is set at once; the status text below fills in later from the network.
        findViewById<android.view.View>(R.id.membership_row)?.setOnClickListener {
            startActivity(android.content.Intent(this, MembershipActivity::class.java))
        }
        val valueView = findViewById<TextView>(R.id.membership_entry_value)
        lifecycleScope.launch {
            try {
                val resp = NetworkConfig.membershipApiService.checkPremium()
                val body = resp.body()
                // Only an HTTP success with body code 200 counts. data == true shows premium, and
                // false or null shows free.
                if (resp.isSuccessful && body?.code == 200) {
                    valueView.text = if (body.data == true) {
                        getString(R.string.membership_entry_premium)
                    } else {
                        getString(R.string.membership_status_free)
                    }
                } else {
                    // An HTTP error or a non-200 code also shows the free label, unlike the groups
                    // and schedules rows, which keep their text in that case.
                    valueView.text = getString(R.string.membership_status_free)
                }
            } catch (_: Exception) {
                // 静默失败：保留默认提示文字
            }
        }
    }

    /**
     * 设置分组入口（点击进入分组列表）
     */
    private fun setupGroupsEntry() {
        findViewById<android.view.View>(R.id.groups_row)?.setOnClickListener {
            startActivity(android.content.Intent(this, GroupListActivity::class.java))
        }
        val valueView = findViewById<TextView>(R.id.groups_entry_value)
        lifecycleScope.launch {
            try {
                // Asks for a page of size 1 (page argument 1) only to read the total count.
                val resp = NetworkConfig.groupApiService.getGroups(1, 1)
                val body = resp.body()
                if (resp.isSuccessful && body?.code == 200) {
                    // The data is read as PagedResult; a wrong type throws and is swallowed below.
                    // A null total becomes 0, so 0 shows group_entry_none and, for example, 3 is
                    // formatted into group_entry_count. A non-200 response leaves the text
                    // unchanged.
                    val total = body.data?.total ?: 0L
                    valueView.text = if (total > 0) {
                        getString(R.string.group_entry_count, total)
                    } else {
                        getString(R.string.group_entry_none)
                    }
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * 设置定时任务入口（点击进入定时任务列表）
     */
    private fun setupSchedulesEntry() {
        findViewById<android.view.View>(R.id.schedules_row)?.setOnClickListener {
            startActivity(android.content.Intent(this, ScheduleListActivity::class.java))
        }
        val valueView = findViewById<TextView>(R.id.schedules_entry_value)
        lifecycleScope.launch {
            try {
                // 只取第一页，total 作为数量显示
                val resp = NetworkConfig.scheduleApiService.getSchedules(0, 1)
                val body = resp.body()
                if (resp.isSuccessful && body?.code == 200) {
                    // Same total handling as the groups row: null counts as 0, 0 shows the "none"
                    // string, and a positive count is formatted into schedule_entry_count.
                    val total = body.data?.total ?: 0L
                    valueView.text = if (total > 0) {
                        getString(R.string.schedule_entry_count, total)
                    } else {
                        getString(R.string.schedule_entry_none)
                    }
                }
            } catch (_: Exception) { }
        }
    }

    /**
     * 设置 AI 用量展示（从服务端获取今日已用次数）
     */
    private fun setupAiUsage() {
        val valueView = findViewById<TextView>(R.id.ai_usage_value)
        lifecycleScope.launch {
            try {
                // Any failure, whether HTTP, a non-200 code, null data or an exception, leaves the
                // layout's default text.
                val resp = NetworkConfig.aiApiService.getTodayUsage()
                if (resp.isSuccessful) {
                    val api = resp.body()
                    if (api?.code == 200 && api.data != null) {
                        val data = api.data
                        // Shows used/limit with a fixed Chinese unit; for example, count 3 and
                        // limit 10 show "3/10 次".
                        valueView.text = "${data.count}/${data.limit} 次"
                    }
                }
            } catch (_: Exception) {
                // 静默失败：保留默认提示文字
            }
        }
    }

    /**
     * 智能体模式：按服务端可用性决定是否展示；展示时显示当前模式并提供切换入口。
     * 切换只持久化到本地。
     */
    private fun setupAgentModeSettings() {
        // Without the card in the layout, nothing here runs, including the availability call.
        val card = findViewById<android.view.View>(R.id.agent_mode_card) ?: return
        val valueView = findViewById<TextView>(R.id.agent_mode_value)
        lifecycleScope.launch {
            val availability = try {
                // CancellationException is rethrown so leaving the screen still cancels the
                // coroutine. Any other failure becomes a null availability, which is passed on to
                // AgentModeRoute.
                AgentClient.getInstance(this@SettingsActivity).getAvailability().get()
            } catch (e: Exception) { if (e is CancellationException) throw e; null }
            // When the route says the row is hidden, the card's visibility is left as it is and no
            // click handler is set.
            if (!AgentModeRoute.settingsVisible(availability)) return@launch // 不可见则整行不展示
            renderAgentMode(valueView, availability)
            card.visibility = android.view.View.VISIBLE
            // availability is captured once, so every dialog opened later uses this value and does
            // not fetch it again.
            findViewById<android.view.View>(R.id.agent_mode_row)?.setOnClickListener {
                // 不可用的模式置灰并注明
                val options = AgentModeRoute.options(availability)
                // Each item is the label and description on two lines; disabled modes get an
                // "unavailable" marker after the label.
                val items = options.map { o ->
                    if (o.enabled) "${o.mode.label}\n${o.mode.description}"
                    else "${o.mode.label}（暂不可用）\n${o.mode.description}"
                }.toTypedArray()
                val adapter = object : ArrayAdapter<String>(
                    this@SettingsActivity, android.R.layout.select_dialog_singlechoice, items
                ) {
                    // isEnabled blocks clicks on disabled rows, and getView greys their views.
                    // areAllItemsEnabled returning false makes the list consult isEnabled per row.
                    override fun isEnabled(position: Int): Boolean = options[position].enabled

                    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                        super.getView(position, convertView, parent).apply {
                            isEnabled = options[position].enabled
                        }

                    override fun areAllItemsEnabled(): Boolean = false
                }
                // 预选当前保存的模式
                val current = options.indexOfFirst { it.mode == AgentModePrefs.get(this@SettingsActivity) }
                // current is -1 when the saved mode is not among the options, and then the dialog
                // opens with nothing checked.
                AlertDialog.Builder(this@SettingsActivity)
                    .setTitle(R.string.agent_mode_settings)
                    .setSingleChoiceItems(adapter, current) { d, which ->
                        d.dismiss()
                        // This check repeats the adapter's rule, so a disabled mode is never saved
                        // even if a click on it is reported.
                        if (options[which].enabled) {
                            // Saved only locally; no server push is made for this setting, unlike
                            // theme, font size and nickname.
                            AgentModePrefs.set(this@SettingsActivity, options[which].mode)
                            renderAgentMode(valueView, availability)
                        }
                    }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
        }
    }

    /**
     * The summary combines the saved mode with the availability captured when the screen opened.
     */
    private fun renderAgentMode(valueView: TextView, availability: AgentAvailability?) {
        valueView.text = AgentModeRoute.summary(
            AgentModePrefs.get(this), availability
        )
    }

    /**
     * 设置昵称设置。昵称是账号级属性，本地编辑后同步到服务端。
     */
    private fun setupNicknameSettings() {
        // Unlike most rows, these lookups are used without null checks, so both views must exist
        // in the layout.
        val nicknameValueView = findViewById<TextView>(R.id.nickname_value)
        val nicknameRow = findViewById<android.view.View>(R.id.nickname_row)

        // 初始化显示
        nicknameValueView.text = userPreferencesManager.nickname

        nicknameRow.setOnClickListener {
            // The editor is rebuilt on every click, so it always opens with the currently saved
            // nickname.
            val editText = EditText(this).apply {
                setText(userPreferencesManager.nickname)
                hint = getString(R.string.nickname_dialog_hint)
                maxLines = 1
                // Input is capped at 20 characters. The padding values are raw pixels, not dp.
                filters = arrayOf(InputFilter.LengthFilter(20))
                setPadding(48, 32, 48, 32)
            }

            AlertDialog.Builder(this)
                .setTitle(R.string.nickname_dialog_title)
                .setView(editText)
                .setPositiveButton("确定") { _, _ ->
                    val newNickname = editText.text.toString().trim()
                    // Trimming first means whitespace-only input becomes empty and is ignored: the
                    // dialog closes and nothing is saved.
                    if (newNickname.isNotEmpty()) {
                        // The nickname is saved and shown locally before the server calls, so a
                        // failed sync does not lose the edit.
                        userPreferencesManager.nickname = newNickname
                        nicknameValueView.text = newNickname
                        Toast.makeText(this, R.string.nickname_updated, Toast.LENGTH_SHORT).show()
                        syncNicknameToServer(newNickname)
                        SettingsSyncManager.pushSettingsInBackground(this)
                    }
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    /**
     * Runs in lifecycleScope, so the call is cancelled if the screen is destroyed. Success does
     * nothing; on Error only a toast is shown, and the local value stays.
     */
    private fun syncNicknameToServer(nickname: String) {
        lifecycleScope.launch {
            when (authService.updateProfile(nickname)) {
                is NetworkResult.Success<*> -> Unit
                is NetworkResult.Error -> {
                    Toast.makeText(
                        this@SettingsActivity,
                        "昵称已保存到本地，服务端同步失败，稍后会自动重试",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
    }
    
    /**
     * 设置首页样式选择
     */
    private fun setupHomeStyleSettings() {
        // 样式：当前值常显
        val homeValueView = findViewById<TextView>(R.id.home_style_value)
        renderHomeStyleValue(homeValueView)
        findViewById<android.view.View>(R.id.home_style_row)?.setOnClickListener {
            // The adapter positions, the labels and the selection index all come from this one
            // entries list, so they stay in the same order.
            val registeredStyles = HomeStyle.entries
            // Styles that are not available are shown through the coming-soon template, which
            // wraps the style's label.
            val items = registeredStyles.map { style ->
                if (style.available) getString(style.labelRes)
                else getString(R.string.home_style_coming_soon, getString(style.labelRes))
            }.toTypedArray()  // 不可用的项置灰

            // Uses the same disable-and-grey adapter pattern as the agent mode dialog, keyed on
            // each style's available flag.
            val adapter = object : ArrayAdapter<String>(
                this@SettingsActivity,
                android.R.layout.select_dialog_singlechoice,
                items,
            ) {
                // 不可用项置灰且不可选
                override fun isEnabled(position: Int): Boolean = registeredStyles[position].available

                override fun getView(position: Int, convertView: android.view.View?,
                                     parent: android.view.ViewGroup): android.view.View =
                    super.getView(position, convertView, parent).apply {
                        isEnabled = registeredStyles[position].available
                    }

                override fun areAllItemsEnabled(): Boolean = false
            }

            // indexOf returns -1 when the saved style is not in the list, which leaves nothing
            // checked.
            AlertDialog.Builder(this)
                .setTitle(R.string.home_style_settings)
                .setSingleChoiceItems(adapter, registeredStyles.indexOf(HomeStylePrefs.get(this))) { dialog, which ->
                    dialog.dismiss()
                    val target = registeredStyles[which]
                    // The row is re-rendered only when set returns true.
                    if (HomeStylePrefs.set(this, target)) {
                        renderHomeStyleValue(homeValueView)
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    /**
     * Reads the saved style again instead of reusing the chosen one, so the row shows what was
     * actually stored.
     */
    private fun renderHomeStyleValue(homeValueView: TextView) {
        val v = HomeStylePrefs.get(this)
        homeValueView.text = getString(v.labelRes)
    }

    /**
     * 设置主题设置
     */
    private fun setupThemeSettings() {
        val themeValueView = findViewById<TextView>(R.id.theme_value)
        val themeRow = findViewById<android.view.View>(R.id.theme_row)
        
        // 初始化显示
        renderThemeValue(themeValueView)
        
        // Unlike the nickname row, a missing theme row is simply skipped.
        themeRow?.setOnClickListener {
            val themes = arrayOf(
                getString(R.string.theme_warm),
                getString(R.string.theme_neutral)
            )
            // Position i in themes corresponds to stored value themeValues[i]; for example,
            // picking the second item stores 1 (neutral).
            val themeValues = intArrayOf(0, 1)
            val currentTheme = themeManager.currentTheme
            
            // A stored value outside 0 and 1 gives -1, so no item is checked.
            val checkedItem = themeValues.indexOf(currentTheme)
            
            AlertDialog.Builder(this)
                .setTitle(R.string.theme_settings)
                .setSingleChoiceItems(themes, checkedItem) { dialog, which ->
                    dialog.dismiss()
                    val selectedTheme = themeValues[which]
                    // Choosing the current theme again does nothing, which avoids a needless push
                    // and recreate.
                    if (selectedTheme != themeManager.currentTheme) {
                        // The order is save, then push, then recreate, so the recreated screen and
                        // the push both see the new value.
                        themeManager.setTheme(selectedTheme)
                        // 主题变更推送到服务端
                        SettingsSyncManager.pushSettingsInBackground(this)
                        // 重新创建Activity以应用主题
                        recreate()
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }
    
    /**
     * 渲染主题值显示
     */
    private fun renderThemeValue(themeValueView: TextView) {
        // Only 1 maps to neutral; 0 or any other value displays as warm.
        themeValueView.text = getString(
            when (themeManager.currentTheme) {
                1 -> R.string.theme_neutral
                else -> R.string.theme_warm
            }
        )
    }
    
    /**
     * 设置字体大小设置
     */
    private fun setupFontSizeSettings() {
        val fontSizeValueView = findViewById<TextView>(R.id.font_size_value)
        val fontSizeRow = findViewById<android.view.View>(R.id.font_size_row)
        
        // 初始化显示
        renderFontSizeValue(fontSizeValueView)
        
        fontSizeRow?.setOnClickListener {
            val fontSizes = arrayOf(
                getString(R.string.font_size_small),
                getString(R.string.font_size_medium),
                getString(R.string.font_size_large)
            )
            // These keys are what FontSizeManager stores; they line up by position with the labels
            // above.
            val fontSizeValues = arrayOf(
                "small",
                "medium",
                "large"
            )
            val currentFontSize = fontSizeManager.getCurrentFontSize()
            
            // An unknown stored key gives -1, so nothing is checked, although renderFontSizeValue
            // shows it as medium.
            val checkedItem = fontSizeValues.indexOf(currentFontSize)
            
            AlertDialog.Builder(this)
                .setTitle(R.string.font_size_settings)
                .setSingleChoiceItems(fontSizes, checkedItem) { dialog, which ->
                    dialog.dismiss()
                    val selectedFontSize = fontSizeValues[which]
                    // Only a real change saves, pushes the setting and recreates the activity;
                    // reselecting the current size just closes the dialog.
                    if (selectedFontSize != fontSizeManager.getCurrentFontSize()) {
                        fontSizeManager.setFontSize(selectedFontSize)
                        // 字号变更推送到服务端
                        SettingsSyncManager.pushSettingsInBackground(this)
                        // 重新创建Activity以应用字体大小
                        recreate()
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }
    
    /**
     * 渲染字体大小值显示
     */
    private fun renderFontSizeValue(fontSizeValueView: TextView) {
        // "small" and "large" map directly; any other stored value, including "medium", shows the
        // medium label.
        val currentFontSize = fontSizeManager.getCurrentFontSize()
        fontSizeValueView.text = getString(
            when (currentFontSize) {
                "small" -> R.string.font_size_small
                "large" -> R.string.font_size_large
                else -> R.string.font_size_medium
            }
        )
    }
    
    /**
     * 设置数据管理
     */
    private fun setupDataManagement() {
        // 导出按钮
        findViewById<android.view.View>(R.id.btn_export).setOnClickListener {
            // The argument is the file name the document picker suggests; the user can rename it.
            pickExportUri.launch("backup.json")
        }
        
        // 导入按钮
        findViewById<android.view.View>(R.id.btn_import).setOnClickListener {
            // Only JSON documents are offered for import.
            pickImportUri.launch(arrayOf("application/json"))
        }
    }
    
    /**
     * 设置账号管理
     */
    private fun setupAccountManagement() {
        // 退出登录按钮
        findViewById<android.view.View>(R.id.btn_logout).setOnClickListener {
            // Logout always goes through a confirmation dialog first.
            showLogoutConfirmDialog()
        }
    }
    
    /**
     * 显示退出登录确认对话框
     */
    private fun showLogoutConfirmDialog() {
        // Choosing cancel closes the dialog and leaves the session unchanged.
        AlertDialog.Builder(this)
            .setTitle("退出登录")
            .setMessage("确定要退出登录吗？")
            .setPositiveButton("确定") { _, _ ->
                performLogout()
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    /**
     * 执行退出登录操作
     */
    private fun performLogout() {
        // logout runs in a coroutine; any exception it throws skips the navigation and shows its
        // message in a toast instead.
        lifecycleScope.launch {
            try {
                // 调用退出登录方法
                authService.logout()
                
                // 显示退出成功提示
                Toast.makeText(
                    this@SettingsActivity,
                    "已退出登录",
                    Toast.LENGTH_SHORT
                ).show()
                
                // 跳转到登录界面
                val intent = Intent(this@SettingsActivity, LoginActivity::class.java)
                // NEW_TASK together with CLEAR_TASK clears the existing task, so back from the
                // login screen cannot return to an activity that needs a signed-in user.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                // Finishing here also removes this screen if the cleared task has not yet torn it
                // down.
                finish()
                
            } catch (e: Exception) {
                // 显示错误信息
                Toast.makeText(
                    this@SettingsActivity,
                    "退出登录失败: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
    
    /**
     * The toolbar's up arrow behaves exactly like the back button and reports the event as
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
