package com.cynoro.client.core.network.di

import android.content.Context
import com.cynoro.client.core.network.auth.AndroidTokenStorage
import com.cynoro.client.core.network.auth.TokenStorage
import org.koin.core.module.Module
import org.koin.dsl.module

fun platformNetworkModule(): Module = module {
    // get() resolves an Android Context, which must already be registered in Koin.
    single<TokenStorage> { AndroidTokenStorage(context = get()) }
}
