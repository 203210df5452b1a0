package com.cynoro.client.feature.settings

import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

/** Adds the Settings destination to the app graph. */
fun NavGraphBuilder.settingsScreen() {
    // The route is matched by type.
    composable<SettingsRoute> { SettingsScreen() }
}

/** DI wiring for the Settings screen. */
val settingsFeatureModule = module {
    // Each view model gets its dependencies from this module's graph by constructor.
    viewModelOf(::SettingsViewModel)
    viewModelOf(::ProfileViewModel)
}
