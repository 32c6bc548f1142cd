/*
 * Tests WidgetRefreshWorker through WorkManager. Enabling and disabling the widget provider by
 * broadcast should schedule and cancel the periodic work, and refreshNow should run one unique job
 * per widget to a finished state. States are polled with StandIn.waitUntil because the work runs
 * on other threads while the main looper must be idled. After a run, Prefs and
 * NftRemoteViewsService's factory are read to check what was stored and what the widget would
 * list.
 */
package com.zalnevia.nftwidget.work

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.zalnevia.nftwidget.NftRemoteViewsService
import com.zalnevia.nftwidget.NftSlideshowWidgetProvider
import com.zalnevia.nftwidget.Prefs
import com.zalnevia.nftwidget.R
import com.zalnevia.nftwidget.StandIn
import com.zalnevia.nftwidget.StandIn.context
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetRefreshWorkerTest {

    private val manager get() = AppWidgetManager.getInstance(context)

    @Before
    fun freshWorkManager() = StandIn.forgetWorkManager()

    private fun states(name: String) = infos(name).map { it.state }

    private fun infos(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get()

    /**
     * Queues the one-time refresh and waits until the single entry under its unique name is
     * finished. It then returns that entry's end state: SUCCEEDED, FAILED or CANCELLED.
     */
    private fun runOneTime(widgetId: Int): WorkInfo.State {
        val name = WidgetRefreshWorker.oneTimeWorkName(widgetId)
        WidgetRefreshWorker.refreshNow(context, widgetId)
        StandIn.waitUntil { infos(name).singleOrNull()?.state?.isFinished == true }
        return infos(name).single().state
    }

    @Test
    fun enablingSchedulesThePeriodicRefreshAndDisablingCancelsIt() {
        context.sendBroadcast(Intent(context, NftSlideshowWidgetProvider::class.java)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        // The broadcast is delivered on the main looper, so the looper is idled before polling.
        shadowOf(Looper.getMainLooper()).idle()
        // A first run may start at once; between runs periodic work waits ENQUEUED.
        StandIn.waitUntil { states(WidgetRefreshWorker.PERIODIC_WORK_NAME) == listOf(WorkInfo.State.ENQUEUED) }

        context.sendBroadcast(Intent(context, NftSlideshowWidgetProvider::class.java)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        shadowOf(Looper.getMainLooper()).idle()
        // Disabling leaves the same single entry under the periodic name, now CANCELLED.
        StandIn.waitUntil { states(WidgetRefreshWorker.PERIODIC_WORK_NAME) == listOf(WorkInfo.State.CANCELLED) }
    }

    @Test
    fun oneTimeRefreshStoresTheVisibleCountAndTimeAndShowsTheNfts() {
        val id = shadowOf(manager).createWidget(NftSlideshowWidgetProvider::class.java, R.layout.widget_nft_slideshow)
        Prefs.saveAddresses(context, id, listOf(StandIn.HOLDER, StandIn.SECOND))
        // Hidden collections make the slideshow smaller than what was resolved.
        Prefs.saveHiddenCollections(context, id, setOf("${StandIn.SECOND_ISSUER}:9"))

        assertEquals(WorkInfo.State.SUCCEEDED, runOneTime(id))

        // The stored count is the three visible NFTs, not the five resolved, since SECOND's taxon
        // 9 is hidden.
        assertEquals(3, Prefs.getNftCount(context, id))
        assert(Prefs.getLastUpdated(context, id) > 0L)
        val adapterIntent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val factory = Robolectric.setupService(NftRemoteViewsService::class.java).onGetViewFactory(adapterIntent)
        factory.onCreate()
        // The factory built for this widget id offers three items, matching the stored count.
        assertEquals(3, factory.count)
    }

    @Test
    fun aFailedPrimaryAddressFailsTheRunAndStoresNoTime() {
        val id = shadowOf(manager).createWidget(NftSlideshowWidgetProvider::class.java, R.layout.widget_nft_slideshow)
        Prefs.saveAddresses(context, id, listOf(StandIn.UNKNOWN))

        assertEquals(WorkInfo.State.FAILED, runOneTime(id))
        // A failed run leaves the last-updated time at its 0 default.
        assertEquals(0L, Prefs.getLastUpdated(context, id))
    }
}
