package com.cynoro.client.feature.home

import com.cynoro.client.core.model.HomeSortMode
import com.cynoro.client.core.model.ListId
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.TodoItem
import com.cynoro.client.core.model.TodoItemId
import com.cynoro.client.core.model.UrgencyWeights
import com.cynoro.client.core.model.sortedForHome
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.datetime.plus
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.time.Instant

/** The order rules Home's three sort modes rest on, beyond what the screen tests show. */
class HomeSortingTest {
    /**
     * A fixed day, so due dates and the urgency look-ahead never depend on the clock the tests run
     * under.
     */
    private val today = LocalDate(2026, 3, 10)

    /**
     * A null days leaves the item undated; otherwise the due date is today plus days, so -3 gives
     * 2026-03-07. The title also serves as the id, and both timestamps are the epoch, so neither
     * can decide an order.
     */
    private fun item(title: String, days: Int?, priority: Priority? = null, time: LocalTime? = null) = TodoItem(
        TodoItemId(title), ListId("l"), title, null, days?.let { today.plus(DatePeriod(days = it)) }, time, priority,
        "a0", Instant.fromEpochSeconds(0), Instant.fromEpochSeconds(0),
    )

    /**
     * Without weights, the defaults that UrgencyWeights() builds are used.
     */
    private fun List<TodoItem>.titles(mode: HomeSortMode, weights: UrgencyWeights = UrgencyWeights()) =
        sortedForHome(mode, today, weights).map { it.title }

    @Test fun byDueDateAnUntimedItemLeadsItsDayThenTimeThenTitleAndUndatedComeLast() {
        val items = listOf(
            item("none", null, Priority.HIGH), item("b nine", 0, time = LocalTime(9, 0)),
            item("A nine", 0, time = LocalTime(9, 0)), item("eight", 0, time = LocalTime(8, 0)),
            item("untimed", 0), item("tomorrow", 1),
        )
        // "A nine" and "b nine" share a date and a time, so only the title separates them. "none"
        // is last even though it is HIGH, because it has no due date.
        assertEquals(listOf("untimed", "eight", "A nine", "b nine", "tomorrow", "none"), items.titles(HomeSortMode.DUE_DATE))
    }

    @Test fun byPriorityTiesGoToTheEarlierDateAndUndatedComeLastByPriority() {
        val items = listOf(
            item("later high", 5, Priority.HIGH), item("undated high", null, Priority.HIGH),
            item("no priority", 0), item("sooner high", 1, Priority.HIGH), item("undated low", null, Priority.LOW),
        )
        // "no priority" is due today yet follows both HIGH items, so priority ranks ahead of date.
        // Undated items come after every dated one and are ordered among themselves by priority.
        assertEquals(
            listOf("sooner high", "later high", "no priority", "undated high", "undated low"),
            items.titles(HomeSortMode.PRIORITY),
        )
    }

    @Test fun urgencyCountsOverdueAsDueTodayAndNothingBeyondTheLookAhead() {
        // All on the due date: overdue scores as today, and everything past 7 days as nothing.
        val items = listOf(item("d far", 20), item("b overdue", -3), item("c farther", 30), item("a today", 0))
        // With balance 100 only the due date counts, per the note above. Today and overdue then
        // tie, and 20 and 30 days tie at nothing, so the letter prefixes on the titles settle both
        // pairs.
        assertEquals(
            listOf("a today", "b overdue", "c farther", "d far"),
            items.titles(HomeSortMode.URGENCY, UrgencyWeights(balance = 100, lookAheadDays = 7)),
        )
    }
}
