package com.zalnevia.nftwidget

import android.app.Application
import androidx.work.Configuration

/**
 * Initialises WorkManager on demand: the manifest declares no startup initializer, so the first
 * WorkManager.getInstance call takes this configuration.
 */
class NftWidgetApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
