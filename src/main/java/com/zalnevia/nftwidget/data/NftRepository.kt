package com.zalnevia.nftwidget.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.util.Log
import com.zalnevia.nftwidget.Prefs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Orchestrates the NFT → widget pipeline:
 *
 *   wallet address
 *     └─ XrplClient.fetchAccountNfts()   (ledger reads)
 *         └─ NftMetaResolver.resolve()   (URI fetch → metadata → image)
 *             └─ decodeDownsampled()     (shrink bitmap for RemoteViews)
 *                 └─ JPEG write under nft_cache/ (slideshow source)
 *
 * Resolved images are written batch by batch, and the widget's on-disk index
 * is rewritten after every batch, so the slideshow picks up new images while
 * the rest are still resolving.
 *
 * Per-item cache storage (`nft_cache/` + `nft_cache_index.json`) is keyed by
 * `nftokenId` and holds the per-item index JSON object as-is
 * (name/file/groupKey/groupLabel).
 */
object NftRepository {

    private const val TAG = "NftRepository"
    private const val MAX_IMAGE_DIMENSION_PX = 300
    private const val JPEG_QUALITY = 85
    private const val MAX_CONCURRENT_RESOLVES = 6
    private const val RESOLVE_BATCH_SIZE = 24
    // Overall time budget (6 minutes) for one refresh() run.
    private const val REFRESH_TIME_BUDGET_MS = 6 * 60 * 1000L

    private fun widgetDir(context: Context, widgetId: Int): File =
        File(context.filesDir, "widget_$widgetId").apply { mkdirs() }

    private fun indexFile(context: Context, widgetId: Int): File =
        File(widgetDir(context, widgetId), "index.json")

    // Complete, unfiltered index — what applyLocalPreferences() re-filters
    // locally to rebuild indexFile (the filtered/shuffled slideshow source).
    private fun fullIndexFile(context: Context, widgetId: Int): File =
        File(widgetDir(context, widgetId), "full_index.json")

    private fun nftCacheDir(context: Context, widgetId: Int): File =
        File(widgetDir(context, widgetId), "nft_cache").apply { mkdirs() }

    private fun nftCacheIndexFile(context: Context, widgetId: Int): File =
        File(widgetDir(context, widgetId), "nft_cache_index.json")

    fun loadCached(context: Context, widgetId: Int): List<CachedNft> {
        val f = indexFile(context, widgetId)
        if (!f.exists()) return emptyList()
        return try {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.getJSONObject(i)
                // Entries whose image file is missing are skipped, not reported.
                val file = File(widgetDir(context, widgetId), o.optString("file"))
                if (file.exists()) CachedNft(
                    o.optString("name", "NFT"), file,
                    o.optString("groupKey", ""), o.optString("groupLabel", "Other"),
                ) else null
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read cached index for widget $widgetId", e)
            emptyList()
        }
    }

    /**
     * Every distinct collection found in this widget's full (unfiltered)
     * index, largest collection first.
     */
    fun availableCollections(context: Context, widgetId: Int): List<CollectionInfo> {
        val full = fullIndexFile(context, widgetId)
        if (!full.exists()) return emptyList()
        val entries = try {
            val arr = JSONArray(full.readText())
            (0 until arr.length()).map { arr.getJSONObject(it) }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read full index for widget $widgetId", e)
            return emptyList()
        }
        // Entries with a blank groupKey are never listed. Each collection's label comes from its
        // first entry, and count is its entry total.
        return entries
            .map { Triple(it.optString("groupKey", ""), it.optString("groupLabel", "Other"), it) }
            .filter { it.first.isNotBlank() }
            .groupBy({ it.first }, { it.second })
            .map { (key, labels) -> CollectionInfo(key, labels.first(), labels.size) }
            .sortedByDescending { it.count }
    }

