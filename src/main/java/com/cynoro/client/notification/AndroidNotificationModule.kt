package com.cynoro.client.notification

import com.cynoro.client.core.data.di.ApplicationScope
import com.cynoro.client.core.data.notification.NotificationCapabilities
import com.cynoro.client.core.data.notification.NotificationPoster
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

/** Android notifications: loaded after the data module, so these replace its no-op defaults. */
val androidNotificationModule: Module = module {
    // The concrete type is registered too, because the receivers inject it to call refresh().
    single { AndroidNotificationCapabilities(androidContext()) }
    // The interface resolves to the same instance, so refresh() reaches every observer.
    single<NotificationCapabilities> { get<AndroidNotificationCapabilities>() }
    single<NotificationPoster> { AndroidNotificationPoster(androidContext()) }
    single { ReminderAlarmScheduler(androidContext()) }
    // The last argument is the ApplicationScope-qualified scope, so the runtime's work ends with
    // the app's.
    single { NotificationRuntime(androidContext(), get(), get(), get(), get(), get(ApplicationScope)) }
}
