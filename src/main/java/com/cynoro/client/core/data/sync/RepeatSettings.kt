package com.cynoro.client.core.data.sync

import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Schedule
import kotlinx.serialization.Serializable

/**
 * 부모 todo의 반복 속성.
 */
@Serializable
data class RepeatSettings(
    val intervalCount: Int,
    val intervalUnit: IntervalUnit,
    val schedule: Schedule,
    val revealLeadDays: Int,
)
