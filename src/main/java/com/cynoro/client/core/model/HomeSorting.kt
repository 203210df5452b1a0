package com.cynoro.client.core.model

import kotlinx.datetime.LocalDate
import kotlinx.datetime.daysUntil

/**
 * Fraction in [0, 1] a Medium-priority item contributes to [urgencyScore]'s priority
 * signal — exactly halfway between High (1.0, the maximum) and Low (absent = 0.0).
 */
private const val MEDIUM_PRIORITY_SCORE = 0.5

/** [UrgencyWeights.balance] is user-facing 0..100%; [urgencyScore] works in 0..1. */
private const val PERCENT = 100.0

/**
 * Sorts a home-screen list by [mode]. Pure and presentation-only; never persists the
 * sorted result. Items with no [TodoItem.dueDate] always sort after dated items,
 * regardless of [mode].
 */
fun List<TodoItem>.sortedForHome(
    mode: HomeSortMode,
    today: LocalDate,
    weights: UrgencyWeights = UrgencyWeights(),
): List<TodoItem> {
    // dated holds only items whose dueDate was non-null, which the `!!` calls below rely on.
    val (dated, undated) = partition { it.dueDate != null }
    val byPriority = compareBy<TodoItem> { priorityRank(it.priority) }

    return when (mode) {
        HomeSortMode.DUE_DATE -> {
            // Secondary time/title keys give a stable, predictable in-day order.
            val byDueDate = compareBy<TodoItem, LocalDate?>(nullsLast()) { it.dueDate }
                .thenBy(nullsFirst()) { it.dueTime }
                .then(compareBy { it.title.lowercase() })
            // On one day, an item with no dueTime sorts before timed ones. Title ties ignore case.
            dated.sortedWith(byDueDate) + undated.sortedWith(compareBy { it.title.lowercase() })
        }

        HomeSortMode.PRIORITY -> {
            // Equal priorities fall back to the earlier due date. sortedWith is stable, so full
            // ties keep input order.
            dated.sortedWith(byPriority.thenBy { it.dueDate!! }) +
                undated.sortedWith(byPriority.then(compareBy { it.title.lowercase() }))
        }

        HomeSortMode.URGENCY -> {
            // Descending "urgency score" (see urgencyScore's doc) — higher = more urgent =
            // sorted first. The title is only reached when scores tie exactly.
            val byUrgency = compareByDescending<TodoItem> { urgencyScore(it, today, weights) }
                .then(compareBy { it.title.lowercase() })

            // Score already encodes priority; only the undated tail still needs the plain
            // priority tier to stay ordered among itself (the score needs a dueDate).
            dated.sortedWith(byUrgency) +
                undated.sortedWith(byPriority.then(compareBy { it.title.lowercase() }))
        }
    }
}

/**
 * Rank for sorting — lower = higher priority (HIGH 0, MEDIUM 1, LOW 2); no priority at
 * all gets `Priority.entries.size`, which sorts after [Priority.LOW].
 */
private fun priorityRank(priority: Priority?): Int = when (priority) {
    Priority.HIGH -> 0
    Priority.MEDIUM -> 1
    Priority.LOW -> 2
    // The when covers exactly three entries, so a missing priority ranks 3, after LOW.
    null -> Priority.entries.size
}

/**
 * Composite urgency score for [HomeSortMode.URGENCY], in 0..1, higher = more urgent. The
 * item must have a dueDate. [weights.balance] (0..100%) is the due-date signal's weight;
 * priority gets the remainder.
 */
private fun urgencyScore(item: TodoItem, today: LocalDate, weights: UrgencyWeights): Double {
    val dueDate = item.dueDate!!
    // For example, balance 70 gives the due date 0.7 and priority 0.3.
    val dueDateWeight = weights.balance / PERCENT
    val priorityWeight = 1.0 - dueDateWeight

    // Example: HIGH, due in 2 days, lookAhead 10, balance 50 gives 0.5·1.0 + 0.5·0.8 = 0.9.
    return priorityWeight * priorityScore(item.priority) +
        dueDateWeight * dueDateScore(dueDate, today, weights.lookAheadDays)
}

/** High = 1.0, Medium = [MEDIUM_PRIORITY_SCORE], Low/absent = 0.0 (the tier's floor). */
private fun priorityScore(priority: Priority?): Double = when (priority) {
    Priority.HIGH -> 1.0
    Priority.MEDIUM -> MEDIUM_PRIORITY_SCORE
    Priority.LOW, null -> 0.0
}

/**
 * Due-date signal in 0..1, linear over the `lookAheadDays` horizon: due today (diff 0)
 * = 1.0, due exactly [lookAheadDays] out = 0.0, beyond that clamped to 0.0, and already
 * overdue clamped to 1.0.
 */
private fun dueDateScore(dueDate: LocalDate, today: LocalDate, lookAheadDays: Int): Double {
    val daysUntil = today.daysUntil(dueDate)
    // With lookAhead 7, due in 3 days gives 4/7 ≈ 0.57. Overdue by 2 gives 9, which is clamped to
    // 7, so 1.0.
    val clampedDays = (lookAheadDays - daysUntil).coerceIn(0, lookAheadDays)
    // Converting to Double first avoids integer division, which would give only 0 or 1.
    return clampedDays.toDouble() / lookAheadDays
}
