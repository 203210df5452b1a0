/*
 * Builds the client's data layer as a Koin dependency graph. dataModule takes the API base URL,
 * includes the network and database modules, and adds private sub-modules for sync, notifications,
 * widgets, profiles and sharing next to the core repositories. Every binding is a single, so Koin
 * builds each type at most once per container and hands the same instance to every consumer. Two
 * qualified bindings, ApplicationScope and IoDispatcher, supply the shared coroutine scope and IO
 * dispatcher that most repositories take. Platform-facing pieces such as the poster, photo picker,
 * file access, capabilities and background scheduler get inert defaults.
 */
package com.cynoro.client.core.data.di

import com.cynoro.client.core.data.attachment.AttachmentFiles
import com.cynoro.client.core.data.attachment.UnsupportedAttachmentFiles
import com.cynoro.client.core.data.notification.AlwaysAllowedNotificationCapabilities
import com.cynoro.client.core.data.notification.DefaultNotificationCoordinator
import com.cynoro.client.core.data.notification.NoOpNotificationPoster
import com.cynoro.client.core.data.notification.NotificationCapabilities
import com.cynoro.client.core.data.notification.NotificationClock
import com.cynoro.client.core.data.notification.NotificationCoordinator
import com.cynoro.client.core.data.notification.NotificationEngine
import com.cynoro.client.core.data.notification.NotificationPoster
import com.cynoro.client.core.data.notification.NotificationTapRouter
import com.cynoro.client.core.data.notification.SystemNotificationClock
import com.cynoro.client.core.data.profile.AvatarRepository
import com.cynoro.client.core.data.profile.CachedProfileRepository
import com.cynoro.client.core.data.profile.CachingAvatarRepository
import com.cynoro.client.core.data.profile.PhotoPicker
import com.cynoro.client.core.data.profile.ProfileRepository
import com.cynoro.client.core.data.profile.UnsupportedPhotoPicker
import com.cynoro.client.core.data.repository.ArchiveRepository
import com.cynoro.client.core.data.repository.AttachmentRepository
import com.cynoro.client.core.data.repository.CachedInvitationRepository
import com.cynoro.client.core.data.repository.HomeFilterRepository
import com.cynoro.client.core.data.repository.InvitationRepository
import com.cynoro.client.core.data.repository.ListRepository
import com.cynoro.client.core.data.repository.LocalHomeFilterRepository
import com.cynoro.client.core.data.repository.MembershipRepository
import com.cynoro.client.core.data.repository.NotificationSettingsRepository
import com.cynoro.client.core.data.repository.OfflineFirstListRepository
import com.cynoro.client.core.data.repository.OfflineFirstPreferencesRepository
import com.cynoro.client.core.data.repository.OfflineFirstSubitemRepository
import com.cynoro.client.core.data.repository.OfflineFirstTodoItemRepository
import com.cynoro.client.core.data.repository.OfflineNotificationSettingsRepository
import com.cynoro.client.core.data.repository.OnlineArchiveRepository
import com.cynoro.client.core.data.repository.OnlineAttachmentRepository
import com.cynoro.client.core.data.repository.OnlineMembershipRepository
import com.cynoro.client.core.data.repository.PreferencesRepository
import com.cynoro.client.core.data.repository.SubitemRepository
import com.cynoro.client.core.data.repository.TodoItemRepository
import com.cynoro.client.core.data.session.DefaultEmailVerification
import com.cynoro.client.core.data.session.DefaultSessionManager
import com.cynoro.client.core.data.session.EmailVerification
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.data.sync.BackgroundSyncScheduler
import com.cynoro.client.core.data.sync.CacheWriter
import com.cynoro.client.core.data.sync.ChangeQueue
import com.cynoro.client.core.data.sync.ChangeSender
import com.cynoro.client.core.data.sync.ChangeSync
import com.cynoro.client.core.data.sync.OfflineStore
import com.cynoro.client.core.data.sync.QueueFlusher
import com.cynoro.client.core.data.sync.Refetcher
import com.cynoro.client.core.data.sync.WriteGateway
import com.cynoro.client.core.data.widget.HomeWidgetSource
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.database.di.databaseModule
import com.cynoro.client.core.network.NetworkConfig
import com.cynoro.client.core.network.ServerClock
import com.cynoro.client.core.network.auth.TokenManager
import com.cynoro.client.core.network.datasource.AttachmentNetworkDataSource
import com.cynoro.client.core.network.datasource.AuthNetworkDataSource
import com.cynoro.client.core.network.datasource.InviteNetworkDataSource
import com.cynoro.client.core.network.datasource.ListNetworkDataSource
import com.cynoro.client.core.network.datasource.MemberNetworkDataSource
import com.cynoro.client.core.network.datasource.PreferencesNetworkDataSource
import com.cynoro.client.core.network.datasource.ProfileNetworkDataSource
import com.cynoro.client.core.network.datasource.SubitemNetworkDataSource
import com.cynoro.client.core.network.datasource.SyncNetworkDataSource
import com.cynoro.client.core.network.datasource.TodoItemNetworkDataSource
import com.cynoro.client.core.network.di.networkModule
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.core.qualifier.StringQualifier
import org.koin.dsl.module
import org.koin.dsl.onClose

