package com.cynoro.client.core.data.repository

import kotlinx.coroutines.flow.Flow

/** The persisted home-screen filter. */
interface HomeFilterRepository {
    /** Emits the current mine-only setting. */
    fun observeMineOnly(): Flow<Boolean>

    /** Persists the mine-only setting. */
    suspend fun setMineOnly(mineOnly: Boolean)
}
