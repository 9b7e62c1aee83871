/*
 * Gives every activity two behaviours. attachBaseContext rebuilds the configuration with the
 * system font scale multiplied by the saved tier from FontSizeManager, so sp sizes follow both
 * settings. onStart asks MainAuthGate whether the current auth state means the user must go back
 * to login. returnToLogin clears the task and starts LoginActivity, guarded so it happens only
 * once.
 */
package com.example.itemfinder.ui.theme

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import com.example.itemfinder.auth.AuthState
import com.example.itemfinder.auth.AuthStateManager
import com.example.itemfinder.auth.LoginActivity
import com.example.itemfinder.auth.MainAuthGate

/**
 * 所有 Activity 的基类。
 *
 * <p>字体缩放：重写 [attachBaseContext]，把用户选择的字号缩放系数乘到系统
 * [Configuration.fontScale] 上，再用重建后的 Context 作为 baseContext。这样所有以
 * sp 为单位设定字号的界面都会被统一缩放。</p>
 *
 * <p>同时在 [onStart] 检查登录状态：[checksLoginOnStart] 为 true 的 Activity 在
 * [MainAuthGate.shouldReturnToLogin] 满足时返回登录面。</p>
 */
abstract class BaseActivity : AppCompatActivity() {

    /** 正在返回登录面时置位，避免重复跳转。 */
    protected var returningToLogin = false
        private set

    /** 是否在每次 onStart 检查登录状态。 */
    protected open val checksLoginOnStart: Boolean = true

    override fun attachBaseContext(newBase: Context) {
        // Copies the configuration so the incoming context's resources are not changed; the scaled
        // copy becomes a new context before super receives it.
        val config = Configuration(newBase.resources.configuration)
        // 叠加在系统 fontScale 之上：系统选 1.3×、应用选 small(0.8) 得 1.04×。
        config.fontScale = newBase.resources.configuration.fontScale * FontSizeManager.scaleFactorFrom(newBase)
        // The factor is read only at attach time, so a changed tier reaches activities created or
        // recreated afterwards.
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onStart() {
        super.onStart()
        // Subclasses overriding checksLoginOnStart to false skip the check; otherwise the auth
        // state value is read synchronously on every start.
        if (checksLoginOnStart
            && MainAuthGate.shouldReturnToLogin(AuthStateManager.getInstance(this).authState.value)
        ) {
            returnToLogin()
        }
    }

    fun returnToLogin() {
        // Repeated calls return without starting another LoginActivity; the shown code never
        // resets the flag, so one instance goes to login at most once.
        if (returningToLogin) return
        returningToLogin = true
        startActivity(
            Intent(this, LoginActivity::class.java).apply {
                // NEW_TASK with CLEAR_TASK drops every activity in the current task, so back
                // navigation cannot reach screens behind the login screen.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        )
        finish()
    }
}
