package com.cynoro.client.feature.listdetail.members

import kotlinx.serialization.Serializable

/**
 * Type-safe route for the member manager.
 * [listId] is the id of the list whose members are shown.
 */
@Serializable
data class MembersRoute(val listId: String)
