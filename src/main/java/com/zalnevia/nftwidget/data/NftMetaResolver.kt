package com.zalnevia.nftwidget.data

import android.content.Context
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import org.json.JSONArray
import org.json.JSONObject

/**
 * Resolves an NFT URI to a display name and image bytes.
 *
 * Order of attempts:
 *   1. IPFS gateways + Bithomp image CDN, raced in parallel (first good response wins)
 *   2. xrpl.to NFT API, looked up by NFTokenID
 *   3. Helia P2P fetch
 * A metadata JSON is followed to its image field; animation_url is used when no image loads.
 */
object NftMetaResolver {

    // Public IPFS gateways, raced in parallel for a CID.
    private val IPFS_GATEWAYS = listOf(
        "https://ipfs.filebase.io/ipfs/",
        "https://gateway.pinata.cloud/ipfs/",
        "https://nftstorage.link/ipfs/",
        "https://w3s.link/ipfs/",
        "https://4everland.io/ipfs/",
        "https://dweb.link/ipfs/",
        "https://ipfs.io/ipfs/",
        "https://cloudflare-ipfs.com/ipfs/",
    )

    // Bithomp's image CDN, raced alongside the gateways for the same CID.
    private const val BITHOMP_IMAGE_CDN = "https://cdn.bithomp.com/image/"

    private const val PER_ATTEMPT_TIMEOUT_MS = 15000
    private const val MAX_FETCH_BYTES = 8 * 1024 * 1024
    private const val MAX_REDIRECTS = 20
    private const val REQUEST_USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

    // xrpl.to NFT API, queried by NFTokenID.
    private const val XRPL_TO_NFT_API = "https://api.xrpl.to/v1/nft/"

    /**
     * Resolve a URI to final display bytes:
     *
     *   1. Race the gateways for the URI and classify the response (image or metadata JSON).
     *   2. On a miss, try the xrpl.to API, then the Helia fetcher.
     *   3. For metadata JSON, fetch its image field the same way; if that fails, fall back to
     *      xrpl.to, Helia and finally the metadata's animation_url.
     */
    suspend fun resolve(
        context: Context,
        rawUri: String?,
        fallbackName: String?,
        nftokenId: String? = null
    ): ResolvedNft {
        // A null or blank URI fails immediately, keeping the fallback name.
        val normalized = normalizeToIpfsUri(rawUri)
            ?: return ResolvedNft(fallbackName, null, "URI is blank or could not be normalized")

        // Gateway race, classified by content/MIME: image bytes are used directly, a metadata
        // JSON is followed to its image; anything else counts as a miss.
        val classified = raceFetchAndClassify(candidateUrls(normalized)) ?: run {
            // gateways missed: try xrpl.to, then the Helia fetcher
            resolveFromXrplTo(nftokenId, fallbackName)?.let { return it }
            // Helia is asked only when both the gateways and xrpl.to missed. An xrpl.to hit is
            // returned directly with its own name.
            resolveViaHelia(context, normalized)
        } ?: return ResolvedNft(fallbackName, null, "No gateway (including live P2P lookup) had this content")

        // Exhaustive over the sealed Classified, so adding a subclass requires a branch here.
        when (classified) {
            is Classified.Image -> return ResolvedNft(fallbackName, classified.bytes, null)
            is Classified.Json -> {
                val json = classified.json
                // A present but blank name also falls back to fallbackName.
                val name = json.optString("name", fallbackName)?.ifBlank { fallbackName }

                val imageField = firstNonBlank(
                    json.optString("image", null),
                    json.optString("image_url", null),
                    json.optJSONObject("properties")?.optString("image", null)
                ) ?: run {
                    // metadata JSON without an image field: try xrpl.to, then animation_url
                    resolveFromXrplTo(nftokenId, name)?.let { return it }
                    resolveAnimationUrlBytes(context, json)?.let { return ResolvedNft(name, it) }
                    return ResolvedNft(name, null, "Metadata JSON contains no supported image field")
                }

                val normalizedImage = normalizeToIpfsUri(imageField)
                    ?: return ResolvedNft(name, null, "Image URI could not be normalized: $imageField")

                // fetch the metadata's image over the same gateway race
                val imgRaw = raceImageBytes(candidateUrls(normalizedImage))
                    ?: run {
                        // image missed: try xrpl.to's image, then the Helia fetcher
                        resolveFromXrplTo(nftokenId, name)?.imageBytes?.let { return ResolvedNft(name, it) }
                        (resolveViaHelia(context, normalizedImage) as? Classified.Image)?.bytes?.let {
                            return ResolvedNft(name, it)
                        }
                        // fall back to the animation the metadata ships
                        resolveAnimationUrlBytes(context, json)?.let { return ResolvedNft(name, it) }
                        return resolveFromXrplTo(nftokenId, name)
                            ?: ResolvedNft(name, null, "Image URL returned no decodable raster image (SVG/HTML/broken/timeout, incl. live P2P lookup): $normalizedImage")
                    }
                return ResolvedNft(name, imgRaw)
            }
        }
    }

