/*
 * Lists the app's top-level navigation destinations, pairing each route object with its class,
 * label and outlined icon.
 */
package com.cynoro.client.navigation

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

import com.cynoro.client.feature.home.HomeRoute
import com.cynoro.client.feature.lists.ListsRoute
import com.cynoro.client.feature.settings.SettingsRoute

import kotlin.reflect.KClass

/**
 * route is typed Any, so routeClass keeps its KClass separately, and each entry passes an object
 * together with that object's own class.
 */
internal enum class TopLevelDestination(
    val route: Any,
    val routeClass: KClass<*>,
    val label: String,
    val icon: ImageVector,
) {
    HOME(HomeRoute, HomeRoute::class, "Home", Icons.Outlined.Home),
    LISTS(ListsRoute, ListsRoute::class, "Lists", Icons.Outlined.Checklist),
    SETTINGS(SettingsRoute, SettingsRoute::class, "Settings", Icons.Outlined.Settings),
}
