package com.cynoro.client.core.network.di

import android.content.Context
import com.cynoro.client.core.network.auth.AndroidTokenStorage
import com.cynoro.client.core.network.auth.TokenStorage
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.cio.CIO
import org.koin.core.module.Module
import org.koin.dsl.module

fun platformNetworkModule(): Module = module {
    // get() resolves an Android Context, which must already be registered in Koin.
    single<TokenStorage> { AndroidTokenStorage(context = get()) }
    // One engine shared by both clients; CIO is pure JVM, so it also reaches a plain-http server.
    single<HttpClientEngine> { CIO.create() }
}