    /** The metadata's animation_url as raw bytes, or null if absent or unreachable.
     *  Races the gateways, then asks the Helia fetcher. */
    private suspend fun resolveAnimationUrlBytes(context: Context, json: JSONObject): ByteArray? {
        val animationField = firstNonBlank(
            json.optString("animation_url", null),
            json.optJSONObject("properties")?.optString("animation_url", null)
        ) ?: return null
        val normalizedAnim = normalizeToIpfsUri(animationField) ?: return null
        raceMediaBytes(candidateUrls(normalizedAnim))?.let { return it }
        // Helia bytes are returned without any type check.
        return HeliaWebFetcher.fetch(context, normalizedAnim)?.bytes
    }

    // Fetches the URI through the Helia fetcher and classifies the result by MIME and content.
    private suspend fun resolveViaHelia(context: Context, uri: String): Classified? {
        val result = HeliaWebFetcher.fetch(context, uri) ?: return null
        // Parameters are stripped, so "image/png; charset=binary" compares as "image/png".
        val type = result.mime.substringBefore(';').trim().lowercase()
        if (type.startsWith("image/")) {
            // An image MIME type with undecodable bytes is a miss; JSON parsing is not tried.
            return if (isDecodableRasterImage(result.bytes)) Classified.Image(result.bytes) else null
        }
        parseJson(result.bytes)?.let { return Classified.Json(it) }
        return if (isDecodableRasterImage(result.bytes)) Classified.Image(result.bytes) else null
    }

    private suspend fun raceMediaBytes(urls: List<String>): ByteArray? = coroutineScope {
        if (urls.isEmpty()) return@coroutineScope null
        val done = AtomicBoolean(false)
        val found = AtomicReference<ByteArray?>(null)
        val latch = CompletableDeferred<Unit>()
        val jobs = urls.map { url ->
            launch {
                // runCatching keeps one failing fetch from cancelling the whole race scope.
                val bytes = runCatching {
                    awaitOutsideScope { fetchRasterImage(url) }
                }.getOrNull()
                // compareAndSet lets only the first successful fetch store its bytes, even if two
                // finish together.
                if (!done.get() && bytes != null && done.compareAndSet(false, true)) {
                    found.set(bytes)
                    latch.complete(Unit)
                }
            }
        }
        val allFailed = CompletableDeferred<Unit>()
        launch { jobs.forEach { it.join() }; allFailed.complete(Unit) }
        select<Unit> { latch.onAwait {}; allFailed.onAwait {} }
        // Once a result is known the remaining fetches are cancelled; found is still null when all
        // of them missed.
        jobs.forEach { it.cancel() }
        found.get()
    }

