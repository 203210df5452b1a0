/*
 * Serializable request body whose only field is one ResortCriterion choosing the ordering key.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class ResortTodoItemsRequestBody(
    val criterion: ResortCriterion,
)
