package com.cynoro.client.feature.settings

import com.cynoro.client.core.model.NotificationCategory
import com.cynoro.client.core.model.UrgencyWeights

/**
 * Screen state; every category defaults to enabled and the slider to default weights until the
 * flows emit.
 */
data class SettingsUiState(
    val categories: Map<NotificationCategory, Boolean> = NotificationCategory.entries.associateWith { true },
    /** True when OS notifications are blocked. */
    val notificationsBlocked: Boolean = false,
    /** True when exact reminders are blocked. */
    val exactRemindersBlocked: Boolean = false,
    /** The urgency slider value (draft while dragging, the loaded value otherwise). */
    val urgency: UrgencyWeights = UrgencyWeights(),
    val urgencyError: String? = null,
)
