package com.cynoro.client.core.data.profile

import com.cynoro.client.core.data.attachment.PickedFile
import com.cynoro.client.core.data.error.DataError
import com.cynoro.client.core.model.Profile

import kotlinx.coroutines.flow.Flow

/**
 * Holds the signed-in user's profile and avatar photo.
 */
interface ProfileRepository {
    /** The signed-in user's profile, or null while it is not known. */
    fun observeProfile(): Flow<Profile?>

    /** Brings the locally cached profile in line with the server. */
    suspend fun refresh(): Result<Unit>

    /**
     * Uploads [photo] as the signed-in user's avatar.
     */
    suspend fun uploadPhoto(photo: PickedFile): Result<Unit>

    /**
     * Removes the signed-in user's avatar on the server.
     */
    suspend fun removePhoto(): Result<Unit>

    /**
     * 5L * 1024 * 1024 = 5,242,880 bytes; the Long literal keeps the product in Long arithmetic.
     */
    companion object {
        /** Largest accepted profile photo size, 5 MB. */
        const val MAX_PHOTO_BYTES: Long = 5L * 1024 * 1024
    }
}

/**
 * True when this failure is a rejection of the avatar photo itself.
 */
fun Throwable.isRefusedPhoto(): Boolean =
    this is PhotoTooLargeException ||
        (this is DataError.Rejected &&
            code in setOf("UNSUPPORTED_IMAGE_TYPE", "AVATAR_TOO_LARGE"))