    /**
     * Re-applies the shuffle + collection-exclusion preferences against the
     * already-written local full index (see fullIndexFile) and rewrites the
     * visible index the widget's slideshow reads, with no network call.
     * Returns false when there is no readable full index.
     */
    fun applyLocalPreferences(context: Context, widgetId: Int): Boolean {
        val full = fullIndexFile(context, widgetId)
        if (!full.exists()) return false
        val entries = try {
            val arr = JSONArray(full.readText())
            (0 until arr.length()).map { arr.getJSONObject(it) }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read full index for widget $widgetId", e)
            return false
        }
        val isHolder = Prefs.getIsMausHolder(context, widgetId)
        val shuffle = Prefs.getShuffleCollections(context, widgetId)
        writeVisibleIndex(context, widgetId, entries, isHolder, shuffle)
        return true
    }

    /**
     * Fetches every wallet address's NFT list, resolves a bitmap for each NFT
     * not already in the per-item cache and writes it batch by batch. A failed
     * fetch for the primary (first) address aborts the run with an image
     * count of -1; a failed fetch for any other address is logged and that
     * address is skipped. `onProgress` receives (writtenSoFar, estimatedTotal)
     * after each index write. The outcome is incomplete when the time budget
     * ran out before every NFT was resolved.
     */
    suspend fun refresh(
        context: Context,
        widgetId: Int,
        addresses: List<String>,
        onProgress: (suspend (written: Int, total: Int) -> Unit)? = null,
    ): RefreshOutcome = withContext(Dispatchers.IO) {
        // Returns before touching any file, reporting zero images as complete.
        if (addresses.isEmpty()) return@withContext RefreshOutcome(0, true)

        // Fetch every wallet address's NFTs up front, before resolving any
        // NFT bytes.
        val perAddrResults = coroutineScope {
            // runCatching inside each async keeps one address's failure from cancelling the
            // sibling fetches in this scope.
            addresses.map { addr ->
                async { addr to runCatching { XrplClient.fetchAccountNfts(addr) } }
            }.awaitAll()
        }
        // awaitAll keeps the input order, so first() is the primary address. The empty-list return
        // above means first() cannot throw.
        val primaryResult = perAddrResults.first().second
        if (primaryResult.isFailure) {
            Log.w(TAG, "account_nfts fetch failed for widget $widgetId's primary address",
                primaryResult.exceptionOrNull())
            // Returns without writing, so the previously written index files stay as they were.
            return@withContext RefreshOutcome(-1, true)
        }
        perAddrResults.drop(1).forEach { (addr, result) ->
            if (result.isFailure) {
                Log.w(TAG, "account_nfts fetch failed for combined wallet $addr on " +
                    "widget $widgetId — skipping it this run", result.exceptionOrNull())
            }
        }
        // A failed non-primary fetch becomes an empty list here. Its NFTs then drop out of this
        // run's index and cache.
        val nftsByAddr = perAddrResults.associate { (addr, result) ->
            addr to result.getOrDefault(emptyList())
        }
        // The MAUS check reuses the NFT lists fetched above; no extra network call.
        val isMausHolder = MausGate.holdsMaus(nftsByAddr.values.flatten())
        Prefs.setIsMausHolder(context, widgetId, isMausHolder)

        // Holders get up to five addresses and everyone else gets only the primary. All addresses
        // are still fetched above for the MAUS check.
        val addressesToProcess =
            if (isMausHolder) addresses.take(5) else addresses.take(1)

        val allNfts = addressesToProcess.flatMap { addr ->
            nftsByAddr[addr].orEmpty()
        }
        // An NFT without an on-ledger URI can't be resolved at all — log it so
        // a missing image can be traced in logcat.
        allNfts.filter { it.uriHex.isNullOrBlank() }.forEach { nft ->
            Log.w(TAG, "Dropping ${nft.nftokenId} (issuer=${nft.issuer}, taxon=${nft.taxon}): " +
                "no URI on ledger entry")
        }
        val allValidNfts = allNfts.filter { !it.uriHex.isNullOrBlank() }
        val priorityNfts = mutableListOf<NftEntry>()
        val otherNfts = mutableListOf<NftEntry>()
        for (nft in allValidNfts) {
            if (MausGate.isPriorityNft(nft)) priorityNfts += nft else otherNfts += nft
        }
        // Priority NFTs lead; the rest are grouped by collection so each
        // collection occupies a contiguous block, largest collection first.
        val orderedNfts: List<NftEntry> = priorityNfts + otherNfts
            .groupBy { collectionKey(it) }
            .values
            .sortedByDescending { it.size }
            .flatten()
        val nftCache = loadNftCache(context, widgetId).toMutableMap()
        val shuffleEnabled = Prefs.getShuffleCollections(context, widgetId)
        // This counts NFTs with a URI. Items dropped while resolving mean the final written count
        // can stay below this.
        val estimatedTotal = orderedNfts.size

        // Partition by the existing per-item cache first, so already-resolved
        // NFTs are written to the index right away and only new NFTokenIDs
        // are resolved.
        val index = mutableListOf<JSONObject>()
        val toResolve = mutableListOf<NftEntry>()
        for (nft in orderedNfts) {
            val existing = nftCache[nft.nftokenId]
            if (existing != null) index += existing else toResolve += nft
        }
        // With no cache hits, the old index files stay in place until the first batch finishes.
        if (index.isNotEmpty()) {
            writeFullAndVisibleIndex(context, widgetId, index, isMausHolder, shuffleEnabled)
            onProgress?.invoke(index.size, estimatedTotal)
        }

        val cacheDir = nftCacheDir(context, widgetId)
        val startTime = System.currentTimeMillis()
        var completed = true
        val batches = toResolve.chunked(RESOLVE_BATCH_SIZE)
        batchLoop@ for (batch in batches) {
            val resolved = resolveEntries(context, batch)
            for (frame in resolved) {
                val indexEntry = writeFrame(cacheDir, frame)
                if (indexEntry != null) {
                    nftCache[frame.nftokenId] = indexEntry
                    index += indexEntry
                }
            }
            // The cache index is saved before the index files, so items resolved in a run that
            // stops mid-way are reused next time.
            saveNftCache(context, widgetId, nftCache)
            writeFullAndVisibleIndex(context, widgetId, index, isMausHolder, shuffleEnabled)
            onProgress?.invoke(index.size, estimatedTotal)
            // The budget is only checked after a whole batch that has more after it, so at least one
            // batch always runs and a run whose last batch is done counts as complete. A run can
            // also go past six minutes by up to one batch's resolve time.
            if (batch !== batches.last() && System.currentTimeMillis() - startTime > REFRESH_TIME_BUDGET_MS) {
                // Out of time; the remaining NFTs are resolved on a later run.
                completed = false
                break@batchLoop
            }
        }
        // Pruning runs even after an early stop. keepIds is every owned NFT, not just the resolved
        // ones, so unresolved items lose nothing. Entries for NFTs no longer returned are deleted.
        // That includes a non-primary address whose fetch failed this run, and addresses past the
        // per-user limit.
        pruneStaleCacheEntries(context, widgetId, nftCache, orderedNfts.map { it.nftokenId }.toSet())
        // Counts both cache hits and newly written items.
        RefreshOutcome(index.size, completed)
    }

