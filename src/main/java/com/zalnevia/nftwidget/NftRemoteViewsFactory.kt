package com.zalnevia.nftwidget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import com.zalnevia.nftwidget.data.CachedNft
import com.zalnevia.nftwidget.data.NftRepository

/**
 * Feeds NFTs to the widget's flipper.
 *
 * Two rendering modes, chosen per-widget via [Prefs.getGridView]:
 *
 * - **Single mode** (`gridMode = false`): one RemoteViews child per NFT, each showing
 *   one full-size `ImageView` + name. `getCount()` = `items.size`.
 *
 * - **Grid mode** (`gridMode = true`): one RemoteViews child per *group* of 4 NFTs.
 *   Each child inflates `widget_nft_grid_item.xml` with 4 image cells.
 *   `getCount()` = `ceil(items.size / 4)`.
 *
 * Both modes read the same cached items; the mode is re-read on every data refresh.
 */
internal class NftRemoteViewsFactory(
    private val context: Context,
    private val widgetId: Int
) : RemoteViewsService.RemoteViewsFactory {

    /**
     * Replaced wholesale on every load and cleared on destroy; every position lookup goes through
     * getOrNull, so a position past the end yields a blank view, not an exception.
     */
    private var items: List<CachedNft> = emptyList()
    private var gridMode: Boolean = false

    // ImageView IDs for the four grid cells, in slot order
    private val gridImageIds = intArrayOf(
        R.id.widget_grid_image_0,
        R.id.widget_grid_image_1,
        R.id.widget_grid_image_2,
        R.id.widget_grid_image_3
    )

    override fun onCreate() {
        items = NftRepository.loadCached(context, widgetId)
        gridMode = Prefs.getGridView(context, widgetId)
    }

    override fun onDataSetChanged() {
        items = NftRepository.loadCached(context, widgetId)
        gridMode = Prefs.getGridView(context, widgetId)
    }

    override fun onDestroy() {
        items = emptyList()
    }

    override fun getCount(): Int {
        // Ceiling division: 9 items give (9 + 3) / 4 = 3 groups, the last holding one NFT; 0 items
        // give 0.
        return if (gridMode) (items.size + 3) / 4 else items.size
    }

    override fun getViewAt(position: Int): RemoteViews =
        if (gridMode) buildGridView(position) else buildSingleView(position)

    // ── Single-mode ───────────────────────────────────────────────────────────

    private fun buildSingleView(position: Int): RemoteViews {
        // An out-of-range position, for example after the list shrank, gets the bare layout with
        // no image or name.
        val item = items.getOrNull(position)
            ?: return RemoteViews(context.packageName, R.layout.widget_nft_item)

        val views = RemoteViews(context.packageName, R.layout.widget_nft_item)
        val bitmap = try {
            decodeSafeForRemoteViews(item.imageFile.absolutePath)
        } catch (_: Exception) {
            // BitmapFactory non-fatal failure; leave image blank
            null
        }
        if (bitmap != null) views.setImageViewBitmap(R.id.widget_item_image, bitmap)
        views.setTextViewText(R.id.widget_item_name, item.name)
        return views
    }

    // ── Grid-mode ─────────────────────────────────────────────────────────────

    private fun buildGridView(groupIndex: Int): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_nft_grid_item)
        // Group 2 covers items 8 through 11.
        val startIdx = groupIndex * 4
        for (slot in 0 until 4) {
            val imgId = gridImageIds[slot]
            val item = items.getOrNull(startIdx + slot)
            if (item == null) {
                // INVISIBLE keeps the cell's space, unlike GONE, so a partly filled last group
                // keeps its slot positions.
                views.setViewVisibility(imgId, View.INVISIBLE)
                continue
            }
            views.setViewVisibility(imgId, View.VISIBLE)
            val bitmap = try {
                decodeSafeForRemoteViews(item.imageFile.absolutePath)
            } catch (_: Exception) { null /* skip */ }
            if (bitmap != null) views.setImageViewBitmap(imgId, bitmap)
        }
        return views
    }

    // ── Bitmap loader with inSampleSize to keep RemoteViews bitmaps small ─────

    /**
     * Decode a bitmap at an [inSampleSize] that keeps it small enough for RemoteViews.
     * Two-pass decode (bounds first, then decode) avoids a full-size decode.
     *
     * Grid mode targets at least 160 px per axis, single mode at least 300 px.
     */
    private fun decodeSafeForRemoteViews(path: String): Bitmap? {
        // Depends on gridMode, so it must be read after onCreate or onDataSetChanged has set the
        // mode.
        val maxDim = if (gridMode) 160 else 300
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // An unreadable or non-image file leaves the bounds at zero or below; returning null
        // leaves the cell blank.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Keeps halving only while both axes stay at or above maxDim. A 1200x800 image with maxDim
        // 300 gets sample 2 (600x400), because sample 4 would give a height of 200.
        while (bounds.outWidth / (sample * 2) >= maxDim &&
               bounds.outHeight / (sample * 2) >= maxDim) {
            sample *= 2
        }
        val decode = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeFile(path, decode)
    }

    override fun getLoadingView(): RemoteViews? = null
    /**
     * One view type per layout: widget_nft_item and widget_nft_grid_item.
     */
    override fun getViewTypeCount(): Int = 2
    /**
     * Ids are only positions, which is why hasStableIds reports false.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    override fun hasStableIds(): Boolean = false
}
