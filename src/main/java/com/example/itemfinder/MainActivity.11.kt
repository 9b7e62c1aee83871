/*
 * Runs the home screen: voice input goes through SenseVoiceRecognitionManager, the recognized text
 * is shown with an edit link, and the text is sent to MainViewModel; photos from the camera or
 * gallery are compressed and sent to the same view model. A main-looper Handler clears the result
 * area after a delay. The held-result flags, the deadline and the open edit dialog together decide
 * whether and when that clear is rescheduled. The lateinit view model, views and recognizer must
 * be set up before any handler callback or click runs.
 */
package com.example.itemfinder

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.example.itemfinder.permission.PermissionManager
import com.example.itemfinder.service.HeardTextEdit
import com.example.itemfinder.service.ResultAction
import com.example.itemfinder.service.ResultHeading
import com.example.itemfinder.service.SenseVoiceRecognitionManager
import com.example.itemfinder.ui.home.HomeStyleRenderer
import com.example.itemfinder.ui.sheet.ItemEditSheetFragment
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.viewmodel.MainViewModel
import com.example.itemfinder.ui.widget.VoiceFabLayout
import com.example.itemfinder.util.ImageCompressor
import java.io.File
import kotlinx.coroutines.launch

/**
 * Besides the home UI, this activity serves as the GroupOptionsProvider for ItemEditSheetFragment.
 */
class MainActivity : BaseActivity(), ItemEditSheetFragment.GroupOptionsProvider {

    private val TAG = "MainActivity"

    private lateinit var viewModel: MainViewModel

    // 权限管理器（统一处理麦克风权限请求）
    private lateinit var permissionManager: PermissionManager

    // 语音识别管理器
    private lateinit var speechVoiceRecognitionManager: SenseVoiceRecognitionManager

    // 是否正在识别
    private var isListening = false

    // 监听模式标志，表示是否处于持续监听状态
    private var isListenMode = false

    // 首页控件
    private lateinit var voiceFabLayout: VoiceFabLayout
    /**
     * Its visibility decides whether a cancelled edit reschedules the auto-clear.
     */
    private lateinit var resultContainer: LinearLayout
    private lateinit var voiceResultText: TextView
    /**
     * The tag of this view holds the pending ResultAction that onResultActionClicked reads.
     */
    private lateinit var resultAction: TextView
    private lateinit var voiceHeardText: TextView
    private lateinit var btnSettings: View
    private lateinit var btnItemList: View
    private lateinit var btnHelp: View
    private lateinit var btnVision: View

    // 当前的首页渲染器，可能为空
    private var homeRenderer: HomeStyleRenderer? = null

    // 相机拍照的目标 URI
    private var pendingCameraUri: Uri? = null

    // 查询结果暂缓展示的状态
    private var queryResultHeld = false
    /**
     * These three flags are passed to HeardTextEdit.resetDelayAfterEditCancelled to pick the
     * reschedule delay.
     */
    private var conversationResultHeld = false
    /**
     * Milliseconds on the SystemClock.elapsedRealtime clock, so wall-clock changes do not move it.
     * For example, a 5000 ms delay posted at 120000 is stored as 125000.
     */
    private var queryResultDeadline = 0L
    private var queryResultHoldPaused = false

    // 当前显示的识别文字
    private var heardText: String? = null

    // 识别文字编辑对话框，null = 未显示
    private var heardTextEditDialog: AlertDialog? = null