/**
 * Qualifier keys for the shared scope and dispatcher; every lookup must pass these exact
 * qualifiers, because this file binds no unqualified CoroutineScope or CoroutineDispatcher.
 */
val ApplicationScope: StringQualifier = named("applicationScope")
val IoDispatcher: StringQualifier = named("ioDispatcher")

/**
 * The settings repository and the engine read the database on the IO dispatcher, and the
 * coordinator connects the list, item and invitation repositories and ChangeSync to the engine.
 * Those dependencies come from other modules in this file, so all of them must be loaded together
 * for these bindings to resolve.
 */
private val notificationModule = module {
    single<NotificationSettingsRepository> {
        OfflineNotificationSettingsRepository(get<CynoroDatabase>(), get(IoDispatcher))
    }
    // Default no-op sink.
    single<NotificationPoster> { NoOpNotificationPoster }
    // Default tap router.
    single<NotificationTapRouter> { NotificationTapRouter() }
    // Default posture: notifications always allowed.
    single<NotificationCapabilities> { AlwaysAllowedNotificationCapabilities }
    // System clock used by the notification engine.
    single<NotificationClock> { SystemNotificationClock }
    single<NotificationEngine> {
        // Takes the NotificationPoster and NotificationClock bound just above, so replacing either
        // binding changes what this engine posts and how it reads time.
        NotificationEngine(
            get<CynoroDatabase>(),
            get<SessionManager>(),
            get<NotificationSettingsRepository>(),
            get<NotificationPoster>(),
            get(IoDispatcher),
            get<NotificationClock>(),
        )
    }
    single<NotificationCoordinator> {
        // ChangeSync here resolves to the QueueFlusher singleton from syncModule, so the
        // coordinator shares the flusher's state.
        DefaultNotificationCoordinator(
            get<ListRepository>(),
            get<TodoItemRepository>(),
            get<InvitationRepository>(),
            get<NotificationEngine>(),
            get<SessionManager>(),
            get<ChangeSync>(),
        )
    }
}

private val widgetModule = module {
    // Data backing the home-screen widgets.
    single {
        // Reads from the same singleton session and repositories as the rest of the app, so the
        // widgets and the app share one cache.
        HomeWidgetSource(
            get<SessionManager>(),
            get<TodoItemRepository>(),
            get<ListRepository>(),
            get<PreferencesRepository>(),
        )
    }
}

private val syncModule = module {
    // The queue and WriteGateway both get the single ServerClock, so their time values come from
    // one source.
    single { ChangeQueue(get<CynoroDatabase>(), get<ServerClock>(), get(IoDispatcher)) }
    single { CacheWriter(get<CynoroDatabase>(), get<SessionManager>(), get(IoDispatcher)) }
    single { ChangeSender(get<TodoItemNetworkDataSource>(), get<SubitemNetworkDataSource>(), get<SyncNetworkDataSource>()) }
    // Refetcher writes through the same CacheWriter singleton that the flusher and gateway use.
    single { Refetcher(get<TodoItemNetworkDataSource>(), get<SubitemNetworkDataSource>(), get<CacheWriter>()) }
    // No-op scheduler by default.
    single<BackgroundSyncScheduler> { NoOpBackgroundSyncScheduler }
    single {
        // Gets the application scope, so the work it launches can outlive the caller and stops
        // only when that scope is cancelled.
        QueueFlusher(get<ChangeQueue>(), get<ChangeSender>(), get<CacheWriter>(), get<Refetcher>(), get(ApplicationScope), get<BackgroundSyncScheduler>())
    }
    // An alias, not a new instance: asking for ChangeSync returns the QueueFlusher singleton. This
    // compiles only while QueueFlusher implements ChangeSync.
    single<ChangeSync> { get<QueueFlusher>() }
    // Gets the same QueueFlusher that ChangeSync consumers see.
    single { WriteGateway(get<ChangeQueue>(), get<ChangeSender>(), get<CacheWriter>(), get<QueueFlusher>(), get<ServerClock>()) }
    // Gets the queue and cache writer directly and reaches ChangeSender only through the gateway.
    single { OfflineStore(get<WriteGateway>(), get<ChangeQueue>(), get<CacheWriter>()) }
}

