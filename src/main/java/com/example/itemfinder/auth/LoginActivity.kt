/*
 * Runs the login screen: on creation it reads the stored auth state and either forwards a
 * signed-in user, tries a token refresh for an expired session, or waits for a tap on the login
 * button. A tap runs one-click authentication through AuthService inside lifecycleScope and sends
 * success to navigateToMainActivity and failure to showError. showLoading and hideLoading switch
 * the progress bar, status text and button together, so the button stays disabled while any login
 * or refresh is in flight. The renewing flag, exposed as willNavigateAway, is true while a refresh
 * is pending and is cleared only when the screen decides to stay, after which
 * AppUpdateInstaller.onNavigationSettled is told.
 */
package com.example.itemfinder.auth

import android.content.Intent
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.example.itemfinder.MainActivity
import com.example.itemfinder.OnboardingActivity
import com.example.itemfinder.R
import com.example.itemfinder.network.NetworkResult
import com.example.itemfinder.service.SettingsSyncManager
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.update.AppUpdateInstaller
import kotlinx.coroutines.launch

/**
 * 登录页面Activity
 * 添加登录状态检查逻辑，跳过已登录用户
 */
class LoginActivity : BaseActivity(), AppUpdateInstaller.NavigatingScreen {
    private val TAG = "LoginActivity"
    
    private lateinit var loginButton: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var statusText: TextView
    private lateinit var authService: AuthService
    /**
     * Turned off here because checkAuthStatus below does this screen's login-state routing itself.
     */
    override val checksLoginOnStart: Boolean = false

    // 自动刷新进行中时为 true，表示本页即将跳转
    private var renewing = false
    /**
     * Stays true after a successful or MAIN-routed refresh, since the screen finishes in those
     * cases and never resets it.
     */
    override val willNavigateAway: Boolean
        get() = renewing
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        
        // Must be set before checkAuthStatus, whose Expired branch calls refreshAccessToken on it.
        authService = AuthService.getInstance(this)
        
        // Views are bound before checkAuthStatus because its Expired branch calls showLoading,
        // which touches these lateinit fields.
        initViews()
        setupListeners()
        
        // 检查登录状态，如果已登录则自动跳过
        checkAuthStatus()
    }
    
    private fun initViews() {
        loginButton = findViewById(R.id.loginButton)
        progressBar = findViewById(R.id.progressBar)
        statusText = findViewById(R.id.statusText)
    }
    
    private fun setupListeners() {
        loginButton.setOnClickListener {
            performLogin()
        }
    }
    
    /**
     * 执行登录流程
     */
    private fun performLogin() {
        // Disabling the button here keeps a second tap from starting a parallel login.
        showLoading("正在登录...")

        // 使用协程执行阿里云一键登录
        lifecycleScope.launch {
            try {
                val result = authService.performAlicloudAuthentication(this@LoginActivity)

                when (result) {
                    is NetworkResult.Success -> {
                        hideLoading()
                        showStatus("登录成功")
                        navigateToMainActivity()
                    }
                    is NetworkResult.Error -> {
                        hideLoading()
                        showError(result.error.userMessage)
                    }
                }
            } catch (e: Exception) {
                // A thrown exception is handled like an Error result, but with a fixed message
                // instead of the server's userMessage.
                Log.e(TAG, "登录异常", e)
                hideLoading()
                showError("登录失败，请稍后重试")
            }
        }
    }
    
    /**
     * 检查登录状态；已登录直接跳转，过期则先尝试刷新Token。
     */
    private fun checkAuthStatus() {
        // Reads one snapshot of authState; this screen does not keep observing later changes.
        val authStateManager = AuthStateManager.getInstance(this)
        when (val state = authStateManager.authState.value) {
            is AuthState.Authenticated -> {
                // 已登录，跳过登录页
                navigateToMainActivity()
            }
            is AuthState.Expired -> {
                // 过期会话：先尝试刷新，失败时按启动路由决定去向
                showLoading("正在恢复登录状态...")
                // Set before the coroutine starts, so willNavigateAway already reads true while
                // the refresh is running.
                renewing = true

                lifecycleScope.launch {
                    val refreshResult = authService.refreshAccessToken()
                    when (refreshResult) {
                        is NetworkResult.Success -> {
                            hideLoading()
                            navigateToMainActivity()
                        }
                        is NetworkResult.Error -> {
                            hideLoading()
                            // The route depends on the error code and on whether a refresh token
                            // is still stored; a null or blank token counts as absent.
                            val destination = com.example.itemfinder.auth.LaunchRoute.afterRefreshFailure(
                                refreshResult.error.code,
                                !authStateManager.getRefreshToken().isNullOrBlank(),
                            )
                            if (destination == com.example.itemfinder.auth.LaunchRoute.Destination.MAIN) {
                                // 暂时性失败时保留登录态进入主页
                                Log.w(TAG, "自动刷新Token暂时失败，保留登录态进主页")
                                // Uses applicationContext because navigateToMainActivity finishes
                                // this activity right after the toast is queued.
                                android.widget.Toast.makeText(applicationContext, refreshResult.error.userMessage, android.widget.Toast.LENGTH_LONG).show()
                                navigateToMainActivity()
                                // Leaves early so renewing stays true and onNavigationSettled is
                                // not called for a screen that is leaving.
                                return@launch
                            }
                            Log.w(TAG, "自动刷新Token失败，需要重新登录")
                            // Cleared before the notification so willNavigateAway already reads
                            // false when AppUpdateInstaller is told the screen stays.
                            renewing = false
                            com.example.itemfinder.update.AppUpdateInstaller.onNavigationSettled(this@LoginActivity)
                        }
                    }
                }
            }
            is AuthState.Unauthenticated -> {
                // 未登录，停留在登录页
            }
        }
    }
    
    
    /**
     * 显示加载状态
     */
    private fun showLoading(message: String) {
        progressBar.visibility = View.VISIBLE
        statusText.text = message
        statusText.visibility = View.VISIBLE
        loginButton.isEnabled = false
    }
    
    /**
     * 隐藏加载状态
     */
    private fun hideLoading() {
        // Also hides statusText, so showStatus after it must make the text visible again.
        progressBar.visibility = View.GONE
        statusText.visibility = View.GONE
        loginButton.isEnabled = true
    }
    
    /**
     * 显示状态信息（如登录成功）
     */
    private fun showStatus(message: String) {
        statusText.text = message
        statusText.visibility = View.VISIBLE
        statusText.setTextColor(getColor(R.color.colorPrimary))  // ✅ 使用主题色
    }
    
    /**
     * 显示错误提示
     */
    private fun showError(message: String) {
        statusText.text = message
        statusText.visibility = View.VISIBLE
        statusText.setTextColor(getColor(R.color.colorError))  // ✅ 使用错误色

        // Toast提示
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()

        // 震动反馈
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        // One 200 ms pulse at the default amplitude accompanies every error message.
        @Suppress("DEPRECATION")
        vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
    }
    
    /**
     * 跳转到主界面（如果需要引导则跳转到引导页）
     */
    private fun navigateToMainActivity() {
        // 拉取服务器设置（后台执行，不阻塞跳转）
        SettingsSyncManager.pullSettingsInBackground(this)

        // 未完成引导的用户先进入引导页
        val destination = if (!OnboardingActivity.isOnboardingCompleted(this)) {
            // Users who have not finished onboarding go there first, even on a successful login.
            Intent(this, OnboardingActivity::class.java)
        } else {
            Intent(this, MainActivity::class.java)
        }
        // Clearing the task removes this login screen from the back stack, so Back cannot return
        // to it.
        startActivity(destination.apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK })
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
