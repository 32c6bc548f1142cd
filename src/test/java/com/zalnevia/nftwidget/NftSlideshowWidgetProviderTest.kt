package com.zalnevia.nftwidget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.FrameLayout
import android.widget.TextView
import com.zalnevia.nftwidget.StandIn.HOLDER
import com.zalnevia.nftwidget.StandIn.SECOND
import com.zalnevia.nftwidget.StandIn.context
import com.zalnevia.nftwidget.StandIn.refresh
import com.zalnevia.nftwidget.data.NftRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NftSlideshowWidgetProviderTest {

    private val manager get() = AppWidgetManager.getInstance(context)

    private fun emptyText(widgetId: Int): String {
        // The host shows the provider's last full update.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widgetId)
        return shadowOf(manager).getViewFor(widgetId).requireViewById<TextView>(R.id.widget_empty).text.toString()
    }

    private fun broadcast(action: String, widgetId: Int) {
        context.sendBroadcast(Intent(context, NftSlideshowWidgetProvider::class.java).setAction(action)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)))
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun emptyViewSaysNoAddressThenLoadingThenNoneFound() {
        val id = shadowOf(manager).createWidget(NftSlideshowWidgetProvider::class.java, R.layout.widget_nft_slideshow)
        assertEquals(context.getString(R.string.widget_empty_no_address), emptyText(id))
        Prefs.saveAddresses(context, id, listOf(HOLDER))
        assertEquals(context.getString(R.string.widget_empty_loading), emptyText(id))
        Prefs.setLastUpdated(context, id, 1L)
        assertEquals(context.getString(R.string.widget_empty_none_found), emptyText(id))
    }

    @Test
    fun factoryShowsOneViewPerNftOrFourAPageInGridMode() {
        val id = shadowOf(manager).createWidget(NftSlideshowWidgetProvider::class.java, R.layout.widget_nft_slideshow)
        refresh(id, HOLDER, SECOND)
        val intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val factory = Robolectric.setupService(NftRemoteViewsService::class.java).onGetViewFactory(intent)

        factory.onCreate()
        assertEquals(5, factory.count)
        val first = factory.getViewAt(0).apply(context, FrameLayout(context))
        assertEquals("MausMeerkat #12", first.requireViewById<TextView>(R.id.widget_item_name).text.toString())

        Prefs.setGridView(context, id, true)
        factory.onDataSetChanged()
        assertEquals(2, factory.count)
        val lastPage = factory.getViewAt(1).apply(context, FrameLayout(context))
        assertEquals(android.view.View.INVISIBLE, lastPage.requireViewById<android.view.View>(R.id.widget_grid_image_1).visibility)
    }

    @Test
    fun prevAndNextWrapAroundThePageCount() {
        val id = shadowOf(manager).createWidget(NftSlideshowWidgetProvider::class.java, R.layout.widget_nft_slideshow)
        Prefs.setNftCount(context, id, 3)
        broadcast(NAV_PREV, id)
        assertEquals(2, Prefs.getDisplayedIndex(context, id))
        broadcast(NAV_NEXT, id)
        broadcast(NAV_NEXT, id)
        assertEquals(1, Prefs.getDisplayedIndex(context, id))
        // Grid mode: five NFTs are two pages.
        Prefs.setNftCount(context, id, 5)
        Prefs.setGridView(context, id, true)
        broadcast(NAV_NEXT, id)
        assertEquals(0, Prefs.getDisplayedIndex(context, id))
    }

    @Test
    fun deletingAWidgetDropsItsPrefsAndCacheOnly() {
        refresh(21, StandIn.PLAIN)
        refresh(22, StandIn.PLAIN)
        Prefs.saveAddresses(context, 21, listOf(StandIn.PLAIN))
        Prefs.saveAddresses(context, 22, listOf(StandIn.PLAIN))

        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, 21)

        assertTrue(Prefs.getAddresses(context, 21).isEmpty())
        assertTrue(NftRepository.loadCached(context, 21).isEmpty())
        assertEquals(listOf(22), Prefs.allConfiguredWidgetIds(context))
        assertEquals(1, NftRepository.loadCached(context, 22).size)
    }

    companion object {
        const val NAV_PREV = "com.zalnevia.nftwidget.action.NAV_PREV"
        const val NAV_NEXT = "com.zalnevia.nftwidget.action.NAV_NEXT"
    }
}
