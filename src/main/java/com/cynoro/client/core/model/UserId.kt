/*
 * Wraps a user identifier string in its own type, kept apart from plain strings.
 */
package com.cynoro.client.core.model

@JvmInline
value class UserId(val value: String)
