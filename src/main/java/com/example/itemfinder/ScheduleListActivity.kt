/*
 * Lists the user's scheduled reminders and lets the user create, edit, enable or disable and
 * delete them through ScheduleApiService. It is opened from the Settings schedules row and from a
 * reminder notification. Every change that succeeds is mirrored into the device alarms through
 * ScheduleReminderScheduler (sync for a created, edited or toggled schedule, cancel for a deleted
 * one), and a full load rebuilds them all. A banner shows while notifications or exact alarms are
 * not allowed; tapping it asks for the notification permission or opens the exact-alarm setting.
 */
package com.example.itemfinder

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.itemfinder.auth.AuthEventBus
import com.example.itemfinder.databinding.ActivityScheduleListBinding
import com.example.itemfinder.databinding.ItemScheduleBinding
import com.example.itemfinder.network.ApiResponse
import com.example.itemfinder.network.NetworkConfig
import com.example.itemfinder.network.ScheduleCreateRequest
import com.example.itemfinder.network.ScheduleCronPreset
import com.example.itemfinder.network.ScheduleResponse
import com.example.itemfinder.network.ScheduleTaskType
import com.example.itemfinder.network.ScheduleUpdateRequest
import com.example.itemfinder.schedule.ScheduleReminderScheduler
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.theme.ThemeManager
import kotlinx.coroutines.launch
import retrofit2.Response

/**
 * Rows come from fetchAll, which pages through the server. loadSchedules hands that full list
 * first to the alarm rebuild and then to ScheduleAdapter, whose items list is the screen's only
 * copy of the schedules. Row taps lead to toggle, confirmDelete and showEditDialog, and all three
 * send their write through submit. submit guards every write with one shared submitting flag, so
 * only one request runs at a time. On success, toggle, delete and an edit that returns a schedule
 * patch the adapter in place by id; a create, or an edit that returns nothing, reloads the whole
 * list instead.
 */
class ScheduleListActivity : BaseActivity() {

    companion object {
        private const val TAG = "ScheduleListActivity"
        private const val PAGE_SIZE = 50
        /**
         * With 50 records per page and at most 20 pages, fetchAll reads no more than 1000
         * schedules, and any beyond that are neither listed nor passed to the alarm rebuild.
         */
        private const val MAX_PAGES = 20

        /** 任务类型与中文名。 */
        private val TASK_TYPES = listOf(
            ScheduleTaskType.INVENTORY_CHECK to "提醒盘点",
            ScheduleTaskType.MAINTENANCE to "保养提醒",
            ScheduleTaskType.EXPIRY_WARNING to "有效期预警",
            ScheduleTaskType.CLEANUP to "清理提醒",
            ScheduleTaskType.CUSTOM to "自定义",
        )
    }

    private lateinit var themeManager: ThemeManager
    private lateinit var binding: ActivityScheduleListBinding
    /**
     * Built together with the activity because ScheduleAdapter is an inner class whose rows call
     * back into toggle, confirmDelete and showEditDialog.
     */
    private val adapter = ScheduleAdapter()

    /** 操作提交中：防重复点击。 */
    private var submitting = false

