package com.cynoro.client.core.network.dto

import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Schedule
import kotlinx.serialization.Serializable

/**
 * Repeat settings sent with a new to-do item; the server assigns the series id.
 */
@Serializable
data class RepeatBody(
    val intervalCount: Int,
    val intervalUnit: IntervalUnit,
    val schedule: Schedule,
    val revealLeadDays: Int,
)
