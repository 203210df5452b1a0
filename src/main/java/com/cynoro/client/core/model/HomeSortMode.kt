package com.cynoro.client.core.model

/**
 * How the home screen orders todo items. [URGENCY] relies on [UrgencyWeights] being
 * handed to the sorting function.
 */
enum class HomeSortMode {
    /**
     * In every mode, undated items come after all dated items.
     */
    DUE_DATE,
    PRIORITY,
    URGENCY
}