    /**
     * Registered as a field initializer because an activity result launcher must be registered
     * before the activity reaches STARTED; registering one later throws.
     */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) Toast.makeText(this, R.string.schedule_permission_denied_notify, Toast.LENGTH_LONG).show()
            // Runs whether or not the permission was granted, so a grant hides the banner unless
            // exact alarms are still not allowed.
            refreshPermissionBanner()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        themeManager = ThemeManager(this)
        themeManager.applyCurrentTheme(this)
        super.onCreate(savedInstanceState)
        binding = ActivityScheduleListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        binding.btnCreateSchedule.setOnClickListener { showEditDialog(null) }
        binding.schedulesPermissionBanner.setOnClickListener { fixPermissions() }
        binding.recyclerSchedules.layoutManager = LinearLayoutManager(this)
        binding.recyclerSchedules.adapter = adapter

        // The collector lives in lifecycleScope, so it stops when the activity is destroyed; a
        // LoginRequired event from anywhere in the app sends this screen to returnToLogin.
        lifecycleScope.launch {
            AuthEventBus.events.collect { event ->
                when (event) {
                    is AuthEventBus.AuthEvent.LoginRequired -> returnToLogin()
                }
            }
        }
        // The list is loaded here, after a create and after an edit that returns no data; onResume
        // does not reload, so coming back to this screen shows the list as it was last loaded
        // unless recreate reruns onCreate.
        loadSchedules()
    }

    override fun onResume() {
        super.onResume()
        // recreate rebuilds the activity, which runs onCreate again and therefore also reloads the
        // list under the new theme.
        if (themeManager.isThemeChanged()) recreate()
        // The user may come back from the system settings with a permission changed.
        refreshPermissionBanner()
    }

    // ── permissions ──

    private fun notificationsAllowed(): Boolean = NotificationManagerCompat.from(this).areNotificationsEnabled()

    private fun refreshPermissionBanner() {
        // Both checks must pass for the banner to hide; if either fails the banner shows, and a
        // tap goes to fixPermissions.
        val ok = notificationsAllowed() && ScheduleReminderScheduler.canScheduleExact(this)
        binding.schedulesPermissionBanner.visibility = if (ok) View.GONE else View.VISIBLE
    }

    private fun fixPermissions() {
        try {
            when {
                // Branches are tried in order, so notifications come before exact alarms. On API
                // 33 and above the runtime POST_NOTIFICATIONS prompt is shown, and below that the
                // app's notification settings page opens. Only when notifications are allowed does
                // API 31 and above open the exact-alarm screen. With notifications allowed below
                // API 31 no branch matches and the tap does nothing.
                !notificationsAllowed() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                !notificationsAllowed() -> startActivity(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                )
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> startActivity(
                    Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName"))
                )
            }
        } catch (e: ActivityNotFoundException) {
            // Reached when the device has no activity for the settings intent, so the tap shows a
            // toast instead of crashing.
            Toast.makeText(this, R.string.schedule_permission_open_failed, Toast.LENGTH_SHORT).show()
        }
    }

    // ── list ──

    private fun loadSchedules() {
        // Error and empty views are hidden while loading, but the recycler keeps its previous rows
        // visible until the result arrives.
        binding.schedulesProgress.visibility = View.VISIBLE
        binding.schedulesError.visibility = View.GONE
        binding.schedulesEmpty.visibility = View.GONE
        lifecycleScope.launch {
            val list = fetchAll()
            binding.schedulesProgress.visibility = View.GONE
            // A null list means some page failed; the error view replaces the list, and the device
            // alarms are left untouched because rebuildAll is reached only with a complete list.
            if (list == null) {
                binding.schedulesError.visibility = View.VISIBLE
                binding.recyclerSchedules.visibility = View.GONE
                return@launch
            }
            // The full list is known, so the device alarms are rebuilt from it.
            ScheduleReminderScheduler.rebuildAll(this@ScheduleListActivity, list)
            adapter.submit(list)
            // Must come after adapter.submit because it decides between the empty view and the
            // list from adapter.itemCount.
            renderEmpty()
        }
    }

    private fun renderEmpty() {
        val empty = adapter.itemCount == 0
        binding.schedulesEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        binding.recyclerSchedules.visibility = if (empty) View.GONE else View.VISIBLE
        // The empty view shows two strings on separate lines, the empty message followed by the
        // hint.
        if (empty) binding.schedulesEmpty.text =
            "${getString(R.string.schedule_list_empty)}\n${getString(R.string.schedule_list_empty_hint)}"
    }

    /** 逐页拉全部定时任务；失败返回 null。 */
    private suspend fun fetchAll(): List<ScheduleResponse>? {
        val all = mutableListOf<ScheduleResponse>()
        return try {
            // For a total of 120, page 0 brings 50 records, page 1 brings 100 and page 2 brings
            // 120, which reaches the total, so the loop stops after three requests.
            for (page in 0 until MAX_PAGES) {
                val response = NetworkConfig.scheduleApiService.getSchedules(page, PAGE_SIZE)
                val body = response.body()
                // Any one failing page, whether HTTP error, missing body or envelope code other
                // than 200, discards the pages already read and makes the whole load fail.
                if (!response.isSuccessful || body == null || body.code != 200) return null
                val records = body.data?.records.orEmpty()
                all += records
                // A missing data or total counts as 0, which any size satisfies, so such a reply
                // ends the loop after its first page.
                if (records.isEmpty() || all.size >= (body.data?.total ?: 0L)) break
            }
            all
        } catch (e: Exception) {
            Log.w(TAG, "加载定时任务失败", e)
            null
        }
    }

    // ── actions ──

    /** 发一次写请求：成功交给 [onDone]，失败提示。 */
    private fun <T> submit(call: suspend () -> Response<ApiResponse<T>>, onDone: (T?) -> Unit) {
        // A write attempted while another is running is dropped with no message. The flag is set
        // before the coroutine starts, and both taps run on the main thread, so two taps in quick
        // succession cannot both pass.
        if (submitting) return
        submitting = true
        lifecycleScope.launch {
            try {
                val response = call()
                val body = response.body()
                // An HTTP 200 whose envelope code is not 200 also lands in the else branch; its
                // message is the envelope message, or "HTTP 200" when that message is null.
                if (response.isSuccessful && body?.code == 200) {
                    // body.data may be null even on success, so every onDone handles a null
                    // result.
                    onDone(body.data)
                } else {
                    val message = body?.message ?: "HTTP ${response.code()}"
                    Toast.makeText(this@ScheduleListActivity,
                        getString(R.string.schedule_action_failed, message), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Log.w(TAG, "定时任务操作失败", e)
                Toast.makeText(this@ScheduleListActivity, R.string.schedule_network_error, Toast.LENGTH_SHORT).show()
            } finally {
                // The flag is cleared on success, failure and exception alike, so one failed
                // request never blocks later writes.
                submitting = false
            }
        }
    }

    private fun toggle(schedule: ScheduleResponse) {
        // A schedule without an id cannot be toggled; the tap does nothing.
        val id = schedule.id ?: return
        // A null enabled counts as disabled, so tapping such a row sends an enable request.
        val enable = schedule.enabled != true
        submit({
            if (enable) NetworkConfig.scheduleApiService.enableSchedule(id)
            else NetworkConfig.scheduleApiService.disableSchedule(id)
        }) { updated ->
            val result = updated ?: schedule.copy(enabled = enable)
            // If the server returned no data, result is the old schedule with only enabled
            // flipped, so its nextExecutionAt and every other field stay as they were.
            ScheduleReminderScheduler.sync(this, result)
            adapter.replace(result)
            Toast.makeText(this, if (enable) R.string.schedule_enabled else R.string.schedule_disabled, Toast.LENGTH_SHORT).show()
        }
    }

    private fun confirmDelete(schedule: ScheduleResponse) {
        // Without an id no confirmation dialog is shown, since the delete call needs one.
        val id = schedule.id ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.schedule_delete_title)
            .setMessage(R.string.schedule_delete_confirm)
            .setPositiveButton(R.string.schedule_delete) { _, _ ->
                submit({ NetworkConfig.scheduleApiService.deleteSchedule(id) }) {
                    ScheduleReminderScheduler.cancel(this, id)
                    adapter.remove(id)
                    // Needed after a removal because the deleted row may have been the last one,
                    // in which case the empty view must replace the list.
                    renderEmpty()
                    Toast.makeText(this, R.string.schedule_delete_success, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.schedule_cancel, null)
            .show()
    }

    /** 新建（[schedule] 为 null）或编辑一个定时任务。 */
    private fun showEditDialog(schedule: ScheduleResponse?) {
        // Converts 20 dp to pixels: at density 2.0 this is 40 px on the sides and 20 px on top.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val form = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad / 2, pad, 0)
        }
        val title = EditText(this).apply {
            setHint(R.string.schedule_title_hint)
            isSingleLine = true
            setText(schedule?.title.orEmpty())
        }
        val description = EditText(this).apply {
            setHint(R.string.schedule_desc_hint)
            setText(schedule?.description.orEmpty())
        }
        // A cron the presets don't know is kept as an extra first choice, so editing never loses it.
        val current = schedule?.cronExpression?.trim()
        val crons = ScheduleCronPreset.ALL.map { it.cron to it.label }.toMutableList()
        // A schedule whose cron matches no preset gets it at index 0, labelled with the raw cron,
        // so indexOfFirst finds it. For a new schedule current is null, indexOfFirst returns -1,
        // and spinner turns that into the first preset.
        if (current != null && crons.none { it.first == current }) crons.add(0, current to current)
        val cronSpinner = spinner(crons.map { it.second }, crons.indexOfFirst { it.first == current })
        // A task type that is missing or not in TASK_TYPES gives -1, so the spinner starts on the
        // first type, and confirming saves that type.
        val typeSpinner = spinner(TASK_TYPES.map { it.second }, TASK_TYPES.indexOfFirst { it.first == schedule?.taskType })
        form.addView(title)
        form.addView(description)
        form.addView(label(R.string.schedule_cron_label))
        form.addView(cronSpinner)
        form.addView(label(R.string.schedule_task_type_label))
        form.addView(typeSpinner)

        val dialog = AlertDialog.Builder(this)
            .setTitle(if (schedule == null) R.string.schedule_create_title else R.string.schedule_edit_title)
            .setView(form)
            .setPositiveButton(R.string.schedule_confirm, null)
            .setNegativeButton(R.string.schedule_cancel, null)
            .create()
        // The positive button exists only once the dialog is shown, which is why its listener is
        // attached in the show listener rather than through setPositiveButton.
        dialog.setOnShowListener {
            // Set here so a missing title keeps the dialog open.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = title.text.toString().trim()
                if (name.isEmpty()) {
                    title.error = getString(R.string.schedule_title_required)
                    return@setOnClickListener
                }
                // A blank description is sent as null, not as an empty string.
                val desc = description.text.toString().trim().ifEmpty { null }
                // Spinner positions map straight into crons and TASK_TYPES because each spinner
                // was filled from the matching list in the same order.
                val cron = crons[cronSpinner.selectedItemPosition].first
                val type = TASK_TYPES[typeSpinner.selectedItemPosition].first
                // While another request is still running, keep the dialog open so the entries are not lost.
                if (submitting) return@setOnClickListener
                dialog.dismiss()
                // A schedule that exists but has no id is sent as a create, the same as a new one.
                if (schedule?.id == null) {
                    submit({
                        NetworkConfig.scheduleApiService.createSchedule(
                            ScheduleCreateRequest(title = name, taskType = type, cronExpression = cron, description = desc)
                        )
                    }) { created ->
                        Toast.makeText(this, R.string.schedule_create_success, Toast.LENGTH_SHORT).show()
                        // The created schedule is synced right away; loadSchedules then rebuilds
                        // every alarm from the full list anyway once its load succeeds.
                        created?.let { ScheduleReminderScheduler.sync(this, it) }
                        loadSchedules()
                    }
                } else {
                    submit({
                        NetworkConfig.scheduleApiService.updateSchedule(
                            schedule.id,
                            ScheduleUpdateRequest(title = name, description = desc, taskType = type, cronExpression = cron),
                        )
                    }) { updated ->
                        Toast.makeText(this, R.string.schedule_update_success, Toast.LENGTH_SHORT).show()
                        // With a returned schedule only its row and alarm are updated; a null
                        // reply falls back to reloading the whole list.
                        updated?.let {
                            ScheduleReminderScheduler.sync(this, it)
                            adapter.replace(it)
                        } ?: loadSchedules()
                    }
                }
            }
        }
        dialog.show()
    }

    private fun label(res: Int) = TextView(this).apply {
        setText(res)
        // Adds 12 dp of space above each field label.
        setPadding(0, (12 * resources.displayMetrics.density).toInt(), 0, 0)
    }

    private fun spinner(labels: List<String>, selected: Int) = Spinner(this).apply {
        adapter = ArrayAdapter(this@ScheduleListActivity, android.R.layout.simple_spinner_dropdown_item, labels)
        // coerceAtLeast turns the -1 of a failed indexOfFirst into the first entry.
        setSelection(selected.coerceAtLeast(0))
    }

    /** nextExecutionAt（ISO 本地时间）→「yyyy-MM-dd HH:mm」。 */
    private fun shortTime(iso: String): String = iso.replace('T', ' ').take(16)

    /**
     * Keeps the rows in server order. submit swaps the whole list, while replace and remove find
     * one row by id and notify only that position. An id not in the list is ignored by both.
     */
    private inner class ScheduleAdapter : RecyclerView.Adapter<ScheduleAdapter.Holder>() {
        private val items = mutableListOf<ScheduleResponse>()

        fun submit(list: List<ScheduleResponse>) {
            items.clear()
            items += list
            // The whole list changed, so a full refresh is signalled instead of per-item
            // notifications.
            notifyDataSetChanged()
        }

        fun replace(schedule: ScheduleResponse) {
            val i = items.indexOfFirst { it.id == schedule.id }
            if (i >= 0) {
                items[i] = schedule
                notifyItemChanged(i)
            }
        }

        fun remove(id: String) {
            val i = items.indexOfFirst { it.id == id }
            if (i >= 0) {
                items.removeAt(i)
                notifyItemRemoved(i)
            }
        }

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(ItemScheduleBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun onBindViewHolder(holder: Holder, position: Int) = holder.bind(items[position])

        inner class Holder(private val row: ItemScheduleBinding) : RecyclerView.ViewHolder(row.root) {
            fun bind(s: ScheduleResponse) {
                // A null enabled is shown and treated as disabled, matching how toggle reads it.
                val enabled = s.enabled == true
                row.scheduleTitle.text = s.title.orEmpty()
                row.scheduleStatus.setText(if (enabled) R.string.schedule_status_enabled else R.string.schedule_status_disabled)
                row.scheduleDescription.text = s.description.orEmpty()
                row.scheduleDescription.visibility = if (s.description.isNullOrBlank()) View.GONE else View.VISIBLE
                // A known preset shows its label; any other cron shows as raw text, and a null
                // cron shows as empty.
                row.scheduleCron.text = ScheduleCronPreset.labelOf(s.cronExpression) ?: s.cronExpression.orEmpty()
                // The next run appears only for an enabled schedule with a non-blank time.
                // shortTime swaps the T for a space and keeps 16 characters, dropping seconds and
                // anything after them.
                row.scheduleNextRun.text = s.nextExecutionAt?.takeIf { enabled && it.isNotBlank() }
                    ?.let { getString(R.string.schedule_next_run, shortTime(it)) }
                    ?: getString(R.string.schedule_next_run_none)
                row.scheduleToggle.setText(if (enabled) R.string.schedule_disable else R.string.schedule_enable)
                // Listeners are reset on every bind, so a recycled row always acts on the schedule
                // it now shows; the long click returns true so it is not also treated as a normal
                // click.
                row.scheduleToggle.setOnClickListener { toggle(s) }
                row.root.setOnClickListener { showEditDialog(s) }
                row.root.setOnLongClickListener { confirmDelete(s); true }
            }
        }
    }
}
