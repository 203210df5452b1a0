/*
 * Builds the Koin module for the networking layer from a caller-supplied config. It includes
 * platform definitions, then registers the config, one shared ServerClock and two named client
 * singletons. The auth data source uses the public client, while each other data source is bound
 * to its interface and receives the authenticated client. Both clients are closed when Koin closes
 * their singletons.
 */
package com.cynoro.client.core.network.di

import com.cynoro.client.core.network.NetworkConfig
import com.cynoro.client.core.network.ServerClock
import com.cynoro.client.core.network.auth.TokenManager
import com.cynoro.client.core.network.createAuthenticatedHttpClient
import com.cynoro.client.core.network.createPublicHttpClient
import com.cynoro.client.core.network.datasource.AttachmentNetworkDataSource
import com.cynoro.client.core.network.datasource.AuthNetworkDataSource
import com.cynoro.client.core.network.datasource.InviteNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorAttachmentNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorAuthNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorInviteNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorListNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorMemberNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorPreferencesNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorProfileNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorSubitemNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorSyncNetworkDataSource
import com.cynoro.client.core.network.datasource.KtorTodoItemNetworkDataSource
import com.cynoro.client.core.network.datasource.ListNetworkDataSource
import com.cynoro.client.core.network.datasource.MemberNetworkDataSource
import com.cynoro.client.core.network.datasource.PreferencesNetworkDataSource
import com.cynoro.client.core.network.datasource.ProfileNetworkDataSource
import com.cynoro.client.core.network.datasource.SubitemNetworkDataSource
import com.cynoro.client.core.network.datasource.SyncNetworkDataSource
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * Named qualifiers tell the two client singletons apart, so each get() below must pass the
 * matching qualifier to reach the intended client.
 */
private val PublicHttpClient = named("publicHttpClient")
private val AuthenticatedHttpClient = named("authenticatedHttpClient")

fun networkModule(config: NetworkConfig) = module {
    // The getOrNull() arguments below resolve to null when no loaded module defines that type.
    includes(platformNetworkModule())

    // Every NetworkConfig lookup returns this same passed-in instance.
    single<NetworkConfig> { config }

    single { ServerClock() }

    // The client is built without the optional dependency when getOrNull() yields null; onClose
    // closes the client once Koin closes this singleton.
    single(PublicHttpClient) {
        createPublicHttpClient(get(), getOrNull(), get())
    }.onClose { it?.close() }

    single(AuthenticatedHttpClient) {
        createAuthenticatedHttpClient(get(), get(), getOrNull(), get())
    }.onClose { it?.close() }

    // Auth requests use the public client, so resolving this data source never builds the
    // authenticated client.
    single<AuthNetworkDataSource> {
        KtorAuthNetworkDataSource(get(PublicHttpClient))
    }

    single {
        TokenManager(get(), get())
    }

    // Registered under its interface, so consumers resolve ListNetworkDataSource rather than the
    // implementation.
    single<ListNetworkDataSource> {
        KtorListNetworkDataSource(get(AuthenticatedHttpClient))
    }

    single<MemberNetworkDataSource> {
        KtorMemberNetworkDataSource(get(AuthenticatedHttpClient))
    }

    single<TodoItemNetworkDataSource> {
        KtorTodoItemNetworkDataSource(get(AuthenticatedHttpClient))
    }

    single<SubitemNetworkDataSource> {
        KtorSubitemNetworkDataSource(get(AuthenticatedHttpClient))
    }

    single<AttachmentNetworkDataSource> {
        KtorAttachmentNetworkDataSource(get(AuthenticatedHttpClient))
    }

    single<PreferencesNetworkDataSource> {
        KtorPreferencesNetworkDataSource(get(AuthenticatedHttpClient))
    }

    single<SyncNetworkDataSource> {
        KtorSyncNetworkDataSource(get(AuthenticatedHttpClient))
    }

    single<ProfileNetworkDataSource> {
        KtorProfileNetworkDataSource(get(AuthenticatedHttpClient))
    }

    // Like every single above, this is created lazily on first resolution, and it shares the one
    // authenticated client instance.
    single<InviteNetworkDataSource> {
        KtorInviteNetworkDataSource(get(AuthenticatedHttpClient))
    }
}
