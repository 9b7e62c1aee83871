/*
 * Shows the launch screen, chooses between LoginActivity and MainActivity, and fits an app update
 * check in without delaying that choice. onCreate starts the check on the lifecycle coroutine
 * scope. At the same time it runs either a first-launch animation that ends after 2.8 s or a plain
 * 1.2 s wait, and both end in onNavigationDue. A check result is kept only if it reports
 * needUpdate and arrives before navigation is due. onNavigationDue then routes it to a force
 * dialog that stops navigation, a silent notification, or an optional dialog. proceedFromSplash
 * does the routing from auth state and the onboarding flag.
 */
package com.example.itemfinder

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowInsetsController
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.example.itemfinder.auth.AuthState
import com.example.itemfinder.auth.AuthStateManager
import com.example.itemfinder.auth.LaunchRoute
import com.example.itemfinder.auth.LoginActivity
import com.example.itemfinder.network.VersionCheckResponse
import com.example.itemfinder.service.SettingsSyncManager
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.update.AppUpdateChecker
import com.example.itemfinder.update.AppUpdateInstaller
import kotlinx.coroutines.launch

// 首次启动动画是否已播放的记录
private const val SPLASH_PREFS_NAME = "splash_prefs"
/**
 * Set to true once the first-launch timer fires, so a missing key means first launch.
 */
private const val FIRST_LAUNCH_KEY = "splash_first_shown"

/**
 * 开屏欢迎页（沉浸全屏）。登录判定与动效均在此处。
 *
 * 1. 首次启动（[FIRST_LAUNCH_KEY] 为 false）：播放全量动效，2.8 秒后派发跳转。
 * 2. 非首次：**不播动画**，直接 1.2 秒后派发跳转。
 *
 * 更新检测脱离主流程，走 [AppUpdateChecker.check]：
 * - 异步进行，永远不阻塞登录判定与跳转。
 * - 检测结果缓存到 [pendingUpdate]，
 *   [onNavigationDue] 时（动画结束或 1.2 秒后）：
 *     * 强更 → 弹强制更新弹窗，不再跳转
 *     * 静默 → 发通知后立刻 proceedFromSplash 跳转
 *     * 可选 → 弹可选弹窗，由用户响应后跳转；弹窗未显示则立刻跳转
 * - 可选弹窗用户确认下载后，回到前台延迟 [RETURN_SETTLE_MS] ms 再跳转。
 */
class SplashActivity : BaseActivity(), AppUpdateInstaller.NavigatingScreen {

    // 登录判定由本页自行处理，不做启动时登录检查
    override val checksLoginOnStart: Boolean = false

    private companion object {
        // 从更新安装界面返回后延迟跳转的时间
        const val RETURN_SETTLE_MS = 300L
    }

    /**
     * Main-looper handler that carries the navigation timers and the return delay; onDestroy
     * clears everything posted to it.
     */
    private val handler = Handler(Looper.getMainLooper())

    // 更新检测是异步的，可能在 splash 展示期间就获得了结果。缓存后由 onNavigationDue 派发
    @Volatile
    private var pendingUpdate: VersionCheckResponse? = null

    /**
     * Set once onNavigationDue runs; any update result arriving later is ignored, so navigation
     * depends only on what was known at that moment.
     */
    private var navigationDue = false
    /**
     * Becomes true only on the force path, which flips willNavigateAway to false for
     * AppUpdateInstaller.
     */
    private var forceUpdateShown = false
    /**
     * Set when the user confirms the optional download; onResume schedules the continuation only
     * while this is true.
     */
    private var proceedOnReturn = false

    // AppUpdateInstaller.NavigatingScreen：显示强更弹窗后本页不再跳转离开
    override val willNavigateAway: Boolean get() = !forceUpdateShown

    // 从安装界面返回后继续跳转
    private val proceedAfterReturn = Runnable {
        // Cleared first so a later resume cannot post the continuation again and navigate twice.
        proceedOnReturn = false
        proceedFromSplash()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        setupImmersive()

        // 更新检测：脱离登录判定，不阻塞跳转，只缓存结果
        lifecycleScope.launch {
            // lifecycleScope cancels this check if the activity is destroyed, so a result can
            // never arrive after that point.
            onCheckFinished(AppUpdateChecker.check())
        }

        if (isFirstLaunch()) {
            playFullAnimation()
        } else {
            showStaticAndNavigate()
        }
    }

    private fun onCheckFinished(result: VersionCheckResponse?) {
        // Drops null results, results without an update, and results that arrive after navigation
        // was decided; e.g. on a non-first launch a result arriving at 1.5 s is dropped because
        // the 1.2 s timer already fired.
        if (result?.needUpdate != true || navigationDue) return
        pendingUpdate = result
    }

    /**
     * Lets the layout draw behind transparent status and navigation bars; the bars reappear
     * temporarily when the user swipes.
     */
    private fun setupImmersive() {
        window.setDecorFitsSystemWindows(false)
        window.insetsController?.systemBarsBehavior =
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
    }

    /**
     * Inverts the stored flag, so an absent key, which reads as false, means first launch.
     */
    private fun isFirstLaunch(): Boolean =
        getSharedPreferences(SPLASH_PREFS_NAME, MODE_PRIVATE).getBoolean(FIRST_LAUNCH_KEY, false).not()

    private fun markFirstLaunchDone() {
        getSharedPreferences(SPLASH_PREFS_NAME, MODE_PRIVATE).edit().putBoolean(FIRST_LAUNCH_KEY, true).apply()
    }

    // ── 主动画（首次启动）─────────────────────────────────────────

