package com.zalnevia.nftwidget

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

import org.json.JSONArray

/**
 * Per-widget preference storage backed by SharedPreferences.
 *
 * All widgets share one SharedPreferences file. Keys end with the widget's appWidgetId
 * so multiple widgets never collide.
 *
 * Stored values per widget:
 *  - addresses             : JSON array of wallet address strings
 *  - hidden_collections    : JSON array of collection keys to exclude
 *  - is_maus_holder        : boolean, whether the address owns a MAUS NFT
 *  - last_updated          : epoch millis of the last refresh
 *  - nft_count             : number of NFTs for this widget
 *  - displayed_index       : current slideshow position
 *  - shuffle_collections   : boolean shuffle flag
 *  - grid_view             : boolean; if true, display NFTs in a 2x2 grid (4 per page)
 *
 * The legacy single-address "address_$id" key is still read (never written) so widgets
 * configured with it keep working.
 */
object Prefs {

    /**
     * All widgets and the global default share this file; renaming it leaves existing data unread.
     */
    private const val FILE_NAME = "rvr_nft_widget_prefs"
    private const val DEFAULT_ADDRESS_KEY = "default_address"

    // ── Per-widget key types ──────────────────────────────────────────────────

    private fun addressesKey(widgetId: Int) = "addresses_$widgetId"
    private fun legacyAddressKey(widgetId: Int) = "address_$widgetId"
    private fun hiddenCollectionsKey(widgetId: Int) = "hidden_collections_$widgetId"
    private fun isMausHolderKey(widgetId: Int) = "is_maus_holder_$widgetId"
    private fun lastUpdatedKey(widgetId: Int) = "last_updated_$widgetId"
    private fun nftCountKey(widgetId: Int) = "nft_count_$widgetId"
    private fun displayedIndexKey(widgetId: Int) = "displayed_index_$widgetId"
    private fun shuffleCollectionsKey(widgetId: Int) = "shuffle_collections_$widgetId"
    private fun gridViewKey(widgetId: Int) = "grid_view_$widgetId"

    // ── Global ────────────────────────────────────────────────────────────────

    fun setDefaultAddress(context: Context, address: String) =
        prefs(context).edit { putString(DEFAULT_ADDRESS_KEY, address) }

    /**
     * An unset default comes back as an empty string, never null.
     */
    fun getDefaultAddress(context: Context): String =
        prefs(context).getString(DEFAULT_ADDRESS_KEY, null).orEmpty()

    // ── Addresses ─────────────────────────────────────────────────────────────

    /** Stores all addresses for a widget as a JSON array. Clears the legacy key. */
    fun saveAddresses(context: Context, widgetId: Int, addresses: List<String>) {
        // List order and duplicates are kept as given.
        val json = JSONArray().apply { addresses.forEach { put(it) } }
        prefs(context).edit {
            putString(addressesKey(widgetId), json.toString())
            // Dropping the legacy key in the same edit keeps the two address sources from
            // diverging and lets clearing the list really clear the widget.
            remove(legacyAddressKey(widgetId))
        }
    }

    /**
     * Returns all configured addresses for a widget.
     * Falls back to the legacy single-address key when no address list is stored.
     */
    fun getAddresses(context: Context, widgetId: Int): List<String> {
        val raw = prefs(context).getString(addressesKey(widgetId), null)
        // A stored list, even an empty "[]", wins over the legacy key, so the legacy key is not
        // consulted once a list has been saved.
        if (raw != null) {
            return try {
                val arr = JSONArray(raw)
                (0 until arr.length()).map { arr.getString(it) }
            } catch (e: Exception) {
                // Unparsable stored JSON yields an empty list instead of throwing, and it does not
                // fall back to the legacy key.
                emptyList()
            }
        }
        val legacy = prefs(context).getString(legacyAddressKey(widgetId), null)
        // A blank legacy value counts as no address.
        return if (legacy.isNullOrBlank()) emptyList() else listOf(legacy)
    }

    // ── Hidden collections ────────────────────────────────────────────────────

    /**
     * Persists the set of hidden collection keys, JSON-encoded as a string array.
     */
    fun saveHiddenCollections(context: Context, widgetId: Int, collectionKeys: Set<String>) {
        // The order of the stored array follows the set's iteration order; readers get it back as
        // a set.
        val json = JSONArray().apply { collectionKeys.forEach { put(it) } }
        prefs(context).edit { putString(hiddenCollectionsKey(widgetId), json.toString()) }
    }

