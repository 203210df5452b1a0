package com.cynoro.client.core.data.sync

import com.cynoro.client.core.model.Priority
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single-field change on a todo item, serialized polymorphically by its serial name.
 */
@Serializable
sealed interface TodoItemField {
    /**
     * Returns the same string as the class's SerialName in each case, but the two are written
     * separately, so a new case must keep them equal by hand.
     */
    val name: String

    @Serializable @SerialName("title")
    data class Title(val value: String) : TodoItemField { override val name: String get() = "title" }

    @Serializable @SerialName("description")
    data class Description(val value: String?) : TodoItemField { override val name: String get() = "description" }

    /**
     * Date and time are separate and each nullable, so a date without a time, or both null, can be
     * expressed.
     */
    @Serializable @SerialName("due")
    data class Due(val date: LocalDate?, val time: LocalTime?) : TodoItemField { override val name: String get() = "due" }

    @Serializable @SerialName("priority")
    data class PriorityField(val value: Priority?) : TodoItemField { override val name: String get() = "priority" }

    @Serializable @SerialName("repeat")
    data class Repeat(val settings: RepeatSettings?) : TodoItemField { override val name: String get() = "repeat" }

    /**
     * displayName defaults to null, so input lacking that key still decodes.
     */
    @Serializable @SerialName("assignee")
    data class Assignee(val userId: String?, val displayName: String? = null) : TodoItemField { override val name: String get() = "assignee" }

    /**
     * Besides Title, this is the only case whose value is non-null, so it always carries an
     * ordering key.
     */
    @Serializable @SerialName("position")
    data class Position(val orderingKey: String) : TodoItemField { override val name: String get() = "position" }
}
