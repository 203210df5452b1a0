/*
 * Declares profile calls: fetching the caller's profile, uploading or removing an avatar, and
 * downloading a user's avatar as raw bytes by user id.
 */
package com.cynoro.client.core.network.datasource

import com.cynoro.client.core.network.dto.MeResponseBody

interface ProfileNetworkDataSource {
    suspend fun getMe(): MeResponseBody
    suspend fun uploadAvatar(fileName: String, contentType: String?, content: ByteArray): MeResponseBody
    suspend fun removeAvatar()
    suspend fun downloadAvatar(userId: String): ByteArray
}