    /** Fetches the xrpl.to API entry for the NFT and parses it; null if unreachable or not JSON. */
    private fun fetchXrplToJson(nftokenId: String): JSONObject? {
        val (bytes, _) = fetchBytes(XRPL_TO_NFT_API + nftokenId) ?: return null
        return parseJson(bytes)
    }

    private suspend fun resolveFromXrplTo(nftokenId: String?, fallbackName: String?): ResolvedNft? {
        if (nftokenId.isNullOrBlank()) return null
        // Any exception from the lookup is treated as no result.
        val json = try {
            fetchXrplToJson(nftokenId)
        } catch (_: Exception) {
            return null
        } ?: return null

        // Name priority: top-level name, then metadata.name, then nft.name, then the caller's
        // fallback.
        val name = firstNonBlank(
            json.optString("name", null),
            json.optJSONObject("metadata")?.optString("name", null),
            json.optJSONObject("nft")?.optString("name", null),
            fallbackName
        ) ?: fallbackName

        // collect every image URL anywhere in the payload, then fetch the first that yields an image
        val candidates = LinkedHashSet<String>()
        collectImageUrls(json, candidates)

        // Candidates are tried in discovery order; the LinkedHashSet has already dropped
        // duplicates. The first one that races to image bytes wins.
        for (raw in candidates) {
            val normalized = normalizeToIpfsUri(raw) ?: continue
            val bytes = raceImageBytes(candidateUrls(normalized)) ?: continue
            return ResolvedNft(name, bytes)
        }
        return null
    }

    /** Walks a JSON payload collecting values under known image keys, at any depth/array. */
    private fun collectImageUrls(node: Any?, out: MutableSet<String>) {
        when (node) {
            is JSONObject -> {
                for (k in listOf("image", "image_url", "imageUrl", "preview", "thumbnail", "imageUri", "image_uri")) {
                    (node.opt(k) as? String)?.takeIf { it.isNotBlank() }?.let { out.add(it) }
                }
                // Recurses into every nested object and array, so image keys are found at any
                // depth.
                node.keys().forEach { k -> val v = node.opt(k); if (v is JSONObject || v is JSONArray) collectImageUrls(v, out) }
            }
            is JSONArray -> for (i in 0 until node.length()) collectImageUrls(node.opt(i), out)
        }
    }

    // Races the image bytes of an already-normalized URI.
    private suspend fun raceRawImage(normalizedUri: String, fallbackName: String?): ResolvedNft? {
        val bytes = raceImageBytes(candidateUrls(normalizedUri)) ?: return null
        return ResolvedNft(fallbackName, bytes)
    }

    /**
     * Candidate URLs for a normalized URI: for IPFS, every gateway followed by the Bithomp
     * CDN; for ar://, arweave.net; otherwise the URL itself. Unsafe targets are dropped.
     */
    private fun candidateUrls(uri: String): List<String> {
        // A CIDv0 is "Qm" plus 44 characters, 46 in total.
        val isIpfsUri = uri.startsWith("ipfs://") || uri.startsWith("ipfs/") || isBareCid(uri)
        if (isIpfsUri) {
            val cid = when {
                uri.startsWith("ipfs://") -> uri.removePrefix("ipfs://")
                uri.startsWith("ipfs/") -> uri.removePrefix("ipfs/")
                else -> uri
            }
            // Eight gateways plus the CDN give nine candidate URLs per CID.
            val gateways = IPFS_GATEWAYS + BITHOMP_IMAGE_CDN
            return gateways.map { encodeUrlSafely(it + cid) }.filter { isSafeUrlToFetch(it) }
        }
        if (uri.startsWith("ar://")) {
            return listOf("https://arweave.net/" + uri.removePrefix("ar://"))
        }
        // Any other URI yields one encoded candidate, or none if its host is blocked.
        return if (isSafeUrlToFetch(uri)) listOf(encodeUrlSafely(uri)) else emptyList()
    }

