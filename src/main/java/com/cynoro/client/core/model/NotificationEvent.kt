package com.cynoro.client.core.model

/** A notification with its category, text and the target it points to. */
data class NotificationEvent(
    val key: String,
    val category: NotificationCategory,
    val title: String,
    val body: String,
    val target: NotificationTarget,
)
