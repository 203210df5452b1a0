/*
 * Declares per-category notification toggles: a flow of the whole category-to-enabled map, plus a
 * suspending single-category read and write.
 */
package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.NotificationCategory
import kotlinx.coroutines.flow.Flow

interface NotificationSettingsRepository {
    fun observeEnabled(): Flow<Map<NotificationCategory, Boolean>>
    suspend fun isEnabled(category: NotificationCategory): Boolean
    suspend fun setEnabled(category: NotificationCategory, enabled: Boolean)
}
