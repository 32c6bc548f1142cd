package com.zalnevia.nftwidget.data

/**
 * The entitlement rule, kept in one object: a wallet is an RVR holder
 * when it holds any NFToken from the RVR issuer with taxon 108.
 */
object MausGate {
    /**
     * Matched by exact string equality, so an entry with a null issuer is never Maus or priority.
     */
    const val RVR_ISSUER = "rwTaiPou1RmkmdXoeVgsWzXX4bKtsidWWc"
    const val MAUS_TAXON = 108
    /**
     * Counts only in isPriorityNft, so a wallet holding only taxon 1 does not pass holdsMaus.
     */
    const val SUPREME_MAUS_TAXON = 1

    /** Widened entitlement: every MausMeerkat NFT (and the Supreme Maus). */
    fun isPriorityNft(entry: NftEntry): Boolean =
        entry.issuer == RVR_ISSUER &&
            (entry.taxon == MAUS_TAXON || entry.taxon == SUPREME_MAUS_TAXON)

    /** Wallet-level membership. */
    fun holdsMaus(entries: List<NftEntry>): Boolean = entries.any(::isMausNft)

    /** True for an NFT from the RVR issuer with the Maus taxon. */
    fun isMausNft(entry: NftEntry): Boolean =
        entry.issuer == RVR_ISSUER && entry.taxon == MAUS_TAXON

    /** Free-tier ceiling: one wallet. */
    const val FREE_TIER_WALLET_LIMIT = 1

    /** Holder-tier ceiling: the maximum wallet count for an RVR holder. */
    const val HOLDER_WALLET_LIMIT = 5
}
