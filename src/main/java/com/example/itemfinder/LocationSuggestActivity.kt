/*
 * Shows the suggestions that LocationSuggestViewModel loads, lets the user tick them, and applies
 * the ticked set. The state, selection and applying flows each trigger one shared render(), which
 * rereads all three current values, so every redraw is built from the whole state. onCreate
 * applies the theme before super.onCreate and looks up the views before any observer is attached,
 * because observers call render(), which touches the lateinit views. The finished event shows a
 * toast, sets RESULT_OK only when something changed, and closes the screen. A LoginRequired auth
 * event calls returnToLogin.
 */
package com.example.itemfinder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.itemfinder.auth.AuthEventBus
import com.example.itemfinder.ui.location.LocationSuggestionAdapter
import com.example.itemfinder.ui.theme.BaseActivity
import com.example.itemfinder.ui.theme.ThemeManager
import com.example.itemfinder.ui.viewmodel.LocationSuggestViewModel
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch

class LocationSuggestActivity : BaseActivity() {

    private lateinit var themeManager: ThemeManager
    private lateinit var viewModel: LocationSuggestViewModel
    private lateinit var adapter: LocationSuggestionAdapter

    private lateinit var recycler: RecyclerView
    private lateinit var loadingView: View
    private lateinit var emptyView: View
    private lateinit var emptyText: TextView
    private lateinit var retryButton: View
    private lateinit var selectAllButton: TextView
    private lateinit var bottomBar: View
    private lateinit var applyButton: MaterialButton

    /**
     * Starts disabled and is enabled only while applying is true. While enabled, system back and
     * the on-screen back button, which goes through the same dispatcher, show a toast instead of
     * leaving.
     */
    private val blockBackWhileApplying = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            Toast.makeText(
                this@LocationSuggestActivity,
                R.string.location_suggest_applying,
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        themeManager = ThemeManager(this)
        themeManager.applyCurrentTheme(this)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_suggest)

        viewModel = ViewModelProvider(this)[LocationSuggestViewModel::class.java]

        initViews()
        observeViewModel()
        observeAuthEvents()

        // Loading starts only after the observers are attached, so the first states reach
        // render(). The group id is null when the launching intent carried no extra.
        viewModel.start(intent.getStringExtra(EXTRA_GROUP_ID))
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the screen if the theme changed while the screen was in the background.
        if (themeManager.isThemeChanged()) {
            recreate()
        }
    }

    private fun initViews() {
        onBackPressedDispatcher.addCallback(this, blockBackWhileApplying)
        findViewById<View>(R.id.btn_back).setOnClickListener { onBackPressedDispatcher.onBackPressed() }
        recycler = findViewById(R.id.recycler_suggestions)
        loadingView = findViewById(R.id.suggest_loading)
        emptyView = findViewById(R.id.suggest_empty)
        emptyText = findViewById(R.id.suggest_empty_text)
        retryButton = findViewById(R.id.btn_retry)
        selectAllButton = findViewById(R.id.btn_select_all)
        bottomBar = findViewById(R.id.bottom_bar)
        applyButton = findViewById(R.id.btn_apply)

        // Row taps pass the checked id to the view model, and the view model keeps the selection.
        adapter = LocationSuggestionAdapter { checkedId -> viewModel.toggle(checkedId) }
        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter

        retryButton.setOnClickListener { viewModel.load() }
        selectAllButton.setOnClickListener { viewModel.toggleAll() }
        applyButton.setOnClickListener { viewModel.apply() }
    }

    private fun observeViewModel() {
        // Each flow emission calls render(), so render() can run several times in a row, for
        // example once per flow at startup.
        viewModel.state.asLiveData().observe(this) { render() }
        viewModel.selected.asLiveData().observe(this) { render() }
        viewModel.applying.asLiveData().observe(this) { applying ->
            blockBackWhileApplying.isEnabled = applying
            render()
        }
        viewModel.finished.observe(this) { event ->
            event.contentIfNotHandled?.let { result ->
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                if (result.changed) setResult(Activity.RESULT_OK)
                finish()
            }
        }
        viewModel.message.observe(this) { event ->
            event.contentIfNotHandled?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
        }
    }

    private fun observeAuthEvents() {
        // Collection runs in lifecycleScope, so it stops when the activity is destroyed.
        lifecycleScope.launch {
            AuthEventBus.events.collect { event ->
                when (event) {
                    is AuthEventBus.AuthEvent.LoginRequired -> returnToLogin()
                }
            }
        }
    }

    private fun render() {
        val state = viewModel.state.value
        val selected = viewModel.selected.value
        val applying = viewModel.applying.value

        loadingView.visibility = if (state is LocationSuggestViewModel.State.Loading) View.VISIBLE else View.GONE

        // Any state other than Loaded yields an empty list, which hides the list, the bottom bar
        // and select-all.
        val suggestions = (state as? LocationSuggestViewModel.State.Loaded)?.suggestions.orEmpty()
        // Rows are drawn non-interactive while applying, so the selection cannot change mid-apply.
        adapter.submit(suggestions, selected, viewModel.tree(), isEnabled = !applying)

        val showList = suggestions.isNotEmpty()
        recycler.visibility = if (showList) View.VISIBLE else View.GONE
        bottomBar.visibility = if (showList) View.VISIBLE else View.GONE
        selectAllButton.visibility = if (showList && !applying) View.VISIBLE else View.GONE
        // The label switches to select-none only when every suggestion is selected. For example, 3
        // of 3 selected shows select-none, while 2 of 3 shows select-all.
        selectAllButton.setText(
            if (showList && selected.size == suggestions.size) R.string.location_suggest_select_none
            else R.string.location_suggest_select_all,
        )

        when (state) {
            is LocationSuggestViewModel.State.Failed -> {
                emptyText.text = state.message
                retryButton.visibility = View.VISIBLE
                emptyView.visibility = View.VISIBLE
            }
            is LocationSuggestViewModel.State.Loaded -> {
                if (suggestions.isEmpty()) {
                    // In an empty Loaded state, a non-blank note replaces the default empty text
                    // and also shows retry. With a null or blank note, the default text shows and
                    // retry stays hidden.
                    emptyText.text = state.note?.takeIf { it.isNotBlank() }
                        ?: getString(R.string.location_suggest_empty)
                    retryButton.visibility = if (state.note.isNullOrBlank()) View.GONE else View.VISIBLE
                    emptyView.visibility = View.VISIBLE
                } else {
                    emptyView.visibility = View.GONE
                }
            }
            else -> emptyView.visibility = View.GONE
        }

        // Apply is disabled when nothing is selected or while applying, and half alpha marks the
        // disabled look.
        applyButton.isEnabled = selected.isNotEmpty() && !applying
        applyButton.alpha = if (applyButton.isEnabled) 1f else 0.5f
        // The applying label takes precedence, then the none label, and otherwise the selected
        // count is shown, for example 4 selected.
        applyButton.text = when {
            applying -> getString(R.string.location_suggest_applying)
            selected.isEmpty() -> getString(R.string.location_suggest_apply_none)
            else -> getString(R.string.location_suggest_apply, selected.size)
        }
    }

    companion object {
        private const val EXTRA_GROUP_ID = "extra_group_id"

        /**
         * Builds the launch intent. A null groupId still puts the extra, which start() then
         * receives as null.
         */
        fun intent(context: Context, groupId: String?): Intent =
            Intent(context, LocationSuggestActivity::class.java).putExtra(EXTRA_GROUP_ID, groupId)
    }
}
