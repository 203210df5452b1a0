package com.cynoro.client.core.model

/** The categories a notification can belong to. */
enum class NotificationCategory {
    /**
     * Renaming or reordering entries changes their name and ordinal values.
     */
    DUE_DATE_REMINDER,
    ASSIGNMENT,
    INVITATIONS,
}
