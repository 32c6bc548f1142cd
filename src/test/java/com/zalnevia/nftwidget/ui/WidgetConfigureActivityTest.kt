/*
 * Drives WidgetConfigureActivity for widgets placed through Robolectric's AppWidgetManager shadow.
 * It types into the first address row, clicks the screen's buttons, and reads back Prefs, the
 * activity result and WorkManager's queue. forgetWorkManager runs before each test so WorkManager
 * starts again with that test's application. The cases cover refused input, and a valid address
 * that returns RESULT_OK and queues a one-time refresh. They also cover the wallet limit for
 * holders and non-holders, and hiding collections or switching to grid view using only cached
 * data.
 */
package com.zalnevia.nftwidget.ui

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.work.WorkManager
import com.zalnevia.nftwidget.NftSlideshowWidgetProvider
import com.zalnevia.nftwidget.Prefs
import com.zalnevia.nftwidget.R
import com.zalnevia.nftwidget.StandIn
import com.zalnevia.nftwidget.StandIn.context
import com.zalnevia.nftwidget.data.MausGate
import com.zalnevia.nftwidget.data.NftRepository
import com.zalnevia.nftwidget.work.WidgetRefreshWorker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetConfigureActivityTest {

    @Before
    fun freshWorkManager() = StandIn.forgetWorkManager()

    /** A widget the host has placed, as when the configure screen opens for it. */
    private fun newWidget() = shadowOf(AppWidgetManager.getInstance(context))
        .createWidget(NftSlideshowWidgetProvider::class.java, R.layout.widget_nft_slideshow)

    private fun open(widgetId: Int): WidgetConfigureActivity {
        val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        return Robolectric.buildActivity(WidgetConfigureActivity::class.java, intent).setup().get()
    }

    private fun WidgetConfigureActivity.rows() = requireViewById<LinearLayout>(R.id.configure_address_rows)

    /**
     * Only the first row's field is written; any other rows are left as they are.
     */
    private fun WidgetConfigureActivity.enter(address: String) =
        ((rows().getChildAt(0) as LinearLayout).getChildAt(0) as EditText).setText(address)

    private fun WidgetConfigureActivity.save(address: String): String {
        enter(address)
        click(R.id.configure_save)
        // Returns the error text so callers can compare it with the expected message; the
        // valid-address test ignores it.
        return requireViewById<TextView>(R.id.configure_error).text.toString()
    }

    private fun WidgetConfigureActivity.click(id: Int) = requireViewById<View>(id).performClick()

    @Test
    fun emptyOrMalformedAddressesAreRefused() {
        val w50 = newWidget()
        val screen = open(w50)
        assertEquals(context.getString(R.string.configure_error_empty), screen.save(" "))
        assertEquals(context.getString(R.string.configure_error_format), screen.save("r0ops"))
        assertTrue(Prefs.getAddresses(context, w50).isEmpty())
        // After both refusals no result was set, so it stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }

    @Test
    fun validAddressIsSavedReturnedAndRefreshed() {
        val w51 = newWidget()
        val screen = open(w51)
        screen.save(StandIn.PLAIN)

        assertEquals(listOf(StandIn.PLAIN), Prefs.getAddresses(context, w51))
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The widget id goes back in the result intent; the 0 default would only show if it were
        // missing.
        assertEquals(w51, shadowOf(screen).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertTrue(screen.isFinishing)
        // Exactly one entry is queued under this widget's unique one-time name by the save.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(WidgetRefreshWorker.oneTimeWorkName(w51)).get()
        assertEquals(1, work.size)
    }

    @Test
    fun walletLimitFollowsHolderState() {
        val (w52, w53) = newWidget() to newWidget()
        // A non-holder at the free limit is checked against the ledger, which finds no MAUS.
        val free = open(w52)
        free.enter(StandIn.PLAIN)
        free.click(R.id.configure_add_wallet)
        // The holder check finishes on another thread, so the main looper is run until the hint
        // shows configure_maus_hint.
        StandIn.waitUntil {
            free.requireViewById<TextView>(R.id.configure_maus_hint).text == context.getString(R.string.configure_maus_hint)
        }
        // With no MAUS found, adding stops at the free limit.
        assertEquals(MausGate.FREE_TIER_WALLET_LIMIT, free.rows().childCount)

        Prefs.setIsMausHolder(context, w53, true)
        val holder = open(w53)
        // Eight clicks after the holder flag is set; the row count must then equal
        // HOLDER_WALLET_LIMIT.
        repeat(8) { holder.click(R.id.configure_add_wallet) }
        assertEquals(MausGate.HOLDER_WALLET_LIMIT, holder.rows().childCount)
    }

    @Test
    fun gridViewAndHiddenCollectionsApplyWithoutTheNetwork() {
        val w54 = newWidget()
        // The refresh fills the cache first, so the screen can list collections without a network
        // call.
        StandIn.refresh(w54, StandIn.HOLDER, StandIn.SECOND)
        Prefs.saveAddresses(context, w54, listOf(StandIn.HOLDER, StandIn.SECOND))
        val screen = open(w54)
        val boxes = screen.requireViewById<LinearLayout>(R.id.configure_collections_list)
        // Four boxes, one for each collection the refresh found, with counts 2, 1, 1, 1.
        assertEquals(4, boxes.childCount)

        // The largest collection comes first: SECOND's two NFTs.
        (boxes.getChildAt(0) as CheckBox).isChecked = false
        // Unchecking a box writes its issuer:taxon key to the hidden set at once.
        assertEquals(setOf("${StandIn.SECOND_ISSUER}:9"), Prefs.getHiddenCollections(context, w54))
        // The five cached, minus SECOND's two hidden, leave three visible.
        assertEquals(3, NftRepository.loadCached(context, w54).size)
        // The page count follows the three visible NFTs, one page each.
        assertEquals(3, Prefs.getPageCount(context, w54))

        screen.requireViewById<CheckBox>(R.id.configure_grid_view).isChecked = true
        // In grid view the three fit on one page.
        assertEquals(1, Prefs.getPageCount(context, w54))
    }
}