    private fun playFullAnimation() {
        val logo = findViewById<ImageView>(R.id.splash_icon)
        val title = findViewById<TextView>(R.id.splash_title)
        val slogan = findViewById<TextView>(R.id.splash_slogan)

        // Offsets are in dp times density: on a density-3 screen the logo starts 360 px above its
        // place and the title 72 px below.
        val density = resources.displayMetrics.density
        logo.alpha = 0f
        logo.translationY = -120f * density
        title.alpha = 0f
        title.translationY = 24f * density
        slogan.alpha = 0f

        val logoFade = ObjectAnimator.ofFloat(logo, "alpha", 0f, 1f).apply { duration = 800 }
        val logoDrop = ObjectAnimator.ofFloat(logo, "translationY", logo.translationY, 0f).apply {
            duration = 800
            interpolator = DecelerateInterpolator(2f)
        }
        val logoAnim = AnimatorSet().apply {
            playTogether(logoFade, logoDrop)
            startDelay = 0
        }

        val titleFade = ObjectAnimator.ofFloat(title, "alpha", 0f, 1f).apply { duration = 600 }
        val titleRise = ObjectAnimator.ofFloat(title, "translationY", title.translationY, 0f).apply {
            duration = 600
            interpolator = OvershootInterpolator(1.2f)
        }
        // The title runs from 600 to 1200 ms with a slight overshoot and the slogan fades from
        // 1200 to 1800 ms, so all motion ends before the 2800 ms timer.
        val titleAnim = AnimatorSet().apply {
            playTogether(titleFade, titleRise)
            startDelay = 600
        }

        val sloganFade = ObjectAnimator.ofFloat(slogan, "alpha", 0f, 1f).apply {
            duration = 600
            startDelay = 1200
        }

        // The outer set starts all three parts at once; each part's own start delay staggers them.
        AnimatorSet().apply {
            playTogether(logoAnim, titleAnim, sloganFade)
            start()
        }

        // Navigation follows this fixed delay, not the animation's end. If the activity is
        // destroyed first, onDestroy removes this runnable, the flag stays unset, and the next
        // launch animates again.
        handler.postDelayed({
            markFirstLaunchDone()
            onNavigationDue()
        }, 2800)
    }

    private fun showStaticAndNavigate() {
        // 非首次启动 · 简化逻辑，1.2 秒跳转
        handler.postDelayed({ onNavigationDue() }, 1200)
    }

    // ── 导航派发 ────────────────────────────────────────────────────

    private fun onNavigationDue() {
        // Set before pendingUpdate is read, so any check finishing after this point is discarded
        // by onCheckFinished.
        navigationDue = true
        val update = pendingUpdate
        if (update == null) {
            proceedFromSplash()
            return
        }
        // Types are compared as exact strings: anything other than FORCE or SILENT takes the
        // optional-dialog path.
        if (update.updateType == "FORCE") {
            // 强更：弹出强制更新弹窗，不再跳转
            forceUpdateShown = true
            // No proceedFromSplash here, so the splash stays as the host of the force dialog.
            AppUpdateChecker.showForceUpdateDialog(this, update)
        } else {
            // 非强更：静默通知或可选弹窗
            showNonBlockingUpdate(update)
        }
    }

    private fun showNonBlockingUpdate(update: VersionCheckResponse) {
        if (update.updateType == "SILENT") {
            AppUpdateChecker.postSilentUpdateNotification(this, update)
            proceedFromSplash()
            return
        }
        // onGoUpdate only arms proceedOnReturn, so navigation waits for onResume;
        // onDismiss navigates directly.
        val shown = AppUpdateChecker.showOptionalUpdateDialog(
            context = this,
            info = update,
            onGoUpdate = { proceedOnReturn = true },
            onDismiss = { proceedFromSplash() }
        )
        // 弹窗未显示 → 立刻跳转
        if (!shown) proceedFromSplash()
    }

    /** 根据登录态与引导状态决定跳转目标。 */
    private fun proceedFromSplash() {
        val manager = AuthStateManager.getInstance(this)
        manager.refreshAuthState()
        // decide combines three inputs: authenticated state, a non-blank refresh token and the
        // onboarding flag. Only the MAIN result leads to MainActivity; any other result goes to
        // LoginActivity.
        if (LaunchRoute.decide(
                isAuthenticated = manager.authState.value is AuthState.Authenticated,
                hasRefreshToken = !manager.refreshToken.isNullOrBlank(),
                isOnboardingCompleted = OnboardingActivity.isOnboardingCompleted(this)
            ) == LaunchRoute.Destination.MAIN
        ) {
            navigateToMain()
        } else {
            // Unlike navigateToMain, this path sets no clear-task flags and skips the settings
            // pull.
            startActivity(Intent(this, LoginActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
            finish()
        }
    }

    /**
     * Settings are pulled only on the main path, and the clear-task flags leave MainActivity as
     * the root of a fresh task.
     */
    private fun navigateToMain() {
        // 后台拉取服务端设置
        SettingsSyncManager.pullSettingsInBackground(this)
        startActivity(Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        finish()
    }

    // onResume：用户在可选更新弹窗中确认下载后，回到前台延迟 RETURN_SETTLE_MS ms 走跳转。
    override fun onResume() {
        super.onResume()
        // Each resume while the flag is set posts the runnable again; onPause removes it, so
        // leaving within 300 ms cancels the jump until the next resume.
        if (proceedOnReturn) {
            handler.postDelayed(proceedAfterReturn, RETURN_SETTLE_MS)
        }
    }

    override fun onPause() {
        handler.removeCallbacks(proceedAfterReturn)
        super.onPause()
    }

    override fun onDestroy() {
        // A null token removes every pending runnable, including the 1.2 s or 2.8 s navigation
        // timer, so no navigation fires after destruction.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
