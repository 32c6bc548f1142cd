package com.zalnevia.nftwidget.ui

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zalnevia.nftwidget.NftSlideshowWidgetProvider
import com.zalnevia.nftwidget.Prefs
import com.zalnevia.nftwidget.R
import com.zalnevia.nftwidget.data.MausGate
import com.zalnevia.nftwidget.data.NftRepository
import com.zalnevia.nftwidget.data.XrplClient
import com.zalnevia.nftwidget.work.WidgetRefreshWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The widget's configure screen: wallet addresses, display options, hidden collections, refresh
 * status and refresh now. Opened when the widget is added, from its settings button and from its
 * empty view.
 */
class WidgetConfigureActivity : Activity() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var widgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    private var isHolder = false
    private var checkingMaus = false
    private var lastWork: WorkInfo? = null

    private lateinit var addressRows: LinearLayout
    private lateinit var errorText: TextView
    private lateinit var mausHint: TextView
    private lateinit var gridView: CheckBox
    private lateinit var shuffle: CheckBox
    private lateinit var shuffleGatedHint: TextView
    private lateinit var collectionsHeader: TextView
    private lateinit var collectionsSelectRow: View
    private lateinit var collectionsList: LinearLayout
    private lateinit var status: TextView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Backing out before saving leaves the widget unplaced (the configure contract).
        setResult(RESULT_CANCELED)
        widgetId = intent?.extras?.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        setContentView(R.layout.activity_widget_configure)
        addressRows = requireViewById(R.id.configure_address_rows)
        errorText = requireViewById(R.id.configure_error)
        mausHint = requireViewById(R.id.configure_maus_hint)
        gridView = requireViewById(R.id.configure_grid_view)
        shuffle = requireViewById(R.id.configure_shuffle_collections)
        shuffleGatedHint = requireViewById(R.id.configure_shuffle_gated_hint)
        collectionsHeader = requireViewById(R.id.configure_collections_header)
        collectionsSelectRow = requireViewById(R.id.configure_collections_select_row)
        collectionsList = requireViewById(R.id.configure_collections_list)
        status = requireViewById(R.id.configure_status)
        progressBar = requireViewById(R.id.configure_progress_bar)

        isHolder = Prefs.getIsMausHolder(this, widgetId)
        val addresses = Prefs.getAddresses(this, widgetId)
        if (addresses.isEmpty()) {
            requireViewById<View>(R.id.configure_first_time_hint).visibility = View.VISIBLE
            addAddressRow(Prefs.getDefaultAddress(this))
        } else {
            addresses.forEach { addAddressRow(it) }
        }

        requireViewById<Button>(R.id.configure_add_wallet).setOnClickListener { onAddWallet() }
        requireViewById<Button>(R.id.configure_save).setOnClickListener { save() }
        requireViewById<Button>(R.id.configure_refresh_now).setOnClickListener {
            if (Prefs.getAddresses(this, widgetId).isNotEmpty()) WidgetRefreshWorker.refreshNow(this, widgetId)
        }
        requireViewById<Button>(R.id.configure_select_all).setOnClickListener { setAllCollectionsShown(true) }
        requireViewById<Button>(R.id.configure_unselect_all).setOnClickListener { setAllCollectionsShown(false) }
        requireViewById<Button>(R.id.configure_link_dashboard).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(NftSlideshowWidgetProvider.DASHBOARD_URL)))
        }

        gridView.isChecked = Prefs.getGridView(this, widgetId)
        gridView.setOnCheckedChangeListener { _, checked ->
            Prefs.setGridView(this, widgetId, checked)
            applyLocally()
        }
        shuffle.isChecked = Prefs.getShuffleCollections(this, widgetId)
        shuffle.setOnCheckedChangeListener { _, checked ->
            Prefs.setShuffleCollections(this, widgetId, checked)
            applyLocally()
        }

        showHolderState()
        showStatus()
        scope.launch {
            WorkManager.getInstance(applicationContext)
                .getWorkInfosForUniqueWorkFlow(WidgetRefreshWorker.oneTimeWorkName(widgetId))
                .collect { infos ->
                    lastWork = infos.lastOrNull()
                    showStatus()
                }
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    // ── Wallets ──────────────────────────────────────────────────────────────

    private fun addAddressRow(address: String) {
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val input = EditText(this).apply {
            setHint(R.string.configure_address_hint)
            setText(address)
            isSingleLine = true
        }
        row.addView(input, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        if (addressRows.childCount > 0) {
            val remove = Button(this).apply {
                text = "Remove"
                contentDescription = getString(R.string.configure_remove_wallet_desc)
                setOnClickListener { addressRows.removeView(row) }
            }
            row.addView(remove)
        }
        addressRows.addView(row)
    }

    private fun addressInputs(): List<String> = (0 until addressRows.childCount).map { i ->
        ((addressRows.getChildAt(i) as LinearLayout).getChildAt(0) as EditText).text.toString().trim()
    }

    private fun onAddWallet() {
        if (checkingMaus) return
        val limit = if (isHolder) MausGate.HOLDER_WALLET_LIMIT else MausGate.FREE_TIER_WALLET_LIMIT
        if (addressRows.childCount < limit) {
            addAddressRow("")
            return
        }
        if (isHolder) return
        // A non-holder at the free limit: the first wallet may hold MAUS since the last refresh.
        val first = addressInputs().firstOrNull().orEmpty()
        if (!XrplClient.isValidAddress(first)) return
        checkingMaus = true
        mausHint.setText(R.string.configure_checking_maus)
        mausHint.visibility = View.VISIBLE
        scope.launch {
            val holds = NftRepository.checkHoldsMaus(first)
            checkingMaus = false
            Prefs.setIsMausHolder(this@WidgetConfigureActivity, widgetId, holds)
            isHolder = holds
            mausHint.setText(R.string.configure_maus_hint)
            showHolderState()
            if (holds && addressRows.childCount < MausGate.HOLDER_WALLET_LIMIT) addAddressRow("")
        }
    }

    private fun save() {
        val addresses = addressInputs().filter { it.isNotBlank() }
        val error = when {
            addresses.isEmpty() -> R.string.configure_error_empty
            addresses.any { !XrplClient.isValidAddress(it) } -> R.string.configure_error_format
            else -> null
        }
        if (error != null) {
            errorText.setText(error)
            errorText.visibility = View.VISIBLE
            return
        }
        Prefs.saveAddresses(this, widgetId, addresses)
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
        NftSlideshowWidgetProvider.updateWidget(this, AppWidgetManager.getInstance(this), widgetId)
        WidgetRefreshWorker.refreshNow(this, widgetId)
        WidgetRefreshWorker.schedulePeriodic(this)
        finish()
    }

    // ── Display options and hidden collections ───────────────────────────────

    private fun showHolderState() {
        mausHint.visibility = if (isHolder) View.GONE else View.VISIBLE
        shuffle.isEnabled = isHolder
        shuffleGatedHint.visibility = if (isHolder) View.GONE else View.VISIBLE
        showCollections()
    }

    private fun showCollections() {
        collectionsList.removeAllViews()
        val collections = if (isHolder) NftRepository.availableCollections(this, widgetId) else emptyList()
        val visibility = if (collections.isEmpty()) View.GONE else View.VISIBLE
        collectionsHeader.visibility = visibility
        collectionsSelectRow.visibility = visibility
        val hidden = Prefs.getHiddenCollections(this, widgetId)
        for (collection in collections) {
            collectionsList.addView(CheckBox(this).apply {
                text = "${collection.label} (${collection.count})"
                tag = collection.key
                isChecked = collection.key !in hidden
                setOnCheckedChangeListener { _, _ -> saveHiddenCollections() }
            })
        }
    }

    private fun collectionBoxes(): List<CheckBox> =
        (0 until collectionsList.childCount).map { collectionsList.getChildAt(it) as CheckBox }

    private fun saveHiddenCollections() {
        val hidden = collectionBoxes().filter { !it.isChecked }.map { it.tag as String }.toSet()
        Prefs.saveHiddenCollections(this, widgetId, hidden)
        applyLocally()
    }

    private fun setAllCollectionsShown(shown: Boolean) {
        val hidden = if (shown) emptySet() else collectionBoxes().map { it.tag as String }.toSet()
        Prefs.saveHiddenCollections(this, widgetId, hidden)
        showCollections()
        applyLocally()
    }

    /** Re-filters the cached NFTs with no network and shows the result at once. */
    private fun applyLocally() {
        if (!NftRepository.applyLocalPreferences(this, widgetId)) return
        Prefs.setNftCount(this, widgetId, NftRepository.loadCached(this, widgetId).size)
        NftSlideshowWidgetProvider.updateWidget(this, AppWidgetManager.getInstance(this), widgetId)
    }

    // ── Refresh status ───────────────────────────────────────────────────────

    private fun showStatus() {
        val work = lastWork
        // Enqueued, blocked or running.
        val running = work?.state?.isFinished == false
        val written = work?.progress?.getInt(WidgetRefreshWorker.KEY_WRITTEN, 0) ?: 0
        val total = work?.progress?.getInt(WidgetRefreshWorker.KEY_TOTAL, 0) ?: 0
        val lastUpdated = Prefs.getLastUpdated(this, widgetId)
        status.text = when {
            running && total > 0 -> getString(R.string.configure_status_refreshing_progress, written, total)
            running -> getString(R.string.configure_status_refreshing)
            work?.state == WorkInfo.State.FAILED -> getString(R.string.configure_status_failed)
            lastUpdated > 0L -> getString(
                R.string.configure_status_last_updated,
                DateFormat.getDateFormat(this).format(lastUpdated) + " " + DateFormat.getTimeFormat(this).format(lastUpdated),
            )
            else -> getString(R.string.configure_status_never)
        }
        progressBar.visibility = if (running) View.VISIBLE else View.GONE
        progressBar.isIndeterminate = total <= 0
        if (total > 0) {
            progressBar.max = total
            progressBar.progress = written
        }
    }
}
