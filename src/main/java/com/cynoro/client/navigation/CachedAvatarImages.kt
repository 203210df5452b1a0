/*
 * Bridges avatar repository flows into Compose, returning the latest avatar bytes for a user and
 * version, or null before any arrive.
 */
package com.cynoro.client.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.cynoro.client.core.data.profile.AvatarRepository
import com.cynoro.client.core.designsystem.component.AvatarImages
import com.cynoro.client.core.model.UserId

/** Supplies avatar bytes from [AvatarRepository] to the design system's avatar renderer. */
internal class CachedAvatarImages(
    private val repository: AvatarRepository,
) : AvatarImages {
    @Composable
    override fun bytes(
        userId: String,
        version: Long,
    ): ByteArray? {
        // Keyed on userId and version, so a version change starts a new observation and
        // recompositions reuse the same flow.
        val flow =
            remember(userId, version) {
                repository.observeAvatar(UserId(userId), version)
            }
        // Collection runs only while the lifecycle is at least started.
        return flow.collectAsStateWithLifecycle(initialValue = null).value
    }
}
