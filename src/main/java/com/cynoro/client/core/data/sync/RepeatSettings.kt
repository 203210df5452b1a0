package com.cynoro.client.core.data.sync

import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Schedule
import kotlinx.serialization.Serializable

/**
 * The repeat settings of the parent to-do item.
 */
@Serializable
data class RepeatSettings(
    val intervalCount: Int,
    val intervalUnit: IntervalUnit,
    val schedule: Schedule,
    val revealLeadDays: Int,
)