    // A bare CIDv0 (Qm...) or CIDv1 (b...) with no scheme is treated as an IPFS reference.
    private fun isBareCid(s: String): Boolean =
        Regex("^(Qm[a-zA-Z0-9]{44}|b[a-zA-Z0-9]{45,90})$").matches(s)

    // Maps gateway-wrapped IPFS URLs (path style `/ipfs/<cid>` or subdomain style
    // `<cid>.ipfs.<host>`) to the canonical ipfs:// form; other URIs are returned trimmed.
    private fun normalizeToIpfsUri(uri: String?): String? {
        if (uri.isNullOrBlank()) return null
        val trimmed = uri.trim()
        if (trimmed.startsWith("ipfs://") || trimmed.startsWith("ipfs/") || isBareCid(trimmed)) {
            return trimmed
        }
        Regex("^https?://[^/]+/ipfs/([^/?#]+)(/[^?#]*)?$", RegexOption.IGNORE_CASE)
            .find(trimmed)?.let { m ->
                return "ipfs://" + m.groupValues[1] + m.groupValues[2]
            }
        // Subdomain style: the label must be 46 alphanumerics or a b-prefixed 46-91 character
        // string.
        Regex("^https?://([a-zA-Z0-9]{46}|b[a-zA-Z0-9]{45,90})\\.ipfs\\.[^/]+(/[^?#]*)?$",
            RegexOption.IGNORE_CASE)
            .find(trimmed)?.let { m ->
                return "ipfs://" + m.groupValues[1] + m.groupValues[2]
            }
        return trimmed
    }

    // Percent-encodes each path segment before the query; the query is kept as is.
    // On any failure the URL is returned unchanged.
    private fun encodeUrlSafely(url: String): String {
        try {
            val q = url.indexOf('?')
            val body = if (q >= 0) url.substring(0, q) else url
            val tail = if (q >= 0) url.substring(q) else ""
            return body.split("/").joinToString("/", transform = EncodeUrlSafelyTransform) + tail
        } catch (_: Exception) {
            return url
        }
    }

    /**
     * Percent-encodes one path segment: ASCII letters/digits and sub-delims pass through,
     * existing %XX escapes are kept, everything else is encoded as UTF-8 bytes.
     */
    internal fun encodeUrlSegment(segment: String): String {
        val b = StringBuilder()
        var i = 0
        while (i < segment.length) {
            val c = segment[i]
            // An existing escape such as "%41" is copied through, so encoding an already-encoded
            // URL does not double-encode it. A lone "%" becomes "%25".
            if (c == '%' && i + 2 < segment.length && segment[i + 1].isAsciiHexDigit() && segment[i + 2].isAsciiHexDigit()) {
                b.append(segment, i, i + 3)
                i += 3
                continue
            }
            // The c.code < 0x80 test limits isLetterOrDigit to ASCII; non-ASCII letters are
            // encoded.
            if (c.code < 0x80 && (c.isLetterOrDigit() || c in "-_.~:@!\$&'()*+,;=")) {
                b.append(c)
                i++
                continue
            }
            // Surrogate pairs are read as one code point: "é" becomes "%C3%A9", an emoji becomes
            // four %XX bytes, and a space becomes "%20".
            val cp = segment.codePointAt(i)
            val len = Character.charCount(cp)
            val bytes = String(Character.toChars(cp)).toByteArray(Charsets.UTF_8)
            for (by in bytes) b.append(String.format("%%%02X", by.toInt() and 0xFF))
            i += len
        }
        return b.toString()
    }

    private fun Char.isAsciiHexDigit(): Boolean = (this in '0'..'9') || (this in 'a'..'f') || (this in 'A'..'F')