private val profileModule = module {
    // Profile data combines the network source with the local database on the IO dispatcher.
    single<ProfileRepository> {
        CachedProfileRepository(
            network = get<ProfileNetworkDataSource>(),
            database = get<CynoroDatabase>(),
            ioDispatcher = get(IoDispatcher),
        )
    }
    single<AvatarRepository> {
        // Unlike the profile repository, this one also gets the application scope, so avatar work
        // launched there is not bound to the caller's lifetime.
        CachingAvatarRepository(
            network = get<ProfileNetworkDataSource>(),
            database = get<CynoroDatabase>(),
            ioDispatcher = get(IoDispatcher),
            applicationScope = get(ApplicationScope),
        )
    }
    // Default picker reports unsupported.
    single<PhotoPicker> { UnsupportedPhotoPicker }
}

private val sharingModule = module {
    // Both sharing repositories depend on the ListRepository singleton from dataModule.
    single<MembershipRepository> {
        OnlineMembershipRepository(
            network = get<MemberNetworkDataSource>(),
            invites = get<InviteNetworkDataSource>(),
            listRepository = get<ListRepository>(),
        )
    }
    single<InvitationRepository> {
        // Unlike the membership repository, this one keeps a database copy.
        CachedInvitationRepository(
            network = get<InviteNetworkDataSource>(),
            database = get<CynoroDatabase>(),
            listRepository = get<ListRepository>(),
            ioDispatcher = get(IoDispatcher),
        )
    }
}

/**
 * apiBaseUrl reaches the graph only through NetworkConfig. The sub-modules are shared vals, so
 * each call to dataModule includes the same module instances.
 */
fun dataModule(apiBaseUrl: String): Module = module {
    includes(
        networkModule(NetworkConfig(apiBaseUrl = apiBaseUrl)),
        databaseModule,
        syncModule,
        notificationModule,
        widgetModule,
        profileModule,
        sharingModule,
    )

    // SupervisorJob stops one failed child from cancelling its siblings or the scope. onClose
    // cancels the scope when Koin closes, and the value there is nullable, hence the safe call.
    single<CoroutineScope>(ApplicationScope) { CoroutineScope(SupervisorJob() + Dispatchers.Default) } onClose {
        it?.cancel()
    }
    // Bound as a qualified single, so a test can swap in its own dispatcher for every consumer at
    // once.
    single<CoroutineDispatcher>(IoDispatcher) { Dispatchers.IO }

    single<SessionManager> {
        // The session manager is shared by the list repository, cache writer, notification engine,
        // coordinator and widget source, so all of them see one session.
        DefaultSessionManager(
            tokenManager = get<TokenManager>(),
            authDataSource = get<AuthNetworkDataSource>(),
            database = get<CynoroDatabase>(),
            ioDispatcher = get(IoDispatcher),
            applicationScope = get(ApplicationScope),
        )
    }

    // Email verification uses only the auth network source, with no database or dispatcher.
    single<EmailVerification> {
        DefaultEmailVerification(network = get<AuthNetworkDataSource>())
    }

    single<ListRepository> {
        OfflineFirstListRepository(
            network = get<ListNetworkDataSource>(),
            database = get<CynoroDatabase>(),
            sessionManager = get<SessionManager>(),
            ioDispatcher = get(IoDispatcher),
        )
    }

    single<TodoItemRepository> {
        // Writes go through the shared OfflineStore, and the application scope lets it run work
        // past the caller.
        OfflineFirstTodoItemRepository(
            network = get<TodoItemNetworkDataSource>(),
            database = get<CynoroDatabase>(),
            store = get<OfflineStore>(),
            ioDispatcher = get(IoDispatcher),
            applicationScope = get(ApplicationScope),
        )
    }

    single<SubitemRepository> {
        OfflineFirstSubitemRepository(
            network = get<SubitemNetworkDataSource>(),
            database = get<CynoroDatabase>(),
            store = get<OfflineStore>(),
            ioDispatcher = get(IoDispatcher),
        )
    }

    // Network only, with no database or dispatcher.
    single<ArchiveRepository> {
        OnlineArchiveRepository(network = get<TodoItemNetworkDataSource>())
    }

    // Local only, with no network source.
    single<HomeFilterRepository> {
        LocalHomeFilterRepository(database = get<CynoroDatabase>(), ioDispatcher = get(IoDispatcher))
    }

    // Preferences combine the network source with the database, and the widget source reads them
    // too.
    single<PreferencesRepository> {
        OfflineFirstPreferencesRepository(
            network = get<PreferencesNetworkDataSource>(),
            database = get<CynoroDatabase>(),
            ioDispatcher = get(IoDispatcher),
        )
    }

    single<AttachmentRepository> {
        // Attachment metadata uses the network and the database, while file access is bound
        // separately just below.
        OnlineAttachmentRepository(
            network = get<AttachmentNetworkDataSource>(),
            database = get<CynoroDatabase>(),
            ioDispatcher = get(IoDispatcher),
        )
    }
    // Default file access reports unsupported.
    single<AttachmentFiles> { UnsupportedAttachmentFiles }
}
