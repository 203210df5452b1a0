package com.cynoro.client.core.data.profile

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToOneOrNull
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.UserId
import com.cynoro.client.core.network.datasource.ProfileNetworkDataSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Offline cache-first [AvatarRepository] over the downloadable-bytes endpoint. */
class CachingAvatarRepository(
    private val network: ProfileNetworkDataSource,
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
    private val applicationScope: CoroutineScope,
) : AvatarRepository {

    /**
     * Guards both inFlight and gone, which are plain sets touched from concurrent launches.
     */
    private val lock = Mutex()

    /** `(userId, version)` keys currently downloading — prevents duplicate fetches. */
    private val inFlight = mutableSetOf<Pair<String, Long>>()

    /** `(userId, version)` keys confirmed to have no uploaded avatar (`404`) — never retried. */
    private val gone = mutableSetOf<Pair<String, Long>>()

    /**
     * A fetch starts whenever the cached row is missing or older than the requested version; the
     * newly stored row then re-emits through the same flow.
     */
    override fun observeAvatar(userId: UserId, version: Long): Flow<ByteArray?> {
        val stored = database.avatarsQueries.selectForUser(userId.value)
            .asFlow()
            .mapToOneOrNull(ioDispatcher)
            .onEach { cached ->
                if (cached == null || cached.version < version) fetch(userId.value, version)
            }
        // Every upstream row is forwarded: ByteArray has no content equality, so no
        // skip-unchanged filtering is applied here.
        return stored.map { it?.image }
    }

    private fun fetch(userId: String, version: Long) {
        applicationScope.launch {
            val key = userId to version
            // The check and the add share one lock, so two collectors emitting the same key launch
            // at most one download; add returns false when the key is already in flight.
            val shouldFetch = lock.withLock { key !in gone && inFlight.add(key) }
            if (!shouldFetch) return@launch
            try {
                val result = try {
                    Result.success(network.downloadAvatar(userId))
                } catch (e: CancellationException) {
                    // Cancellation is rethrown rather than turned into a Result, so a cancelled
                    // scope stops the launch instead of being treated as a failed download.
                    throw e
                } catch (e: Exception) {
                    Result.failure(e.toDataError())
                }
                result
                    .onSuccess { bytes ->
                        withContext(ioDispatcher) { database.avatarsQueries.upsert(userId, version, bytes) }
                    }
                    .onFailure { failure ->
                        // `AVATAR_NOT_FOUND` means the user has no uploaded avatar: remember the key
                        // to avoid retrying it and drop any stale cached avatar.
                        val invalidated =
                            failure is DataError.Rejected && failure.code == AVATAR_NOT_FOUND
                        if (invalidated) {
                            lock.withLock { gone += key }
                            // Deleting the row makes the stored flow emit null, so observers drop
                            // the old image; the key in gone stops that null from launching
                            // another fetch.
                            withContext(ioDispatcher) { database.avatarsQueries.deleteForUser(userId) }
                        }
                    }
            } finally {
                // Released in finally so a failed or cancelled download lets the key be fetched
                // again on the next emission.
                lock.withLock { inFlight -= key }
            }
        }
    }

    private companion object {
        /** The server's error code for a user without an uploaded avatar. */
        const val AVATAR_NOT_FOUND = "AVATAR_NOT_FOUND"
    }
}
