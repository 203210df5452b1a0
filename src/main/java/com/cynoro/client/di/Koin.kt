package com.cynoro.client.di

import com.cynoro.client.AppViewModel
import com.cynoro.client.core.data.di.dataModule
import com.cynoro.client.core.model.ListId
import com.cynoro.client.feature.auth.AuthViewModel
import com.cynoro.client.feature.auth.VerificationViewModel
import com.cynoro.client.feature.home.homeFeatureModule
import com.cynoro.client.feature.listdetail.ListDetailRoute
import com.cynoro.client.feature.listdetail.ListDetailViewModel
import com.cynoro.client.feature.listdetail.members.MembersRoute
import com.cynoro.client.feature.listdetail.members.MembersViewModel
import com.cynoro.client.feature.lists.listsFeatureModule
import com.cynoro.client.feature.settings.settingsFeatureModule
import com.cynoro.client.feature.todoitem.todoItemFeatureModule
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.module.dsl.viewModel
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.KoinAppDeclaration
import org.koin.dsl.module

/** The ViewModels that no feature module registers. */
private val appModule = module {
    viewModelOf(::AppViewModel)
    viewModelOf(::AuthViewModel)
    viewModel { (token: String) -> VerificationViewModel(token, get(), get()) }
    viewModel { (route: ListDetailRoute) -> ListDetailViewModel(ListId(route.listId), get(), get(), get()) }
    viewModel { (route: MembersRoute) -> MembersViewModel(ListId(route.listId), get(), get()) }
}

/**
 * Starts Koin with the shared graph. [appDeclaration] runs last, so the platform modules it loads
 * override the no-op defaults of [dataModule].
 */
fun initKoin(apiBaseUrl: String, appDeclaration: KoinAppDeclaration = {}): KoinApplication =
    startKoin {
        modules(
            dataModule(apiBaseUrl),
            homeFeatureModule,
            listsFeatureModule,
            settingsFeatureModule,
            todoItemFeatureModule,
            appModule,
        )
        appDeclaration()
    }
