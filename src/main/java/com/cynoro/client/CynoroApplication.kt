package com.cynoro.client

import android.app.Application
import androidx.work.Configuration
import com.cynoro.client.attachment.androidAttachmentModule
import com.cynoro.client.di.initKoin
import com.cynoro.client.notification.NotificationRuntime
import com.cynoro.client.notification.androidNotificationModule
import com.cynoro.client.profile.androidProfileModule
import com.cynoro.client.sync.androidSyncModule
import com.cynoro.client.widget.WidgetUpdater
import com.cynoro.client.widget.androidWidgetModule
import org.koin.android.ext.koin.androidContext

/**
 * Process entry point. Boots Koin (bundling the Android DI modules — notification,
 * attachment, widget, sync, profile), then starts the [NotificationRuntime] and
 * the [WidgetUpdater].
 */
class CynoroApplication : Application(), Configuration.Provider {
    /** WorkManager starts on demand, at its first use, whichever thread that is on. */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Koin is started before anything below asks it for a dependency, so both get calls fail
        // if they run before this block.
        val koin = initKoin(BuildConfig.API_BASE_URL) {
            androidContext(this@CynoroApplication)
            modules(
                androidNotificationModule,
                androidAttachmentModule,
                androidWidgetModule,
                androidSyncModule,
                androidProfileModule,
            )
        }.koin
        // Both runtimes start in the application process, so they run even when no activity is
        // shown.
        koin.get<NotificationRuntime>().start()
        koin.get<WidgetUpdater>().start()
    }
}
