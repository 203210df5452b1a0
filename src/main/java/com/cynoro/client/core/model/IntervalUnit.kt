/*
 * Four calendar units, from days up to years, for expressing an interval's length.
 */
package com.cynoro.client.core.model

enum class IntervalUnit {
    DAYS, WEEKS, MONTHS, YEARS
}
