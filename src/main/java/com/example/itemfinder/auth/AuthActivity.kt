/*
 * Runs the sign-in screen. On creation it takes the shared AuthService, wires the views and starts
 * authentication at once, and the retry button restarts the same flow. Each attempt shows the
 * spinner and runs performAlicloudAuthentication in lifecycleScope. On success it shows a message
 * and replaces itself with MainActivity, and on error it shows the error text with the retry
 * button. Every show helper sets all three views, so the screen is always in exactly one of the
 * loading, success or error states.
 */
package com.example.itemfinder.auth

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.example.itemfinder.MainActivity
import com.example.itemfinder.R
import com.example.itemfinder.network.NetworkResult
import com.example.itemfinder.ui.theme.BaseActivity
import kotlinx.coroutines.launch

/**
 * 认证Activity
 * 处理用户登录流程
 */
class AuthActivity : BaseActivity() {

    private val TAG = "AuthActivity"
    
    // 认证页本身不做启动期登录态检测
    override val checksLoginOnStart: Boolean = false

    private lateinit var authService: AuthService
    
    // UI组件
    private lateinit var progressBar: ProgressBar
    private lateinit var statusText: TextView
    private lateinit var retryButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)

        authService = AuthService.getInstance(this)

        initViews()
        // Runs on every onCreate, including after a configuration change, because
        // savedInstanceState is never checked.
        startAuthenticationFlow()
    }

    /**
     * 初始化视图
     */
    private fun initViews() {
        progressBar = findViewById(R.id.progressBar)
        statusText = findViewById(R.id.statusText)
        retryButton = findViewById(R.id.retryButton)
        
        retryButton.setOnClickListener {
            // The button is visible only in the error state and is hidden again by showLoading, so
            // a retry always follows a finished attempt rather than overlapping one.
            startAuthenticationFlow()
        }
    }

    /**
     * 开始认证流程
     * 直接调用阿里云融合认证
     */
    private fun startAuthenticationFlow() {
        showLoading("正在进行身份验证...")

        // lifecycleScope cancels the attempt when the activity is destroyed, so the view updates
        // below are never applied to a dead activity.
        lifecycleScope.launch {
            val result = authService.performAlicloudAuthentication(this@AuthActivity)
            when (result) {
                is NetworkResult.Success -> {
                    Log.d(TAG, "阿里云融合认证成功: ${result.data}")
                    showSuccess("认证成功")
                    navigateToMainActivity()
                }
                is NetworkResult.Error -> {
                    Log.e(TAG, "阿里云融合认证失败: ${result.error}")
                    // userMessage is the text shown in both statusText and the Toast.
                    showError(result.error.userMessage)
                }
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
        retryButton.visibility = View.GONE
    }

    /**
     * 显示成功状态
     */
    private fun showSuccess(message: String) {
        progressBar.visibility = View.GONE
        statusText.text = message
        statusText.visibility = View.VISIBLE
        retryButton.visibility = View.GONE
    }

    /**
     * 显示错误状态
     */
    private fun showError(message: String) {
        progressBar.visibility = View.GONE
        statusText.text = message
        statusText.visibility = View.VISIBLE
        retryButton.visibility = View.VISIBLE
        
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * 跳转到主Activity
     */
    private fun navigateToMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing after startActivity takes this screen off the back stack, so Back from the
        // main screen does not return here.
        finish()
    }
}
