package com.zalnevia.nftwidget.data

import java.io.File

/**
 * One synced NFT as the widget consumes it, with its image stored on disk.
 */
data class CachedNft(
    val name: String,
    val imageFile: File,
    val groupKey: String,
    /** Human-readable label of the group. */
    val groupLabel: String,
)
