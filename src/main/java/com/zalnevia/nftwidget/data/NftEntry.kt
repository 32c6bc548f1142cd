package com.zalnevia.nftwidget.data

/** One NFT held by a wallet. */
data class NftEntry(
    val nftokenId: String,
    /** Hex-encoded URI; null when the NFT has no URI. */
    val uriHex: String?,
    val issuer: String?,
    val taxon: Int?,
)
