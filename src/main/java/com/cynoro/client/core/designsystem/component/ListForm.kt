package com.cynoro.client.core.designsystem.component

/**
 * The create / edit form of a List: its name and emoji, plus the state of the save.
 */
data class ListForm(
    val name: String = "",
    val emojiIcon: String = EmojiCatalog.DEFAULT,
    val submitting: Boolean = false,
    val error: String? = null,
) {
    /** A blank name, or a save already in flight, can't be submitted. */
    val canSubmit: Boolean
        get() = name.isNotBlank() && !submitting
}

/** Callback bundle for [ListFormSheet]. */
class ListFormActions(
    val onNameChange: (String) -> Unit,
    val onEmojiIconChange: (String) -> Unit,
    val onSubmit: () -> Unit,
    val onDismiss: () -> Unit,
)
