package com.zalnevia.nftwidget.data

/** A collection with its label and the number of NFTs in it. */
data class CollectionInfo(val key: String, val label: String, val count: Int)
