package com.cynoro.client.core.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.UrgencyWeights
import com.cynoro.client.core.network.datasource.PreferencesNetworkDataSource
import com.cynoro.client.core.network.dto.UpdatePreferencesRequestBody
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * SQLDelight-backed [PreferencesRepository]: both settings rows
 * (`"urgency.balance"`, `"urgency.lookAheadDays"`) come from one Flow, and
 * every update is local-first — write the cache, call the backend, and revert
 * the cache if the push fails, so a failed save leaves the last good values
 * rather than a half-applied set.
 */
class OfflineFirstPreferencesRepository(
    private val network: PreferencesNetworkDataSource,
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : PreferencesRepository {

    override fun observeUrgencyWeights(): Flow<UrgencyWeights> =
        database.settingsQueries.selectAll()
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows ->
                val map = rows.associate { it.key to it.settingValue }
                // Missing or non-numeric rows fall back to balance 50 and lookAheadDays 14,
                // matching readLocally; change both together.
                UrgencyWeights(
                    balance = map[BALANCE_KEY]?.toIntOrNull()
                        ?: UrgencyWeights.DEFAULT_BALANCE,
                    lookAheadDays = map[LOOK_AHEAD_KEY]?.toIntOrNull()
                        ?: UrgencyWeights.DEFAULT_LOOK_AHEAD_DAYS,
                )
            }
            // upsert rewrites the same value on no-op saves and an update that
            // fails after write-first reverts to an equal value — neither
            // should re-emit.
            .distinctUntilChanged()

    /**
     * Overwrites the local cache with server values; any local edit not yet pushed is lost.
     */
    override suspend fun refresh(): Result<Unit> = try {
        val dto = network.getPreferences()
        storeLocally(
            UrgencyWeights(
                balance = dto.urgencyBalance,
                lookAheadDays = dto.urgencyLookAheadDays,
            ),
        )
        Result.success(Unit)
    } catch (cause: CancellationException) {
        // Cancellation must propagate rather than become a Result.failure, or structured
        // concurrency breaks.
        throw cause
    } catch (cause: Exception) {
        Result.failure(cause.toDataError())
    }

    override suspend fun setUrgencyWeights(weights: UrgencyWeights): Result<Unit> {
        // Snapshot taken before the optimistic write so a failed push can restore it; unparsable
        // or missing rows read as the same 50 / 14 defaults the observer uses, so a revert never
        // emits values observers did not already see.
        val previous = withContext(ioDispatcher) { readLocally() }

        // Write-first: optimistic signal to observers now,
        // reconciled only if the push fails.
        storeLocally(weights)

        val result: Result<Unit> = try {
            network.updatePreferences(
                UpdatePreferencesRequestBody(
                    weights.balance,
                    weights.lookAheadDays,
                ),
            )
            Result.success(Unit)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Result.failure(cause.toDataError())
        }

        // Revert runs only after a non-cancellation failure; cancellation rethrows above, so a
        // cancelled save keeps the optimistic values in the cache.
        if (result.isFailure) storeLocally(previous)
        return result
    }

    private fun readLocally(): UrgencyWeights =
        UrgencyWeights(
            balance = database.settingsQueries.selectByKey(BALANCE_KEY)
                .executeAsOneOrNull()?.toIntOrNull()
                ?: UrgencyWeights.DEFAULT_BALANCE,
            lookAheadDays = database.settingsQueries.selectByKey(LOOK_AHEAD_KEY)
                .executeAsOneOrNull()?.toIntOrNull()
                ?: UrgencyWeights.DEFAULT_LOOK_AHEAD_DAYS,
        )

    private suspend fun storeLocally(weights: UrgencyWeights) {
        withContext(ioDispatcher) {
            // One transaction makes both upserts a single change, so the selectAll flow never
            // emits a state with only one key updated.
            database.transaction {
                database.settingsQueries.upsert(BALANCE_KEY, weights.balance.toString())
                database.settingsQueries.upsert(LOOK_AHEAD_KEY, weights.lookAheadDays.toString())
            }
        }
    }

    private companion object {
        // Settings keys for both urgency tunables.
        const val BALANCE_KEY = "urgency.balance"
        /**
         * Keys are stored as text rows; renaming either orphans existing values and falls back to
         * defaults.
         */
        const val LOOK_AHEAD_KEY = "urgency.lookAheadDays"
    }
}
