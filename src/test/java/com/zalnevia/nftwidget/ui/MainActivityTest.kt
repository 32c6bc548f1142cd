/*
 * Checks MainActivity's default-address form. Each case launches the activity with a launcher
 * intent, types an address and clicks save, then reads the error text and Prefs.getDefaultAddress.
 * A saved address is then expected to prefill the first address row of WidgetConfigureActivity for
 * a new widget.
 */
package com.zalnevia.nftwidget.ui

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.zalnevia.nftwidget.Prefs
import com.zalnevia.nftwidget.R
import com.zalnevia.nftwidget.StandIn
import com.zalnevia.nftwidget.StandIn.context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Each call builds a new activity, so the error text it returns reflects that one save only.
     */
    private fun saveFromLauncher(address: String): MainActivity {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        activity.requireViewById<EditText>(R.id.main_address_input).setText(address)
        activity.requireViewById<View>(R.id.main_save_address).performClick()
        return activity
    }

    private fun MainActivity.error() = requireViewById<TextView>(R.id.main_address_error)

    @Test
    fun blankOrMalformedAddressShowsItsErrorAndStoresNothing() {
        assertEquals(context.getString(R.string.main_address_error_empty), saveFromLauncher("  ").error().text.toString())
        assertEquals(context.getString(R.string.main_address_error_format), saveFromLauncher("rNope").error().text.toString())
        // Neither refused input reaches Prefs, so no default address is stored.
        assertEquals("", Prefs.getDefaultAddress(context))
    }

    @Test
    fun validAddressIsStoredAndPrefillsANewWidget() {
        // Surrounding spaces are dropped before validation and storage, so the padded input saves
        // as PLAIN and hides the error.
        assertEquals(View.GONE, saveFromLauncher(" ${StandIn.PLAIN} ").error().visibility)
        assertEquals(StandIn.PLAIN, Prefs.getDefaultAddress(context))

        val configure = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 40)
        // Widget 40 has no addresses saved in this test, so its first row is expected to show the
        // default address.
        val screen = Robolectric.buildActivity(WidgetConfigureActivity::class.java, configure).setup().get()
        // The rows container holds one LinearLayout per wallet, and the first child of each is its
        // address field.
        val row = screen.requireViewById<LinearLayout>(R.id.configure_address_rows).getChildAt(0) as LinearLayout
        assertEquals(StandIn.PLAIN, (row.getChildAt(0) as EditText).text.toString())
    }
}
