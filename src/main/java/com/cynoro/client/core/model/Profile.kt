/*
 * Immutable user record with id, email, display name and an avatar version that may be null.
 */
package com.cynoro.client.core.model

data class Profile(
    val userId: UserId,
    val email: String,
    val displayName: String,
    val avatarVersion: Long?,
)
