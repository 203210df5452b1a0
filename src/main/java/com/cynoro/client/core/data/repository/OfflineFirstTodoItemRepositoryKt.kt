@file:JvmName("OfflineFirstTodoItemRepositoryKt")

package com.cynoro.client.core.data.repository

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * Default length of the undo window, five seconds.
 */
val DEFAULT_UNDO_WINDOW: Duration = 5.seconds
