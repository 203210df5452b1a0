package com.cynoro.client.core.data.sync

import com.cynoro.client.core.network.dto.SubitemResponseBody
import com.cynoro.client.core.network.dto.TodoItemResponseBody

/**
 * 서버가 돌려준 상태의 스냅샷.
 */
data class ServerState(
    val todoItems: List<TodoItemResponseBody> = emptyList(),
    val subitems: List<SubitemResponseBody> = emptyList(),
    val removedTodoItems: List<String> = emptyList(),
    val removedSubitems: List<String> = emptyList(),
)
