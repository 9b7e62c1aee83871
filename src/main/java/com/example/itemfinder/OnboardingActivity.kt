/*
 * Runs a three-page swipe introduction before the main screen and records in private preferences
 * that it was finished. The pager adapter draws the fixed pages list. Each page change updates the
 * dot indicators and, on the last page, swaps the skip button for the start button. Skip marks
 * completion and goes straight to MainActivity. Start marks completion, then either goes directly
 * or asks for the microphone permission, whose callback finishes the jump and flags that the
 * request was made.
 */
package com.example.itemfinder

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.example.itemfinder.ui.theme.BaseActivity
import com.google.android.material.button.MaterialButton

/**
 * 首次使用引导界面
 * 3页 ViewPager2 滑动引导，每页：图标 + 标题 + 描述
 * 最后一页开始按钮请求录音权限后跳转 MainActivity
 * SharedPreferences 记录引导完成状态
 */
class OnboardingActivity : BaseActivity() {

    // 不做启动时登录检查
    override val checksLoginOnStart: Boolean = false

    /**
     * Static helpers let other screens read or set the completion flag without an instance of this
     * activity; both use the same preferences file and key.
     */
    companion object {
        private const val PREFS_NAME = "onboarding_prefs"
        private const val KEY_ONBOARDING_COMPLETED = "onboarding_completed"

        /**
         * Returns false when the key was never written, so a fresh install counts as not
         * completed.
         */
        fun isOnboardingCompleted(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return prefs.getBoolean(KEY_ONBOARDING_COMPLETED, false)
        }

        fun setOnboardingCompleted(context: Context) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // apply() writes to disk asynchronously, but the in-memory preferences already hold
            // true, so an immediate isOnboardingCompleted call sees the new value.
            prefs.edit().putBoolean(KEY_ONBOARDING_COMPLETED, true).apply()
        }

        /** 告知 MainActivity 引导中已请求过录音权限 */
        const val EXTRA_MIC_ALREADY_ASKED = "onboarding_mic_already_asked"
    }

    /**
     * Assigned in initViews, which onCreate runs before the pager callback or listeners can touch
     * these fields.
     */
    private lateinit var viewPager: ViewPager2
    private lateinit var btnStart: MaterialButton
    private lateinit var btnSkip: TextView
    /**
     * Indicators in page order: index i is highlighted when page i is selected, so this list must
     * stay as long as pages.
     */
    private lateinit var dots: List<View>

    // 录音权限申请结果回调
    private val micPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // 不论通过与否都继续，避免卡住
            navigateToMain(micAlreadyAsked = true)
        }

    /**
     * Order here is the pager order; the last entry is the only page that shows the start button.
     */
    private val pages = listOf(
        OnboardingPage(
            iconRes = R.drawable.ic_onboarding_record,
            titleRes = R.string.onboarding_title_1,
            descRes = R.string.onboarding_desc_1
        ),
        OnboardingPage(
            iconRes = R.drawable.ic_onboarding_search,
            titleRes = R.string.onboarding_title_2,
            descRes = R.string.onboarding_desc_2
        ),
        OnboardingPage(
            iconRes = R.drawable.ic_onboarding_ready,
            titleRes = R.string.onboarding_title_3,
            descRes = R.string.onboarding_desc_3
        )
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        initViews()
        setupViewPager()
        setupListeners()
    }

    private fun initViews() {
        viewPager = findViewById(R.id.viewpager)
        btnStart = findViewById(R.id.btn_start)
        btnSkip = findViewById(R.id.btn_skip)
        dots = listOf(
            findViewById(R.id.dot_0),
            findViewById(R.id.dot_1),
            findViewById(R.id.dot_2)
        )
    }

    private fun setupViewPager() {
        viewPager.adapter = OnboardingAdapter(pages)
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateDots(position)
                updateButtons(position)
            }
        })
    }

    private fun setupListeners() {
        btnStart.setOnClickListener {
            // Disabling the button keeps a second tap from starting a second permission request or
            // a second navigation while the first is pending.
            btnStart.isEnabled = false
            completeOnboardingWithMicRequest()
        }

        // Skip never asks for the microphone, so MainActivity gets no extra on this path.
        btnSkip.setOnClickListener {
            completeOnboarding()
        }
    }

    /**
     * For example, with currentPosition 1, dot_1 gets the active drawable and dot_0 and dot_2 get
     * the inactive one.
     */
    private fun updateDots(currentPosition: Int) {
        dots.forEachIndexed { index, dot ->
            dot.setBackgroundResource(
                if (index == currentPosition) R.drawable.dot_indicator_active
                else R.drawable.dot_indicator_inactive
            )
        }
    }

    private fun updateButtons(position: Int) {
        // With three pages only position 2 is last: start becomes visible and skip is removed from
        // layout, and every earlier page reverses that.
        val isLastPage = position == pages.size - 1
        btnStart.visibility = if (isLastPage) View.VISIBLE else View.GONE
        btnSkip.visibility = if (isLastPage) View.GONE else View.VISIBLE
    }

    private fun completeOnboarding() {
        setOnboardingCompleted(this)
        navigateToMain()
    }

    /**
     * 开始按钮点击：先标引导完成，再在过渡到 MainActivity 之前请求录音权限。
     * 请求结果通过 launcher 在返回后继续跳转。
     */
    private fun completeOnboardingWithMicRequest() {
        // Writing the flag before the permission branch means both outcomes, granted or requested,
        // leave onboarding marked complete.
        setOnboardingCompleted(this)
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // 已授权，直接进入
            navigateToMain()
        } else {
            // 未授权：先申请权限，完成后继续跳转
            micPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    /**
     * 从 OnboardingActivity 跳转到 MainActivity。
     * @param micAlreadyAsked true 表示本引导流程中已请求过录音权限，
     *   此时在 Intent 中附带 [EXTRA_MIC_ALREADY_ASKED]。
     */
    private fun navigateToMain(micAlreadyAsked: Boolean = false) {
        // micAlreadyAsked is true only from the permission callback; otherwise the extra is left
        // out entirely rather than set to false.
        val intent = Intent(this, MainActivity::class.java).apply {
            if (micAlreadyAsked) {
                putExtra(EXTRA_MIC_ALREADY_ASKED, true)
            }
            // NEW_TASK with CLEAR_TASK makes MainActivity the root of a fresh task, so Back cannot
            // return to onboarding.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startActivity(intent)
        finish()
    }

    /**
     * Resource ids for one page's image, title and description.
     */
    private data class OnboardingPage(
        val iconRes: Int,
        val titleRes: Int,
        val descRes: Int
    )

    /**
     * Feeds the pages list to ViewPager2, one inflated item_onboarding_page view per position.
     */
    private inner class OnboardingAdapter(
        private val items: List<OnboardingPage>
    ) : RecyclerView.Adapter<OnboardingAdapter.PageViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
            // Inflating with attachToRoot false lets RecyclerView attach the view itself while
            // still applying the parent's layout params.
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_onboarding_page, parent, false)
            return PageViewHolder(view)
        }

        override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
            val item = items[position]
            holder.icon.setImageResource(item.iconRes)
            holder.title.setText(item.titleRes)
            holder.description.setText(item.descRes)
        }

        override fun getItemCount(): Int = items.size

        /**
         * Looks up the three child views once per holder, so binding only sets resources.
         */
        inner class PageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: ImageView = itemView.findViewById(R.id.page_icon)
            val title: TextView = itemView.findViewById(R.id.page_title)
            val description: TextView = itemView.findViewById(R.id.page_description)
        }
    }
}
