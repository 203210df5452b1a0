/*
 * Stores one on/off flag under a single settings key and exposes it both as a stream and as a
 * suspending write. Writing true upserts the row, and writing false deletes it. The stream re-runs
 * the query on the dispatcher whenever the table changes.
 */
package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.cynoro.client.core.database.CynoroDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class LocalHomeFilterRepository(
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : HomeFilterRepository {

    private companion object {
        const val MINE_ONLY_KEY = "home.mineOnly"
        const val ON = "true"
    }

    /**
     * A missing row gives null from mapToOneOrNull, which never equals ON, so a deleted or
     * never-set key emits false.
     */
    override fun observeMineOnly(): Flow<Boolean> =
        database.settingsQueries.selectByKey(MINE_ONLY_KEY)
            .asFlow()
            .mapToOneOrNull(ioDispatcher)
            .map { it == ON }

    override suspend fun setMineOnly(mineOnly: Boolean) {
        withContext(ioDispatcher) {
            if (mineOnly) {
                database.settingsQueries.upsert(MINE_ONLY_KEY, ON)
            } else {
                // Deleting instead of storing a false value makes absence mean off. Any stored
                // value other than ON also reads as false.
                database.settingsQueries.deleteByKey(MINE_ONLY_KEY)
            }
        }
    }
}
