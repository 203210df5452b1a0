/*
 * Holds a catalogue category's label, icon emoji and its emojis.
 */
package com.cynoro.client.core.designsystem.component

data class EmojiCategory(
    val label: String,
    val icon: String,
    val emojis: List<String>,
)