    // ───────────────────────────────────────────────────────────────────────
    // Per-item NFT cache (nft_cache/ + nft_cache_index.json)
    // ───────────────────────────────────────────────────────────────────────

    /**
     * Loads the per-item cache: `nftokenId` -> the per-item index JSON object
     * ({name, file, groupKey, groupLabel}). The on-disk encoding is one JSON
     * object keyed by `nftokenId`.
     */
    private fun loadNftCache(context: Context, widgetId: Int): Map<String, JSONObject> {
        val f = nftCacheIndexFile(context, widgetId)
        if (!f.exists()) return emptyMap()
        return try {
            val obj = JSONObject(f.readText())
            val map = LinkedHashMap<String, JSONObject>()
            // LinkedHashMap keeps the on-disk key order through load and save.
            for (key in obj.keys()) map[key] = obj.getJSONObject(key)
            map
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read NFT cache index for widget $widgetId", e)
            emptyMap()
        }
    }

    private fun saveNftCache(
        context: Context,
        widgetId: Int,
        cache: Map<String, JSONObject>,
    ) {
        val obj = JSONObject()
        for ((key, value) in cache) obj.put(key, value)
        val out = nftCacheIndexFile(context, widgetId)
        out.writeText(obj.toString())
    }

    /**
     * Cache policy: only entries for NFTokenIDs in [keepIds] are kept; every
     * other entry is removed from [cache], its image file is deleted, and the
     * cache index is saved again.
     */
    private fun pruneStaleCacheEntries(
        context: Context,
        widgetId: Int,
        cache: MutableMap<String, JSONObject>,
        keepIds: Set<String>,
    ) {
        val stale = cache.keys.filter { it !in keepIds }
        if (stale.isEmpty()) return
        for (id in stale) {
            val entry = cache.remove(id)
            if (entry != null) {
                // "file" is relative to widgetDir, as written by writeFrame.
                File(widgetDir(context, widgetId), entry.optString("file")).delete()
            }
        }
        saveNftCache(context, widgetId, cache)
    }

