/*
 * Wraps the microphone permission flow for one Activity. A caller checks hasMicrophonePermission,
 * calls requestMicrophonePermission when the permission is missing, and forwards the Activity's
 * onRequestPermissionsResult arguments to handlePermissionResult. Every request is tagged with
 * PERMISSION_REQUEST_RECORD_AUDIO, and handlePermissionResult uses that code to ignore unrelated
 * results. On denial, the result handler either shows the rationale again or sends the user to the
 * app's system settings page.
 */
package com.example.itemfinder.permission

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.example.itemfinder.R

/**
 * 权限管理工具类
 * 
 * - 检查麦克风权限
 * - 请求权限并显示说明
 * - 处理权限结果
 */
class PermissionManager(private val activity: Activity) {
    
    companion object {
        private const val TAG = "PermissionManager"
        /**
         * Public so the hosting Activity can recognise this request code; handlePermissionResult
         * drops any other code.
         */
        const val PERMISSION_REQUEST_RECORD_AUDIO = 1
    }
    
    /**
     * 检查麦克风权限是否已授予
     */
    fun hasMicrophonePermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            activity,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
    }
    
    /**
     * 请求麦克风权限
     * @param showRationale 是否显示权限说明
     */
    fun requestMicrophonePermission(showRationale: Boolean = true) {
        Log.d(TAG, "请求麦克风权限")
        
        // The rationale dialog appears only when the caller allows it and the system reports an
        // earlier denial that has not blocked further prompts. Otherwise the system prompt is
        // shown at once.
        if (showRationale && ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.RECORD_AUDIO
            )) {
            // 显示权限说明对话框
            showPermissionRationaleDialog()
        } else {
            // 直接请求权限
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                PERMISSION_REQUEST_RECORD_AUDIO
            )
        }
    }
    
    /**
     * 显示权限说明对话框
     */
    private fun showPermissionRationaleDialog() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.permission_title)
            .setMessage(R.string.permission_rationale)
            .setPositiveButton(R.string.permission_request) { _, _ ->
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(Manifest.permission.RECORD_AUDIO),
                    PERMISSION_REQUEST_RECORD_AUDIO
                )
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }
    
    /**
     * 显示权限被拒绝后的提示（引导去设置）
     */
    fun showSettingsDialog() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.permission_title)
            .setMessage(R.string.permission_settings_rationale)
            .setPositiveButton(R.string.permission_settings) { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    // The "package" scheme with the app's own package name opens this app's
                    // details page rather than a general settings list.
                    data = Uri.fromParts("package", activity.packageName, null)
                }
                activity.startActivity(intent)
            }
            .setNegativeButton(R.string.cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }
    
    /**
     * 处理权限请求结果
     */
    fun handlePermissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
        onGranted: () -> Unit,
        onDenied: () -> Unit
    ) {
        if (requestCode == PERMISSION_REQUEST_RECORD_AUDIO) {
            // 记录每个权限的授予状态（缺少结果时视为拒绝）
            for (index in permissions.indices) {
                val permission = permissions[index]
                // grantResults may be shorter than permissions, so a missing entry is read as -1
                // and logged as denied.
                val grantResult = grantResults.getOrElse(index) { PackageManager.PERMISSION_DENIED }
                Log.d(TAG, "权限状态: $permission - ${
                    if (grantResult == PackageManager.PERMISSION_GRANTED) "已授予" else "已拒绝"
                }")
            }
            
            // The decision rereads the live permission state instead of trusting grantResults, so
            // even an empty result array still ends in onGranted or onDenied.
            if (hasMicrophonePermission()) {
                Log.d(TAG, "麦克风权限已授予")
                onGranted()
            } else {
                Log.w(TAG, "麦克风权限被拒绝")
                // onDenied runs before either follow-up dialog, so the caller reacts to the denial
                // even if the user then grants from the dialog.
                onDenied()
                
                // 检查是否应该显示权限说明
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, Manifest.permission.RECORD_AUDIO
                    )) {
                    // 权限被拒绝但可以再次请求
                    showPermissionRationaleDialog()
                } else {
                    // 用户选择了"不再询问"，需要引导去设置
                    showSettingsDialog()
                }
            }
        }
    }
}
