/*
 * Serializable type-safe route key for the Lists destination.
 */
package com.cynoro.client.feature.lists

import kotlinx.serialization.Serializable

@Serializable
data object ListsRoute
