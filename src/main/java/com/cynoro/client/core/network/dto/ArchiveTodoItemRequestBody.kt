package com.cynoro.client.core.network.dto

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * The day the item was completed, sent as "YYYY-MM-DD".
 */
@Serializable
data class ArchiveTodoItemRequestBody(
    val completedOn: LocalDate,
)