    /**
     * Returns the set of hidden collection keys, or an empty set if none are stored
     * or the stored value cannot be parsed.
     */
    fun getHiddenCollections(context: Context, widgetId: Int): Set<String> {
        // A missing key means nothing is hidden.
        val raw = prefs(context).getString(hiddenCollectionsKey(widgetId), null) ?: return emptySet()
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getString(it) }.toSet()
        } catch (e: Exception) {
            emptySet()
        }
    }

    // ── MAUS holder flag ──────────────────────────────────────────────────────

    fun setIsMausHolder(context: Context, widgetId: Int, isHolder: Boolean) =
        prefs(context).edit { putBoolean(isMausHolderKey(widgetId), isHolder) }

    fun getIsMausHolder(context: Context, widgetId: Int): Boolean =
        prefs(context).getBoolean(isMausHolderKey(widgetId), false)

    // ── Widget state ──────────────────────────────────────────────────────────

    /** Stores the epoch-millis timestamp of the last refresh. */
    fun setLastUpdated(context: Context, widgetId: Int, epochMillis: Long) =
        prefs(context).edit { putLong(lastUpdatedKey(widgetId), epochMillis) }

    /**
     * 0 means no refresh has been recorded.
     */
    fun getLastUpdated(context: Context, widgetId: Int): Long =
        prefs(context).getLong(lastUpdatedKey(widgetId), 0L)

    /** Stores the current NFT count. */
    fun setNftCount(context: Context, widgetId: Int, count: Int) =
        prefs(context).edit { putInt(nftCountKey(widgetId), count) }

    fun getNftCount(context: Context, widgetId: Int): Int =
        prefs(context).getInt(nftCountKey(widgetId), 0)

    /**
     * Stores the current slideshow position.
     */
    fun setDisplayedIndex(context: Context, widgetId: Int, index: Int) =
        prefs(context).edit { putInt(displayedIndexKey(widgetId), index) }

    /**
     * Defaults to the first position when unset.
     */
    fun getDisplayedIndex(context: Context, widgetId: Int): Int =
        prefs(context).getInt(displayedIndexKey(widgetId), 0)

    // ── Reshuffle mode ────────────────────────────────────────────────────────

    fun setShuffleCollections(context: Context, widgetId: Int, shuffle: Boolean) =
        prefs(context).edit { putBoolean(shuffleCollectionsKey(widgetId), shuffle) }

    fun getShuffleCollections(context: Context, widgetId: Int): Boolean =
        prefs(context).getBoolean(shuffleCollectionsKey(widgetId), false)

    /**
     * When true, the widget displays NFTs in a 2×2 grid (4 NFTs per page).
     */
    fun setGridView(context: Context, widgetId: Int, enabled: Boolean) =
        prefs(context).edit { putBoolean(gridViewKey(widgetId), enabled) }

    fun getGridView(context: Context, widgetId: Int): Boolean =
        prefs(context).getBoolean(gridViewKey(widgetId), false)

    /**
     * Total number of pages in the current display mode.
     * Single mode: nftCount pages (one image each).
     * Grid mode: ceil(nftCount / 4) pages (four images each).
     */
    fun getPageCount(context: Context, widgetId: Int): Int {
        val total = getNftCount(context, widgetId)
        // Integer ceiling of total / 4, for example 0 NFTs give 0 pages, 4 give 1 and 5 give 2.
        // Single mode returns the count itself, so index ranges differ between the two modes.
        return if (getGridView(context, widgetId)) (total + 3) / 4 else total
    }

    // ── Enumeration ───────────────────────────────────────────────────────────

    /**
     * Returns the IDs of all widget instances that have a stored configuration.
     * A widget qualifies when it has an "addresses_$id" or a legacy "address_$id" key.
     */
    fun allConfiguredWidgetIds(context: Context): List<Int> {
        // This reads every key in the shared file, including the global default address, which
        // matches neither prefix.
        val keys = prefs(context).all.keys
        val fromMulti = keys
            .filter { it.startsWith("addresses_") }
            .mapNotNull { it.removePrefix("addresses_").toIntOrNull() }
        val fromLegacy = keys
            .filter { it.startsWith("address_") && !it.startsWith("addresses_") }
            .mapNotNull { it.removePrefix("address_").toIntOrNull() }
        // A widget holding both keys is reported once.
        return (fromMulti + fromLegacy).distinct()
    }

    /**
     * Every per-widget key must be listed here; a key left out would survive and show up for a
     * widget that later reuses this id.
     */
    fun clearWidget(context: Context, widgetId: Int) =
        prefs(context).edit {
            remove(addressesKey(widgetId))
            remove(legacyAddressKey(widgetId))
            remove(hiddenCollectionsKey(widgetId))
            remove(isMausHolderKey(widgetId))
            remove(lastUpdatedKey(widgetId))
            remove(nftCountKey(widgetId))
            remove(displayedIndexKey(widgetId))
            remove(shuffleCollectionsKey(widgetId))
            remove(gridViewKey(widgetId))
        }

    // ── Internal ──────────────────────────────────────────────────────────────

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)
}
