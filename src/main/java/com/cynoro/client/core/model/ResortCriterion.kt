package com.cynoro.client.core.model

/**
 * The criterion a list can be re-sorted by.
 */
enum class ResortCriterion {
    /**
     * Re-sort orders items by their due date.
     */
    DUE_DATE,
    PRIORITY,
}