    private data class ResolvedFrame(
        val nftokenId: String,
        val name: String,
        val bitmap: Bitmap,
        val groupKey: String,
        val groupLabel: String,
    )

    /**
     * Resolves + decodes a batch of NFTs concurrently (bounded). NFTs that
     * can't be resolved or decoded are logged and left out of the result.
     */
    private suspend fun resolveEntries(
        context: Context,
        batch: List<NftEntry>,
    ): List<ResolvedFrame> = coroutineScope {
        /**
         * A new semaphore per batch caps concurrency at 6 within each batch of 24. Batches
         * themselves run one after another.
         */
        val sem = Semaphore(MAX_CONCURRENT_RESOLVES)
        val results = batch.map { nft ->
            async {
                sem.withPermit {
                    val uri = XrplClient.hexToUtf8(nft.uriHex)
                    if (uri == null) {
                        Log.w(TAG, "Dropping ${nft.nftokenId}: NFToken URI hex could not be decoded")
                        return@withPermit null
                    }
                    val fallbackName = "NFT ${nft.nftokenId.takeLast(6).ifBlank { "NFT" }}"
                    val resolved = try {
                        NftMetaResolver.resolve(context, uri, fallbackName, nft.nftokenId)
                    } catch (e: Exception) {
                        Log.w(TAG, "Resolve failed for ${nft.nftokenId}", e)
                        null
                    }
                    val bytes = resolved?.imageBytes
                    val bitmap = bytes?.let { decodeDownsampled(context, it) }
                    // bitmap is also null when the resolver returned no image bytes or the bytes
                    // failed to decode.
                    if (resolved == null || bitmap == null) {
                        val reason = resolved?.failureReason ?: "resolver returned no result"
                        Log.w(TAG, "Dropping ${nft.nftokenId} " +
                            "(issuer=${nft.issuer}, taxon=${nft.taxon}): $reason; uri=$uri")
                        return@withPermit null
                    }
                    val name = resolved.name ?: fallbackName
                    ResolvedFrame(
                        nftokenId = nft.nftokenId,
                        name = name,
                        bitmap = bitmap,
                        groupKey = collectionKey(nft),
                        groupLabel = deriveGroupLabel(name, nft),
                    )
                }
            }
        }.awaitAll()
        results.filterNotNull()
    }