    // SSRF guard: only http(s), and never loopback, private, link-local or .local hosts.
    private fun isSafeUrlToFetch(urlStr: String): Boolean {
        val url = try { URL(urlStr) } catch (e: Exception) { return false }
        val scheme = url.protocol
        if (scheme != "https" && scheme != "http") return false
        // IPv6 literals arrive bracketed, for example "[::1]", and the brackets are stripped
        // before comparison.
        val host = url.host?.lowercase()?.removeSurrounding("[", "]") ?: return false
        if (host == "localhost" || host == "0.0.0.0" || host.endsWith(".local")) return false
        Regex("""^(\d{1,3})\.(\d{1,3})\.(\d{1,3})\.(\d{1,3})$""").find(host)?.let { m ->
            val a = m.groupValues[1].toInt(); val b = m.groupValues[2].toInt()
            if (a == 0 || a == 10 || a == 127) return false                   // 0/8, 10/8, 127/8 loopback
            if (a == 169 && b == 254) return false                            // 169.254/16 link-local
            if (a == 172 && b in 16..31) return false                         // 172.16/12
            if (a == 192 && b == 168) return false                            // 192.168/16
        }
        // Blocks the IPv6 loopback, fe80: link-local and, for IPv6 literals only, the fc/fd
        // unique-local prefixes.
        if (host == "::1" || host.startsWith("fe80:") || (':' in host && (host.startsWith("fc") || host.startsWith("fd")))) return false
        return true
    }

    // Resolves the URL's host and requires every address to be a public one.
    private fun resolvesToPublicAddresses(urlStr: String): Boolean {
        val host = try { URL(urlStr).host?.removeSurrounding("[", "]") } catch (_: Exception) { null } ?: return false
        val addrs = try { InetAddress.getAllByName(host) } catch (_: Exception) { return false }
        // An empty address list counts as unsafe. The byte test matches fc00::/7 (unique local),
        // which isSiteLocalAddress does not cover.
        return addrs.isNotEmpty() && addrs.none { a ->
            a.isAnyLocalAddress || a.isLoopbackAddress || a.isLinkLocalAddress || a.isSiteLocalAddress ||
                a.isMulticastAddress || (a is Inet6Address && (a.address[0].toInt() and 0xFE) == 0xFC)
        }
    }

    private fun firstNonBlank(vararg values: String?): String? =
        values.firstOrNull { !it.isNullOrBlank() }

    // A fetched URI resolved to either image bytes, a metadata JSON, or neither.
    internal sealed class Classified {
        data class Image(val bytes: ByteArray) : Classified()
        data class Json(val json: JSONObject) : Classified()
    }

    /**
     * Race the gateways; return the first response that is either decodable image bytes or a
     * metadata JSON doc. The whole race is retried once on a miss.
     */
    private suspend fun raceFetchAndClassify(urls: List<String>): Classified? {
        // The second pass runs only when the first returned null, so a full miss costs two
        // complete rounds.
        raceFetchAndClassifyOnce(urls)?.let { return it }
        return raceFetchAndClassifyOnce(urls)
    }

    // One pass of the race (see raceFetchAndClassify for the retry).
    private suspend fun raceFetchAndClassifyOnce(urls: List<String>): Classified? = coroutineScope {
        if (urls.isEmpty()) return@coroutineScope null
        val done = AtomicBoolean(false)
        val found = AtomicReference<Classified?>(null)
        val latch = CompletableDeferred<Unit>()
        val jobs = urls.map { url ->
            launch {
                val c = awaitOutsideScope { fetchAndClassify(url) }
                if (!done.get() && c != null && done.compareAndSet(false, true)) {
                    found.set(c); latch.complete(Unit)
                }
            }
        }
        val allFailed = CompletableDeferred<Unit>()
        launch { jobs.forEach { it.join() }; allFailed.complete(Unit) }
        select<Unit> { latch.onAwait {}; allFailed.onAwait {} }
        jobs.forEach { it.cancel() }
        found.get()
    }

    // Race the gateways; first image bytes win. The whole race is retried once on a miss.
    private suspend fun raceImageBytes(urls: List<String>): ByteArray? {
        // Same retry rule as raceFetchAndClassify: a second full round only on a miss.
        raceImageBytesOnce(urls)?.let { return it }
        return raceImageBytesOnce(urls)
    }

