/*
 * Serializable enum of two ordering keys, due date or priority, held by
 * ResortTodoItemsRequestBody.
 */
package com.cynoro.client.core.network.dto

import kotlinx.serialization.Serializable

@Serializable
enum class ResortCriterion {
    DUE_DATE,
    PRIORITY,
}
