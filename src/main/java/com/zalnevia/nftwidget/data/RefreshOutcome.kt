package com.zalnevia.nftwidget.data

/**
 * Result of one refresh run: how many entries were resolved, and whether the run was complete.
 */
data class RefreshOutcome(val resolvedCount: Int, val complete: Boolean)
