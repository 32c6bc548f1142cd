package com.zalnevia.nftwidget.data

/** Encodes one segment of a resolved NFT URL through [NftMetaResolver.encodeUrlSegment]. */
internal object EncodeUrlSafelyTransform : (String) -> CharSequence {
    /**
     * Implementing the function type lets this object be passed wherever a String-to-CharSequence
     * function is expected.
     */
    override fun invoke(segment: String): CharSequence {
        return NftMetaResolver.encodeUrlSegment(segment)
    }
}
