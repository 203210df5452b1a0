/*
 * Recurrence settings whose defaults mean every one week, on a fixed schedule, with zero lead
 * days.
 */
package com.cynoro.client.core.model

data class Repeat(
    val intervalCount: Int = 1,
    val intervalUnit: IntervalUnit = IntervalUnit.WEEKS,
    val schedule: Schedule = Schedule.FIXED,
    val revealLeadDays: Int = 0,
)
