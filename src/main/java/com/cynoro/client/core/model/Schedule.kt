/*
 * Two schedule kinds, FIXED or FLOATING; Repeat defaults to FIXED.
 */
package com.cynoro.client.core.model

enum class Schedule {
    FIXED,
    FLOATING,
}
