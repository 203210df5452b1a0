/*
 * Registers one WidgetUpdater in Koin, built from the Android context and the HomeWidgetSource.
 */
package com.cynoro.client.widget

import com.cynoro.client.core.data.widget.HomeWidgetSource
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

val androidWidgetModule: Module = module {
    single { WidgetUpdater(androidContext(), get<HomeWidgetSource>()) }
}