    /**
     * Writes one resolved frame as a single JPEG under `nft_cache/` and
     * recycles the bitmap afterwards. Returns the per-item index JSON object,
     * or null if the file couldn't be written.
     */
    private fun writeFrame(cacheDir: File, frame: ResolvedFrame): JSONObject? {
        // Only letters and digits go into the file name, so an ID can never add path separators.
        // The nanoTime fallback keeps blank-ID files from overwriting each other.
        val safeId = frame.nftokenId.filter { it.isLetterOrDigit() }
            .ifBlank { "unknown${System.nanoTime()}" }
        val file = File(cacheDir, "nft_$safeId.jpg")
        return try {
            file.outputStream().use { out ->
                frame.bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)
            }
            JSONObject().apply {
                put("name", frame.name)
                // This must stay relative to widgetDir, because loadCached and
                // pruneStaleCacheEntries both resolve "file" against widgetDir.
                put("file", "nft_cache/${file.name}") // relative to widgetDir
                put("groupKey", frame.groupKey)
                put("groupLabel", frame.groupLabel)
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to write cached image for ${frame.nftokenId}", e)
            null
        } finally {
            // The bitmap is recycled on both success and failure, so a ResolvedFrame must not be
            // used after writeFrame.
            frame.bitmap.recycle()
        }
    }

    /**
     * Writes the full unfiltered index (what [applyLocalPreferences]
     * re-filters against) and then the visible index from the same per-item
     * object list.
     */
    private fun writeFullAndVisibleIndex(
        context: Context,
        widgetId: Int,
        indexEntries: List<JSONObject>,
        isHolder: Boolean,
        shuffle: Boolean,
    ) {
        val fullOut = fullIndexFile(context, widgetId)
        fullOut.writeText(JSONArray(indexEntries).toString())
        writeVisibleIndex(context, widgetId, indexEntries, isHolder, shuffle)
    }

    /**
     * Writes the visible background set: the full index minus collections the
     * user has hidden (MAUS holders only), then shuffled when the preference
     * is on. Shared by refresh() and applyLocalPreferences().
     */
    private fun writeVisibleIndex(
        context: Context,
        widgetId: Int,
        fullEntries: List<JSONObject>,
        isHolder: Boolean,
        shuffle: Boolean,
    ) {
        // Hidden collections apply only to holders, so a non-holder sees everything even if a
        // hidden set is stored.
        val hidden: Set<String> =
            if (isHolder) Prefs.getHiddenCollections(context, widgetId) else emptySet()
        // Only this view is filtered; the full index keeps every entry.
        val view = fullEntries
            .filter { it.optString("groupKey", "") !in hidden }
            .let { if (shuffle) it.shuffled() else it }
        val out = indexFile(context, widgetId)
        out.writeText(JSONArray(view).toString())
    }

    /** "issuer:taxon" collection key, or "" when either part is missing. */
    private fun collectionKey(nft: NftEntry): String =
        if (nft.issuer != null && nft.taxon != null) "${nft.issuer}:${nft.taxon}" else ""

    /** Derives a user-facing collection name from an NFT's resolved name by
     *  stripping a trailing number/sequence ("Some Collection #42" ->
     *  "Some Collection"), falling back to a shortened issuer + taxon. */
    private fun deriveGroupLabel(name: String, nft: NftEntry): String {
        // Strips any run of trailing numbers, each optionally led by '#' and non-alphanumerics.
        // "Ape 12 - 3" becomes "Ape", and "1234" becomes blank, which falls through to the issuer
        // label. The possessive runs leave one way to split the input, so a long digit run before
        // a letter fails at once instead of backtracking through every split.
        val trailingNum = Regex("""(?:[^\p{L}\p{N}]*+#?\d++)+\s*$""")
        val base = trailingNum.replace(name, "").trim()
        if (base.isNotBlank()) return base
        return if (nft.issuer != null && nft.taxon != null)
            "${nft.issuer.take(6)}…${nft.issuer.takeLast(4)}:${nft.taxon}"
        else "Other"
    }

    fun clearCache(context: Context, widgetId: Int) {
        // This also removes both index files. The next widgetDir call recreates an empty
        // directory.
        widgetDir(context, widgetId).deleteRecursively()
    }

    // ───────────────────────────────────────────────────────────────────────
    // Bitmap scaling (never cropping, always preserving the full image)
    // ───────────────────────────────────────────────────────────────────────

    private fun decodeDownsampled(
        context: Context,
        bytes: ByteArray,
    ): Bitmap? = try {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)