    private suspend fun raceImageBytesOnce(urls: List<String>): ByteArray? = coroutineScope {
        if (urls.isEmpty()) return@coroutineScope null
        val done = AtomicBoolean(false)
        val found = AtomicReference<ByteArray?>(null)
        val latch = CompletableDeferred<Unit>()
        val jobs = urls.map { url ->
            launch {
                val bytes = awaitOutsideScope { fetchRasterImage(url) }
                if (!done.get() && bytes != null && done.compareAndSet(false, true)) {
                    found.set(bytes); latch.complete(Unit)
                }
            }
        }
        val allFailed = CompletableDeferred<Unit>()
        launch { jobs.forEach { it.join() }; allFailed.complete(Unit) }
        select<Unit> { latch.onAwait {}; allFailed.onAwait {} }
        jobs.forEach { it.cancel() }
        found.get()
    }

    // Fetches a URL and returns its bytes only if they decode as a raster image or look like
    // a video container; text/html and text/plain responses are rejected.
    internal fun fetchRasterImage(urlStr: String): ByteArray? {
        val (bytes, mime) = fetchBytes(urlStr) ?: return null
        val type = mime.substringBefore(';').trim().lowercase()
        // Text responses are rejected before any sniffing, so an HTML error page never counts as
        // an image.
        if (type == "text/html" || type == "text/plain") return null
        return if (isDecodableRasterImage(bytes) || looksLikeVideoContainer(bytes)) bytes else null
    }

    // Download one URL and classify by content. Text/HTML is never treated as an image.
    internal fun fetchAndClassify(urlStr: String): Classified? {
        val (bytes, mime) = fetchBytes(urlStr) ?: return null
        val type = mime.substringBefore(';').trim().lowercase()
        return when {
            type == "text/html" || type == "text/plain" -> null
            // A blank content type is handled like JSON: the bytes are parsed first, then sniffed
            // as a raster image or a video container.
            type == "application/json" || type == "application/ld+json" || type.endsWith("+json") ||
                type.isBlank() -> parseJson(bytes)?.let { Classified.Json(it) }
                    ?: if (isDecodableRasterImage(bytes)) Classified.Image(bytes)
                    else if (looksLikeVideoContainer(bytes)) Classified.Image(bytes)
                    else null
            type.startsWith("image/") -> if (isDecodableRasterImage(bytes)) Classified.Image(bytes) else null
            // video bytes are passed through as-is
            type.startsWith("video/") -> Classified.Image(bytes)
            else -> {
                // unknown type: sniff the bytes — JSON first, then raster, then video container
                parseJson(bytes)?.let { Classified.Json(it) }
                    ?: if (isDecodableRasterImage(bytes)) Classified.Image(bytes)
                    else if (looksLikeVideoContainer(bytes)) Classified.Image(bytes)
                    else null
            }
        }
    }

    // Magic-byte sniff for video containers: ISO-BMFF "ftyp" at bytes 4..7 (mp4/mov) or
    // EBML 1A 45 DF A3 (webm/matroska).
    private fun looksLikeVideoContainer(bytes: ByteArray): Boolean {
        // At least 12 bytes are required, although only the first 8 are inspected.
        if (bytes.size < 12) return false
        val ftyp = bytes[4] == 'f'.code.toByte() && bytes[5] == 't'.code.toByte() &&
                   bytes[6] == 'y'.code.toByte() && bytes[7] == 'p'.code.toByte()
        val ebml = bytes[0] == 0x1A.toByte() && bytes[1] == 0x45.toByte() &&
                   bytes[2] == 0xDF.toByte() && bytes[3] == 0xA3.toByte()
        return ftyp || ebml
    }

    private fun parseJson(bytes: ByteArray): JSONObject? {
        // Only a top-level JSON object parses; an array or any other text gives null.
        return try { JSONObject(String(bytes, Charsets.UTF_8).trim()) }
        catch (_: Exception) { null }
    }