    // Activity 结果处理器
    private val galleryLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri != null) onImagePicked(uri)
        }
    /**
     * Only a grant opens the camera. A denial does nothing.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted: Boolean ->
            if (granted) launchCamera()
        }
    /**
     * TakePicture reports only success, so the target URI comes from pendingCameraUri, which
     * launchCamera set. If it is null, the result is ignored.
     */
    private val takePictureLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success: Boolean ->
            pendingCameraUri?.let { uri ->
                if (success) onImagePicked(uri)
            }
        }

    // 结果区自动清空
    private val autoResetHandler = Handler(Looper.getMainLooper())
    /**
     * Clears the view-model result and the conversation result first, then resets the visible
     * rows, the recognizer stamp and the FAB, and lastly releases the latched suspension. It
     * touches lateinit fields, so running it before they are set throws
     * UninitializedPropertyAccessException.
     */
    private val autoResetRunnable = Runnable {
        viewModel.clearResult()
        viewModel.resetConversationResult()
        resultAction.visibility = View.GONE
        applyResultHeading(ResultHeading.NONE)
        collapseResultContainer()
        speechVoiceRecognitionManager.clearUsedStamp()
        voiceFabLayout.resetToIdle()
        viewModel.releaseLatchedContextSuspension()
    }

    /**
     * 点击结果行的动作键：执行 tag 中保存的动作，若返回撤销状态则交给首页渲染器。
     */
    private fun onResultActionClicked() {
        val act = resultAction.tag as? ResultAction ?: return  // 无动作则不处理
        showResultAction(null)  // 动作只执行一次，点击后隐藏
        // A null return means there is nothing to undo. The renderer may also be absent.
        val state = viewModel.onResultAction(act) ?: return
        homeRenderer?.onRecordUndo(state)
    }

    /**
     * 在结果区显示识别文字，末尾附带可点击的“编辑”提示。
     */
    private fun showHeardText(text: String) {
        heardText = text
        // Builds the formatted prefix, a full-width space, and then the edit hint. start is taken
        // after the space, so only the hint gets the primary colour. For example, with a
        // 10-character prefix the space sits at index 10 and the span runs from 11 to the end.
        voiceHeardText.text = SpannableStringBuilder(
            getString(R.string.voice_heard_prefix, HeardTextEdit.displayText(text))
        ).append('　').also { sb ->
            val start = sb.length
            sb.append(getString(R.string.voice_heard_edit))
            sb.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(this, R.color.primary)),
                start, sb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        // Screen readers get the raw text, not the HeardTextEdit.displayText form.
        voiceHeardText.contentDescription =
            getString(R.string.voice_heard_edit_description, text)
        voiceHeardText.visibility = View.VISIBLE
    }

    /** 识别文字编辑对话框是否正在显示。 */
    private fun isEditingHeardText(): Boolean = heardTextEditDialog?.isShowing == true

    /** 清除识别文字并隐藏该行。 */
    private fun clearHeardText() {
        heardText = null
        // Guards against calls made before the views are bound.
        if (::voiceHeardText.isInitialized) {
            voiceHeardText.visibility = View.GONE
        }
    }

    /** 打开识别文字编辑对话框，提交后按修改后的文字重新理解。 */
    private fun openHeardTextEditor() {
        val original = heardText ?: return
        // Stops a second dialog from opening on repeated taps.
        if (heardTextEditDialog?.isShowing == true) return
        cancelAutoReset()  // 防止自动清空擦掉正在编辑的内容
        if (HeardTextEdit.exitsListenModeOnEdit(isListenMode)) exitListenModeForEdit()
        val input = EditText(this).apply {
            setText(original)
            setSelection(original.length)
            hint = getString(R.string.voice_heard_edit_hint)
            // Single-line text type, but with horizontal scrolling off and maxLines set to 4 the
            // text wraps onto up to four lines.
            inputType = InputType.TYPE_CLASS_TEXT
            setHorizontallyScrolling(false)
            maxLines = 4
            imeOptions = EditorInfo.IME_ACTION_DONE
        }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // These padding values are raw pixels, not dp.
            setPadding(48, 16, 48, 0)
            addView(input)
        }
        // 经提交按钮重新提交时，关闭对话框后不再恢复自动清空
        var resubmitted = false
        val dlg = AlertDialog.Builder(this)
            .setTitle(R.string.voice_heard_edit_title)
            .setView(container)
            .setPositiveButton(R.string.voice_heard_edit_submit) { _, _ ->
                HeardTextEdit.textToResubmit(original, input.text.toString())?.let {
                    resubmitted = true
                    resubmitHeardText(it)
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .setOnDismissListener {
                heardTextEditDialog = null
                // Skips rescheduling while the activity is being recreated or finishing, so no
                // clear is posted against a dying instance.
                if (!resubmitted && !isChangingConfigurations && !isFinishing) {
                    resumeAutoResetAfterEdit()
                }
            }
            .create()
        heardTextEditDialog = dlg
        // Makes the keyboard open together with the dialog.
        dlg.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
        )
        dlg.show()
        input.requestFocus()
    }

    /** 编辑识别文字前退出连续聆听，改为整句交付并停止识别。 */
    private fun exitListenModeForEdit() {
        isListenMode = false
        // Switches to whole-sentence delivery before stopping, so later sessions no longer deliver
        // partial sentences.
        speechVoiceRecognitionManager.setDeliverOnSentenceEnd(false)
        Log.d(TAG, "T-262 改识别文字：退出连续聆听（交付模式=整句交付）")
        // A failed stop is only logged, so the button and icon still return to idle.
        try {
            speechVoiceRecognitionManager.stopListening()
        } catch (e: Exception) {
            Log.e(TAG, "停止语音识别失败: ${e.message}")
        }
        updateVoiceButtonState(false)
        voiceFabLayout.setIcon(R.drawable.ic_mic)
    }

    /**
     * 编辑对话框取消后，若结果区仍可见，按 [HeardTextEdit.resetDelayAfterEditCancelled]
     * 给出的延时重新安排自动清空。
     */
    private fun resumeAutoResetAfterEdit() {
        if (resultContainer.visibility != View.VISIBLE) return
        // A null delay means no reschedule, for example when the hold rules say the result should
        // stay.
        HeardTextEdit.resetDelayAfterEditCancelled(
            queryResultHeld,
            conversationResultHeld,
            queryResultHoldPaused,
        )?.let { delay ->
            autoResetHandler.removeCallbacks(autoResetRunnable)
            autoResetHandler.postDelayed(autoResetRunnable, delay)
            // The deadline is tracked only for a held query result.
            if (queryResultHeld) {
                queryResultDeadline = SystemClock.elapsedRealtime() + delay
            }
        }
    }

    /**
     * 以修改后的识别文字重新提交给 VM 处理。
     */
    private fun resubmitHeardText(edited: String) {
        // Drops deferred results from the earlier text so they cannot overwrite the new result.
        discardDeferredResults("改过的识别文字重新提交")
        showResultState()
        applyResultHeading(ResultHeading.DONE)
        voiceResultText.text = edited
        showHeardText(edited)
        Log.d(TAG, "T-262 改过的识别文字重新理解: $edited")
        viewModel.processVoiceInput(edited)
    }

    /**
     * 设置点击监听器
     */
    private fun setupClickListeners() {
        btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        btnItemList.setOnClickListener {
            startActivity(Intent(this, ItemListActivity::class.java))
        }
        btnHelp.setOnClickListener {
            startActivity(Intent(this, HelpActivity::class.java))
        }
        btnVision.setOnClickListener {
            // If permission is missing, the request is made and the camera opens from the launcher
            // callback on grant.
            if (hasCameraPermission()) {
                launchCamera()
            } else {
                cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    // ---- 图像入口 ----

    private fun hasCameraPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED

    /** 启动系统相机。相机不可用时回退到相册选图。 */
    private fun launchCamera() {
        try {
            // Each capture gets a timestamped file under the cache "camera" directory. The result
            // of mkdirs is not checked.
            val imageDir = File(cacheDir, "camera").apply { mkdirs() }
            val imageFile = File(imageDir, "capture_${System.currentTimeMillis()}.jpg")
            // The authority must match a FileProvider declared for this package. If the path is
            // not covered, an exception is thrown and the catch falls back to the gallery.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", imageFile)
            // This must be set before launching, because the result callback reads it.
            pendingCameraUri = uri
            takePictureLauncher.launch(uri)
        } catch (e: Exception) {
            Log.e(TAG, "启动相机失败: ${e.message}", e)
            Toast.makeText(this, R.string.vision_camera_unavailable, Toast.LENGTH_LONG).show()
            pickFromGallery()
        }
    }

    private fun pickFromGallery() {
        // Limits the picker to images of any type.
        galleryLauncher.launch("image/*")
    }

    /** 已获得图片（相机拍照/相册选图）→ 压缩为 base64 → 送 VM 识别流程。 */
    private fun onImagePicked(uri: Uri) {
        // Compression runs in lifecycleScope, so it is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            val compressed = ImageCompressor.compressToBase64(this@MainActivity, uri)
            // Null means compression failed. The user sees a toast and nothing reaches the view
            // model.
            if (compressed == null) {
                Toast.makeText(this@MainActivity, R.string.vision_compress_failed, Toast.LENGTH_LONG).show()
                return@launch
            }
            // Image input has no heard text, so the old line is hidden.
            clearHeardText()
            viewModel.recognizeFromImage(compressed.base64, compressed.mimeType, imageUri = uri)
        }
    }

    /**
     * 停止语音识别并恢复空闲状态。
     */
    private fun stopListening() {
        // Resets both the listening and listen-mode flags, unlike exitListenModeForEdit, which
        // only clears listen mode.
        speechVoiceRecognitionManager.stopListening()
        isListening = false
        isListenMode = false
        voiceFabLayout.resetToIdle()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 使用 PermissionManager 处理麦克风权限结果
        permissionManager.handlePermissionResult(
            requestCode,
            permissions,
            grantResults,
            {
                // 权限已授予
                Toast.makeText(this, getString(R.string.permission_mic_ready), Toast.LENGTH_SHORT).show()
            },
            {
                // 权限被拒绝
                clearHeardText()
                // On denial the result area is reused to show why voice input is unavailable.
                showResultState()
                applyResultHeading(ResultHeading.NONE)
                voiceResultText.text = getString(R.string.permission_mic_needed)
                Toast.makeText(this, R.string.permission_required, Toast.LENGTH_LONG).show()
            }
        )
    }

    /**
     * 初始化语音识别器（如果未初始化）
     */
    private fun initSpeechRecognitionIfNeeded() {
        // Creates and initializes the recognizer once, and repeated calls keep the existing
        // instance.
        if (!::speechVoiceRecognitionManager.isInitialized) {
            speechVoiceRecognitionManager = SenseVoiceRecognitionManager(this).apply {
                initialize()
            }
        }
    }

}
