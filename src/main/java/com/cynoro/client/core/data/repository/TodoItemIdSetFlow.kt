package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.TodoItemId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted set of raw id strings to a set of [TodoItemId]s.
 */
class TodoItemIdSetFlow(
    private val upstream: Flow<Set<String>>,
) : Flow<Set<TodoItemId>> {
    /**
     * Each collection starts a fresh upstream collection; nothing is cached between collectors.
     */
    override suspend fun collect(collector: FlowCollector<Set<TodoItemId>>) {
        upstream.collect(TodoItemIdSetCollector(downstream = collector))
    }
}
