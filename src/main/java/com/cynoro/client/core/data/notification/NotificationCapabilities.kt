package com.cynoro.client.core.data.notification

import kotlinx.coroutines.flow.Flow

/**
 * Helper to check and request permission to post notifications.
 */
interface NotificationCapabilities {
  /** Whether the app can currently post notifications. */
  val notificationsAllowed: Flow<Boolean>

  /** Whether exact reminders are allowed. */
  val exactRemindersAllowed: Flow<Boolean>

  /** Opens system settings so the user can allow notifications. */
  fun openNotificationSettings()

  /** Opens system settings so the user can allow exact reminders. */
  fun openExactReminderSettings()
}
