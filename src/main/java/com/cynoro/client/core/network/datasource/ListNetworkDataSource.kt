/*
 * Declares the list operations of the network layer: create, fetch all, update or delete by list
 * id, and leave a list as a given user id.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.CreateListRequestBody
import com.cynoro.client.core.network.dto.ListResponseBody
import com.cynoro.client.core.network.dto.UpdateListRequestBody

interface ListNetworkDataSource {
    suspend fun createList(body: CreateListRequestBody): ListResponseBody
    suspend fun getLists(): List<ListResponseBody>
    suspend fun updateList(listId: String, body: UpdateListRequestBody): ListResponseBody
    suspend fun deleteList(listId: String)
    suspend fun leaveList(listId: String, userId: String)
}
