/*
 * Stores on/off flags for notification categories as string rows in a key-value settings table,
 * running database work on the injected dispatcher. A category with no row, or with any value
 * other than "false", counts as enabled.
 */
package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.NotificationCategory
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class OfflineNotificationSettingsRepository(
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : NotificationSettingsRepository {

    override fun observeEnabled(): Flow<Map<NotificationCategory, Boolean>> {
        return database.settingsQueries.selectAll()
            .asFlow()
            .mapToList(ioDispatcher)
            .map { settings ->
                val settingMap = settings.associate { it.key to it.settingValue }
                // Every category appears in the result, so an empty table maps each one to true.
                NotificationCategory.entries.associateWith { category ->
                    settingMap[category.settingKey()] != DISABLED
                }
            }
    }

    override suspend fun isEnabled(category: NotificationCategory): Boolean {
        return withContext(ioDispatcher) {
            // A missing row yields null, which differs from DISABLED, so the category reads as
            // enabled.
            database.settingsQueries.selectByKey(category.settingKey()).executeAsOneOrNull() != DISABLED
        }
    }

    override suspend fun setEnabled(category: NotificationCategory, enabled: Boolean) {
        withContext(ioDispatcher) {
            database.settingsQueries.upsert(category.settingKey(), if (enabled) ENABLED else DISABLED)
        }
    }

    /**
     * A constant named X maps to "notifications.enabled.X", so renaming a constant orphans its
     * stored row, and the category then reads as enabled.
     */
    private fun NotificationCategory.settingKey(): String =
        "notifications.enabled.$name"

    private companion object {
        const val ENABLED = "true"
        const val DISABLED = "false"
    }
}