        // A bounds-only decode never returns pixels. Unrecognised data leaves outWidth/outHeight
        // at -1.
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            // Not a static image header — try treating it as a video/animation
            // and pull out the first frame instead.
            return decodeVideoFrame(context, bytes)
        }

        // Halve repeatedly while both dimensions stay at or above the budget,
        // so the subsampled decode never loads the full-size bitmap.
        var sample = 1
        // Halve while both halved sides stay at or above 300 px. For 2000×1500: sample 2 gives
        // 1000×750, sample 4 gives 500×375, and sample 8 would give 250×187, so the loop stops at
        // 4. The decoded bitmap is always at least 300 px on its shorter side whenever the source
        // was.
        while (opts.outWidth / (sample * 2) >= MAX_IMAGE_DIMENSION_PX &&
            opts.outHeight / (sample * 2) >= MAX_IMAGE_DIMENSION_PX) {
            sample *= 2
        }

        val finalOpts = BitmapFactory.Options().apply { inSampleSize = sample }
        val rawBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, finalOpts)
            ?: return null

        val longestEdge = maxOf(rawBitmap.width, rawBitmap.height)
        if (longestEdge <= MAX_IMAGE_DIMENSION_PX) return rawBitmap

        // Scale the longest edge down to exactly 300 px, keeping the aspect ratio. A 500×375
        // decode gets scale 0.6 and becomes 300×225. Each side is clamped to at least 1 px so very
        // thin images still produce a valid bitmap.
        val scale = MAX_IMAGE_DIMENSION_PX.toFloat() / longestEdge
        val scaledW = (rawBitmap.width * scale).toInt().coerceAtLeast(1)
        val scaledH = (rawBitmap.height * scale).toInt().coerceAtLeast(1)
        val scaled = Bitmap.createScaledBitmap(rawBitmap, scaledW, scaledH, /* filter = */ true)
        // createScaledBitmap can return the same instance when the size is unchanged, so recycle
        // the source only when a new bitmap was made.
        if (scaled !== rawBitmap) rawBitmap.recycle()
        scaled
    } catch (e: Exception) {
        Log.w(TAG, "Failed to decode image bytes", e)
        null
    }

    /**
     * BitmapFactory only decodes static image formats — `MediaMetadataRetriever`
     * pulls a frame out of a video/animated source instead. Returns the frame
     * at t=0, scaled down to at most 300 px on its longest edge.
     */
    private fun decodeVideoFrame(context: Context, bytes: ByteArray): Bitmap? {
        // Stage the bytes in a temp file so the retriever can read them by path.
        val tmp = try {
            // deleteOnExit is a backup in case the finally-block delete is never reached.
            File.createTempFile("nft_anim_", ".tmp", context.cacheDir).apply {
                writeBytes(bytes)
                deleteOnExit()
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to stage video bytes for frame extraction", e)
            return null
        }
        return try {
            MediaMetadataRetriever().run {
                try {
                    setDataSource(tmp.absolutePath)
                    // Returns the sync frame closest to t=0, or null when none can be extracted.
                    getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)?.let { frame ->
                        // Scaled down like a static image, the longest edge to at most 300 px.
                        val scale = minOf(1f, MAX_IMAGE_DIMENSION_PX.toFloat() / maxOf(frame.width, frame.height))
                        Bitmap.createScaledBitmap(frame, (frame.width * scale).toInt().coerceAtLeast(1),
                            (frame.height * scale).toInt().coerceAtLeast(1), true)
                    }
                } finally {
                    release()
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to extract a video frame", e)
            null
        } finally {
            tmp.delete()
        }
    }

    /**
     * Checks whether a single wallet address holds the MAUS token (see
     * [MausGate]) without resolving any images. A failed fetch counts as
     * not holding it.
     */
    suspend fun checkHoldsMaus(address: String): Boolean = withContext(Dispatchers.IO) {
        try {
            MausGate.holdsMaus(XrplClient.fetchAccountNfts(address))
        } catch (e: Exception) {
            Log.w(TAG, "MAUS holder check failed for $address", e)
            false
        }
    }
}
