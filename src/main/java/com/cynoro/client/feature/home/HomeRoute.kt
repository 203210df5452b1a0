/*
 * Argument-free, serializable navigation key for the home destination.
 */
package com.cynoro.client.feature.home

import kotlinx.serialization.Serializable

@Serializable
data object HomeRoute
