package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.CreateSubitemRequestBody
import com.cynoro.client.core.network.dto.SubitemResponseBody
import kotlinx.serialization.json.JsonObject
import kotlin.time.Instant

/**
 * Subitems are always addressed through their list id and parent to-do item id.
 */
interface SubitemNetworkDataSource {
    suspend fun getSubitems(listId: String, todoItemId: String): List<SubitemResponseBody>
    /**
     * The changedAt instant goes with each create and patch request.
     */
    suspend fun createSubitem(listId: String, todoItemId: String, body: CreateSubitemRequestBody, changedAt: Instant): SubitemResponseBody
    /**
     * The patch is a raw JsonObject, so only the fields it contains are sent.
     */
    suspend fun patchSubitem(listId: String, todoItemId: String, subitemId: String, patch: JsonObject, changedAt: Instant): SubitemResponseBody
    suspend fun deleteSubitem(listId: String, todoItemId: String, subitemId: String)
}
