package com.cynoro.client.core.data.notification

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/** The [NotificationCapabilities] of a platform with no permission to ask for: all allowed. */
object AlwaysAllowedNotificationCapabilities : NotificationCapabilities {
    /**
     * Each flow emits a single true and completes, so collectors never see a change.
     */
    override val notificationsAllowed: Flow<Boolean> = flowOf(true)

    override val exactRemindersAllowed: Flow<Boolean> = flowOf(true)

    /** There is no settings screen to open. */
    override fun openNotificationSettings() = Unit

    /**
     * There is no exact-reminder setting to open either, so this does nothing.
     */
    override fun openExactReminderSettings() = Unit
}
