package com.cynoro.client.core.network.dto

import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Body of a change request. The `kind` field tells which change to
 * apply; only the fields relevant to that kind are set. The others
 * stay null and are left out when defaults are not encoded.
 */
@Serializable
data class ChangeRequestBody(
    val kind: ChangeKind,
    val listId: String,
    val todoItemId: String,
    val subitemId: String? = null,
    val changedAt: String? = null,
    val todoItem: CreateTodoItemRequestBody? = null,
    val todoItemPatch: JsonObject? = null,
    val completedOn: LocalDate? = null,
    val subitem: CreateSubitemRequestBody? = null,
    val subitemPatch: JsonObject? = null,
)
