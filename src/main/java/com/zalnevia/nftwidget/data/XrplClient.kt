package com.zalnevia.nftwidget.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads a wallet's NFTokens from the XRP Ledger over JSON-RPC, and decodes the ledger's
 * hex-encoded NFToken URI field.
 */
object XrplClient {

    // Public XRPL servers, asked in order; the next one is tried only when one does not answer.
    private val SERVERS = listOf(
        "https://xrplcluster.com/",
        "https://s1.ripple.com:51234/",
        "https://s2.ripple.com:51234/",
    )

    private const val TIMEOUT_MS = 15000
    // The ledger's own ceiling for one account_nfts page.
    private const val PAGE_LIMIT = 400

    // Classic address: 'r' and then the ledger's base58 alphabet (no 0, O, I or l), 25-35 in all.
    private val CLASSIC_ADDRESS = Regex("^r[1-9A-HJ-NP-Za-km-z]{24,34}$")

    /** True when [address] has the form of an XRPL classic address (no checksum test). */
    fun isValidAddress(address: String): Boolean = CLASSIC_ADDRESS.matches(address)

    /**
     * Every NFToken the account holds, following `marker` until the ledger gives none. Throws
     * when the ledger answers with an error (for example actNotFound for an unfunded address) or
     * when no server answers.
     */
    fun fetchAccountNfts(address: String): List<NftEntry> {
        var lastFailure: Exception? = null
        for (server in SERVERS) {
            try {
                return fetchAllPages(server, address)
            } catch (e: LedgerErrorException) {
                // The ledger itself answered; another server would give the same answer.
                throw e
            } catch (e: Exception) {
                lastFailure = e
            }
        }
        throw IOException("No XRPL server answered account_nfts for $address", lastFailure)
    }

    private fun fetchAllPages(server: String, address: String): List<NftEntry> {
        val all = mutableListOf<NftEntry>()
        var marker: Any? = null
        do {
            val params = JSONObject()
                .put("account", address)
                .put("ledger_index", "validated")
                .put("limit", PAGE_LIMIT)
            if (marker != null) params.put("marker", marker)
            val request = JSONObject()
                .put("method", "account_nfts")
                .put("params", JSONArray().put(params))
            val result = post(server, request).getJSONObject("result")
            if (result.optString("status") == "error" || result.has("error")) {
                throw LedgerErrorException("account_nfts for $address: ${result.optString("error")}")
            }
            val page = result.optJSONArray("account_nfts") ?: JSONArray()
            for (i in 0 until page.length()) {
                val o = page.getJSONObject(i)
                all += NftEntry(
                    nftokenId = o.getString("NFTokenID"),
                    uriHex = if (o.has("URI")) o.getString("URI") else null,
                    issuer = if (o.has("Issuer")) o.getString("Issuer") else null,
                    taxon = if (o.has("NFTokenTaxon")) o.getInt("NFTokenTaxon") else null,
                )
            }
            marker = result.opt("marker")
        } while (marker != null)
        return all
    }

    private fun post(server: String, body: JSONObject): JSONObject {
        val conn = URL(server).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode} from $server")
            return JSONObject(conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) })
        } finally {
            conn.disconnect()
        }
    }

    /**
     * The NFToken URI field is hex-encoded UTF-8. Null for null, blank, odd-length or non-hex
     * input.
     */
    fun hexToUtf8(hex: String?): String? {
        val h = hex?.trim()
        if (h.isNullOrEmpty() || h.length % 2 != 0) return null
        val bytes = ByteArray(h.length / 2)
        for (i in bytes.indices) {
            val hi = Character.digit(h[2 * i], 16)
            val lo = Character.digit(h[2 * i + 1], 16)
            if (hi < 0 || lo < 0) return null
            bytes[i] = ((hi shl 4) or lo).toByte()
        }
        return String(bytes, Charsets.UTF_8)
    }

    private class LedgerErrorException(message: String) : IOException(message)
}
