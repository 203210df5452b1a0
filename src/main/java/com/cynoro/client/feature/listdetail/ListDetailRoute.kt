package com.cynoro.client.feature.listdetail

import kotlinx.serialization.Serializable

/**
 * Type-safe route for one List's detail screen. [listId] is a plain String, as in the sibling
 * routes; it becomes a typed id when the view model is created.
 */
@Serializable
data class ListDetailRoute(val listId: String)
