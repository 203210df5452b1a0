package com.cynoro.client.core.data.sync

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The mutable fields of a sub-item. Each variant's [name] is the targeted wire field name.
 */
@Serializable
sealed interface SubitemField {
    /** The wire name of the field this change-set variant targets. */
    public val name: String

    /**
     * Each variant carries exactly one new value, so a change-set entry updates a single field.
     */
    @Serializable
    @SerialName("done")
    public data class Done(val value: Boolean) : SubitemField {
        override val name: String get() = "done"
    }

    @Serializable
    @SerialName("title")
    public data class Title(val value: String) : SubitemField {
        override val name: String get() = "title"
    }

    /** Sets the sub-item's ordering key. */
    @Serializable
    @SerialName("position")
    public data class Position(val orderingKey: String) : SubitemField {
        /**
         * Only the ordering key is sent here, not an index.
         */
        override val name: String get() = "position"
    }
}
