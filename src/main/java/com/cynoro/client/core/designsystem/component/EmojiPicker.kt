/*
 * Renders a tabbed emoji palette: a scrollable tab row of catalog categories sits above a
 * fixed-height grid showing the active category's emojis. The active tab index is the only state
 * held here. The chosen emoji belongs to the caller, which receives taps through onSelect and
 * passes the result back as selected, and that value drives cell highlighting. Each grid item is
 * drawn by EmojiCell.
 */
package com.cynoro.client.core.designsystem.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PICKER_HEIGHT = 220.dp

/**
 * Emoji picker. Shows the fixed [EmojiCatalog] as category tabs and opens on the category that
 * holds the current [selected]. A single-selection palette.
 */
@Composable
fun EmojiPicker(
    selected: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val categories = EmojiCatalog.categories
    // Unkeyed remember computes this once on entering composition, so a later change to selected
    // does not switch tabs. indexOfFirst gives -1 when selected is null or in no category, and
    // coerceAtLeast(0) turns that into the first tab.
    val initial = remember { categories.indexOfFirst { selected in it.emojis }.coerceAtLeast(0) }
    // rememberSaveable keeps the user's tab across configuration changes, so initial only applies
    // the first time.
    var tabIndex by rememberSaveable { mutableIntStateOf(initial) }

    Column(modifier = modifier) {
        PrimaryScrollableTabRow(selectedTabIndex = tabIndex, edgePadding = 0.dp) {
            categories.forEachIndexed { index, category ->
                Tab(
                    selected = tabIndex == index,
                    onClick = { tabIndex = index },
                    modifier = Modifier.semantics { contentDescription = category.label },
                    text = { Text(category.icon, fontSize = 20.sp) },
                )
            }
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(minSize = 44.dp),
            modifier = Modifier.fillMaxWidth().height(PICKER_HEIGHT),
        ) {
            val emojis = categories[tabIndex].emojis
            // The emoji string is the item key, so emojis within one category must be unique
            // because lazy grids reject duplicate keys.
            items(emojis, key = { it }) { emoji ->
                EmojiCell(emoji, isSelected = emoji == selected, onClick = { onSelect(emoji) })
            }
        }
    }
}

/**
 * Draws one square, rounded tile whose background and selected semantics follow isSelected, and
 * which reports taps with a button role.
 */
@Composable
private fun EmojiCell(emoji: String, isSelected: Boolean, onClick: () -> Unit) {
    val bg = if (isSelected) {
        MaterialTheme.colorScheme.secondaryContainer
    } else {
        MaterialTheme.colorScheme.surface
    }
    Box(
        modifier = Modifier
            .padding(2.dp)
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { selected = isSelected },
        contentAlignment = Alignment.Center,
    ) {
        Text(emoji, fontSize = 24.sp)
    }
}
