package com.cynoro.client.core.data.profile

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.cynoro.client.core.data.attachment.PickedFile
import com.cynoro.client.core.data.error.toDataError
import com.cynoro.client.core.database.CynoroDatabase
import com.cynoro.client.core.model.Profile
import com.cynoro.client.core.model.UserId
import com.cynoro.client.core.network.datasource.ProfileNetworkDataSource
import com.cynoro.client.core.network.dto.MeResponseBody
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Local-first implementation of [ProfileRepository].
 *
 * The current user's profile fields — user id, email, display name and avatar
 * version — live as plain keys in the key/value settings store, so the profile
 * can be observed reactively with `Query.asFlow()`.
 *
 * The `me` fields are upserted together in one `.transaction {}`, so
 * `observeProfile()` can never surface a half-written profile.
 */
class CachedProfileRepository(
    private val network: ProfileNetworkDataSource,
    private val database: CynoroDatabase,
    private val ioDispatcher: CoroutineDispatcher,
) : ProfileRepository {

    override fun observeProfile(): Flow<Profile?> =
        database.settingsQueries
            .selectAll()
            .asFlow()
            .mapToList(ioDispatcher)
            .map { rows -> rows.associate { it.key to it.settingValue }.toProfile() }

    override suspend fun refresh(): Result<Unit> = try {
        val me = network.getMe()
        store(me)
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    override suspend fun uploadPhoto(photo: PickedFile): Result<Unit> {
        if (photo.sizeBytes > ProfileRepository.MAX_PHOTO_BYTES) {
            return Result.failure(PhotoTooLargeException())
        }
        return try {
            val me = network.uploadAvatar(
                photo.name,
                photo.contentType,
                photo.readBytes(),
            )
            store(me)
            Result.success(Unit)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e.toDataError())
        }
    }

    override suspend fun removePhoto(): Result<Unit> = try {
        network.removeAvatar()
        // Re-fetch `me` so the stored avatar version drops to [NONE].
        val me = network.getMe()
        store(me)
        // The photo is gone: drop its cached bitmap too.
        withContext(ioDispatcher) {
            // This runs only after store succeeds, so a failed re-fetch leaves the cached bitmap
            // in place.
            database.avatarsQueries.deleteForUser(me.id)
        }
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e.toDataError())
    }

    /**
     * Persists a [MeResponseBody] as a single atomic snapshot. The avatar
     * version is stored as its decimal string, or the [NONE] sentinel when
     * there is no photo.
     */
    private suspend fun store(me: MeResponseBody) {
        withContext(ioDispatcher) {
            // All four keys change in one transaction, so the selectAll flow emits once per
            // snapshot rather than once per key.
            database.transaction {
                database.settingsQueries.upsert(USER_ID, me.id)
                database.settingsQueries.upsert(EMAIL, me.email)
                database.settingsQueries.upsert(DISPLAY_NAME, me.displayName)
                database.settingsQueries.upsert(
                    AVATAR_VERSION,
                    me.avatarVersion?.toString() ?: NONE,
                )
            }
        }
    }

    /**
     * Builds a [Profile] from the stored settings, or `null` when no user id
     * has been stored yet.
     */
    fun Map<String, String>.toProfile(): Profile? {
        // A missing user id means nothing has been stored yet; the other keys fall back to empty
        // strings so a partial snapshot still yields a profile.
        val userId = get(USER_ID) ?: return null
        return Profile(
            UserId(userId),
            get(EMAIL) ?: "",
            get(DISPLAY_NAME) ?: "",
            get(AVATAR_VERSION)?.toLongOrNull(),
        )
    }

    private companion object {
        const val USER_ID = "profile.userId"
        const val EMAIL = "profile.email"
        const val DISPLAY_NAME = "profile.displayName"
        const val AVATAR_VERSION = "profile.avatarVersion"
        /**
         * Any stored value that is not a number, including this sentinel, reads back as a null
         * avatar version through toLongOrNull.
         */
        const val NONE = "none"
    }
}