    // A response only counts as an image if BitmapFactory can read its dimensions.
    private fun isDecodableRasterImage(bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) return false
        return try {
            // inJustDecodeBounds reads only the header, so no pixels are allocated. On failure
            // outWidth and outHeight stay at -1.
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
            opts.outWidth > 0 && opts.outHeight > 0
        } catch (_: Exception) { false }
    }

    // GET with a per-attempt timeout and a body size cap; returns bytes and content type,
    // or null for unsafe targets, non-2xx responses, oversize bodies, timeouts and errors.
    internal fun fetchBytes(urlStr: String): Pair<ByteArray, String>? {
        // wall-clock deadline over the whole read, so a slow-dribble host is cut off
        val deadline = System.currentTimeMillis() + PER_ATTEMPT_TIMEOUT_MS
        var current = urlStr
        var redirects = 0
        // redirects are followed hop by hop so every target passes the same checks
        while (true) {
        // Every hop, including each redirect target, is checked twice. The literal host check runs
        // first and rejects blocked hosts without a DNS lookup. The DNS check then catches names
        // that resolve to private addresses.
        if (!isSafeUrlToFetch(current) || !resolvesToPublicAddresses(current)) return null
        val conn = try {
            (URL(current).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = PER_ATTEMPT_TIMEOUT_MS
                readTimeout = PER_ATTEMPT_TIMEOUT_MS
                // HttpURLConnection would otherwise follow redirects itself, and the target would
                // skip the safety checks above.
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", REQUEST_USER_AGENT)
                setRequestProperty("Accept", "*/*")
            }
        } catch (e: Exception) {
            return null
        }
        try {
            val code = conn.responseCode
            if (code in 300..399) {
                val location = conn.getHeaderField("Location") ?: return null
                // At most 20 redirects are followed; the 21st makes the fetch fail.
                if (++redirects > MAX_REDIRECTS) return null
                current = URL(URL(current), location).toString()
                // `continue` inside `try` still runs the `finally`, so this hop's connection is
                // disconnected before the next hop opens.
                continue
            }
            if (code !in 200..299) return null
            // contentLengthLong is -1 when the length is unknown, so that case passes here and the
            // cap is enforced while reading.
            if (conn.contentLengthLong > MAX_FETCH_BYTES) return null
            // A missing content type becomes "", which fetchAndClassify treats as blank and sends
            // down the JSON-then-sniff path.
            val mime = conn.contentType ?: ""
            conn.inputStream.use { input ->
                val buf = ByteArray(16_384)
                val acc = ByteArrayOutputStream()
                var total = 0
                while (true) {
                    // The deadline is checked only between reads, so one blocked read can still
                    // last up to readTimeout (15 s) past it.
                    if (System.currentTimeMillis() > deadline) return null
                    val n = input.read(buf); if (n < 0) break
                    total += n
                    // The cap is 8 * 1024 * 1024 = 8,388,608 bytes; a body of exactly that size is
                    // accepted.
                    if (total > MAX_FETCH_BYTES) return null
                    acc.write(buf, 0, n)
                }
                return acc.toByteArray() to mime
            }
        } catch (e: Exception) {
            return null
        }
        finally { conn.disconnect() }
        }
    }

    /**
     * A null imageBytes means resolution failed, and failureReason then says why; name still
     * carries the best name found.
     */
    data class ResolvedNft(
        val name: String?,
        val imageBytes: ByteArray?,
        val failureReason: String? = null,
    )
}

/**
 * Runs the blocking [fetch] on the IO dispatcher outside the caller's scope and waits for it. A
 * race that cancels its losers then returns at once; each loser's fetch runs on to its own timeout
 * and its result is dropped.
 */
internal suspend fun <T> awaitOutsideScope(fetch: () -> T): T = CoroutineScope(Dispatchers.IO).async { fetch() }.await()
