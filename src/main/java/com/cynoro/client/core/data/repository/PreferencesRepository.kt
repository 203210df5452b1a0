/*
 * Exposes urgency weights as an observable Flow, with suspend refresh and update calls returning
 * Result.
 */
package com.cynoro.client.core.data.repository

import com.cynoro.client.core.model.UrgencyWeights
import kotlinx.coroutines.flow.Flow

interface PreferencesRepository {
    fun observeUrgencyWeights(): Flow<UrgencyWeights>
    suspend fun refresh(): Result<Unit>
    suspend fun setUrgencyWeights(weights: UrgencyWeights): Result<Unit>
}
