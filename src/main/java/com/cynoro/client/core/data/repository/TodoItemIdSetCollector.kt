package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.TodoItemId
import kotlinx.coroutines.flow.FlowCollector

class TodoItemIdSetCollector(
    private val downstream: FlowCollector<Set<TodoItemId>>,
) : FlowCollector<Set<String>> {
    override suspend fun emit(value: Set<String>) {
        val ids = ArrayList<TodoItemId>(value.size)
        for (raw in value) ids += TodoItemId(raw)
        // Equal raw strings are already merged upstream; the result set drops duplicates again if
        // equal ids compare equal.
        downstream.emit(ids.toSet())
    }
}
