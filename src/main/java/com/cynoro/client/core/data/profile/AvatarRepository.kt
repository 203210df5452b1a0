package com.cynoro.client.core.data.profile

import com.cynoro.client.core.model.UserId

import kotlinx.coroutines.flow.Flow

/** Loads avatar image bytes to show. */
interface AvatarRepository {
    /**
     * Emits the avatar's bytes for the given [version], null while none is cached.
     */
    fun observeAvatar(userId: UserId, version: Long): Flow<ByteArray?>
}
