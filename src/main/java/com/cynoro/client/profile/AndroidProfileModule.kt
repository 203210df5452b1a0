package com.cynoro.client.profile

import com.cynoro.client.core.data.profile.PhotoPicker
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val androidProfileModule =
    module {
        // The concrete type is registered so the activity can resolve it and call register.
        single { AndroidPhotoPicker(androidContext()) }
        // Bind `PhotoPicker` to the same singleton, so common code gets the same
        // instance in which the launcher is registered.
        single<PhotoPicker> { get<AndroidPhotoPicker>() }
    }
