/*
 * Builds and updates the slideshow widget's RemoteViews and handles its prev and next buttons.
 * updateWidget binds the flipper to NftRemoteViewsService through a per-widget intent, picks the
 * empty-state text, wires click PendingIntents for navigation, settings and first-time setup, then
 * asks the collection to reload. Navigation taps come back as broadcasts to onReceive, which steps
 * a stored index through Prefs and pushes only the new flipper child. Lifecycle callbacks start or
 * cancel periodic refresh work and clear each deleted widget's cache and preferences.
 */
package com.zalnevia.nftwidget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.RemoteViews
import com.zalnevia.nftwidget.data.NftRepository
import com.zalnevia.nftwidget.ui.WidgetConfigureActivity
import com.zalnevia.nftwidget.work.WidgetRefreshWorker

class NftSlideshowWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            updateWidget(context, appWidgetManager, id)
        }
        // Scheduling is skipped for an empty id array, so an update that carries no widgets starts
        // no periodic work.
        if (appWidgetIds.isNotEmpty()) {
            WidgetRefreshWorker.schedulePeriodic(context)
        }
    }

    override fun onEnabled(context: Context) {
        WidgetRefreshWorker.schedulePeriodic(context)
    }

    /**
     * Each deleted id drops its own cached NFTs and preferences, and other widgets keep theirs.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            NftRepository.clearCache(context, id)
            Prefs.clearWidget(context, id)
        }
    }

    override fun onDisabled(context: Context) {
        WidgetRefreshWorker.cancelPeriodic(context)
    }

    /**
     * Only the two navigation actions are handled here. Any other action goes to the base class,
     * which dispatches the standard widget callbacks such as onUpdate and onDeleted.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_NAV_NEXT -> handleNav(context, intent, +1)
            ACTION_NAV_PREV -> handleNav(context, intent, -1)
            else -> super.onReceive(context, intent)
        }
    }

    private fun handleNav(context: Context, intent: Intent, delta: Int) {
        val widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return

        val pageCount = Prefs.getPageCount(context, widgetId)
        // A page count of zero or less leaves nothing to step through. The check also keeps the
        // mod below from dividing by zero.
        if (pageCount <= 0) return

        val current = Prefs.getDisplayedIndex(context, widgetId)
        // Kotlin's mod keeps the result within 0 until pageCount, so stepping wraps both ways:
        // with 5 pages, 0 − 1 gives 4 and 4 + 1 gives 0.
        val next = (current + delta).mod(pageCount)
        Prefs.setDisplayedIndex(context, widgetId, next)

        // A partial update changes only the flipper's displayed child, so the adapter and click
        // handlers bound by updateWidget stay in place.
        val views = RemoteViews(context.packageName, R.layout.widget_nft_slideshow)
        views.setInt(R.id.widget_flipper, "setDisplayedChild", next)
        AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, views)
    }

    companion object {
        private const val ACTION_NAV_PREV = "com.zalnevia.nftwidget.action.NAV_PREV"
        private const val ACTION_NAV_NEXT = "com.zalnevia.nftwidget.action.NAV_NEXT"

        const val DASHBOARD_URL = "https://nft-dashboard.example/dashboard.html"

        fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, widgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_nft_slideshow)

            val hasAddress = Prefs.getAddresses(context, widgetId).isNotEmpty()
            // The empty view's text follows stored state. With no address it asks for setup. A
            // nonzero last-update time means a fetch finished and found nothing. Otherwise the
            // loading text is shown.
            val emptyText = when {
                !hasAddress -> context.getString(R.string.widget_empty_no_address)
                Prefs.getLastUpdated(context, widgetId) > 0L -> context.getString(R.string.widget_empty_none_found)
                else -> context.getString(R.string.widget_empty_loading)
            }
            views.setTextViewText(R.id.widget_empty, emptyText)

            // Bind the slideshow adapter
            val serviceIntent = Intent(context, NftRemoteViewsService::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                // The per-widget data URI makes each widget's service intent unequal to the others
                // under Intent.filterEquals, so each widget gets its own factory with its own
                // widgetId.
                data = Uri.parse("rvrnftwidget://widget/$widgetId")
            }
            views.setRemoteAdapter(R.id.widget_flipper, serviceIntent)
            views.setEmptyView(R.id.widget_flipper, R.id.widget_empty)

            // Without an address, tapping the empty view opens the configure activity.
            if (!hasAddress) {
                val configIntent = Intent(context, WidgetConfigureActivity::class.java).apply {
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    data = Uri.parse("rvrnftwidget://widget/$widgetId/setup")
                }
                // Request codes are widgetId * 10 plus a slot: 1 for prev, 2 for next, 3 for
                // settings and 4 for setup. Widget 7 uses 71 to 74, which keeps its PendingIntents
                // apart from other widgets'.
                val basePending = widgetId * 10
                val configPending = PendingIntent.getActivity(
                    context, basePending + 4, configIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_empty, configPending)
            }

            // Prev/Next broadcast to this provider
            val prevIntent = Intent(context, NftSlideshowWidgetProvider::class.java).apply {
                action = ACTION_NAV_PREV
                // The data URI differs per widget and per direction, so PendingIntent matching
                // keeps each button's intent separate.
                data = Uri.parse("rvrnftwidget://widget/$widgetId/prev")
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            }
            val nextIntent = Intent(context, NftSlideshowWidgetProvider::class.java).apply {
                action = ACTION_NAV_NEXT
                data = Uri.parse("rvrnftwidget://widget/$widgetId/next")
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            }
            val basePending = widgetId * 10
            views.setOnClickPendingIntent(
                R.id.widget_prev,
                PendingIntent.getBroadcast(context, basePending + 1, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            )
            views.setOnClickPendingIntent(
                R.id.widget_next,
                PendingIntent.getBroadcast(context, basePending + 2, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            )

            // Settings button re-opens the configure activity
            val settingsIntent = Intent(context, WidgetConfigureActivity::class.java).apply {
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                data = Uri.parse("rvrnftwidget://widget/$widgetId/settings")
            }
            views.setOnClickPendingIntent(
                R.id.widget_settings,
                PendingIntent.getActivity(context, basePending + 3, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            )

            appWidgetManager.updateAppWidget(widgetId, views)
            // After rebinding, this call makes the collection reload, so the factory rereads the
            // cached items and the grid setting.
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_flipper)
        }

        /**
         * This reloads only the collection data. The buttons and the empty text are not rebuilt.
         */
        fun refreshData(appWidgetManager: AppWidgetManager, widgetId: Int) {
            appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.widget_flipper)
        }
    }
}
