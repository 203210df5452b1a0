package com.cynoro.client.core.designsystem.component

import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Repeat
import com.cynoro.client.core.model.Schedule
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/**
 * Turns the enum name into title case, e.g. HIGH becomes "High".
 */
fun Priority.displayName(): String =
    name.lowercase().replaceFirstChar { it.uppercase() }

/**
 * Optional subtitle for a todo row, built from whichever optional fields are
 * present ("2026-05-10 09:30 · High"), or null when none are.
 */
fun todoItemSubtitle(dueDate: LocalDate?, dueTime: LocalTime?, priority: Priority?): String? {
    // Time is shown only together with a date; a time without a date is dropped.
    val parts = buildList {
        dueDate?.let { add(if (dueTime != null) "$it $dueTime" else "$it") }
        priority?.let { add(it.displayName()) }
    }
    // With no fields present the joined string is empty, and takeIf turns it into null instead of
    // an empty subtitle.
    return parts.joinToString(" · ").takeIf { it.isNotBlank() }
}

/**
 * Human summary for a [Repeat] ("Repeats every 2 days · floating").
 */
fun repeatSummary(repeat: Repeat): String {
    val interval = if (repeat.intervalCount == 1) {
        "every ${repeat.intervalUnit.singular()}"
    } else {
        "every ${repeat.intervalCount} ${repeat.intervalUnit.plural()}"
    }
    val schedule = when (repeat.schedule) {
        Schedule.FIXED -> "fixed"
        Schedule.FLOATING -> "floating"
    }
    return "Repeats $interval · $schedule"
}

fun IntervalUnit.plural(): String = name.lowercase()

/**
 * Relies on every unit name ending in "s" to form the singular, e.g. DAYS becomes "day".
 */
fun IntervalUnit.singular(): String = plural().removeSuffix("s")
