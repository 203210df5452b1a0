package com.cynoro.client.core.data.notification

/**
 * Builds a stable identity string for an assignment notification; items of one series share a key.
 */
internal fun assignmentKey(todoItemId: String, seriesId: String?): String =
    if (seriesId != null) "assignment:series:$seriesId" else "assignment:$todoItemId"
