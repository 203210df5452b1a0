/*
 * Renders the launcher widget's to-do list and wires each row and header control to an app action.
 * Glance calls provideGlance, which reads the sort-mode name from the widget's own preferences
 * state and asks HomeWidgetSource for a flow of HomeWidgetState in that order. Each emission
 * recomposes WidgetContent, which picks between the header alone, a sign-in message, an empty
 * message or a list of ItemRow rows. Row taps run callback actions with the row's list and item
 * ids, or open the item in MainActivity through an explicit intent; the header chip runs
 * CycleSortModeAction.
 */
package com.cynoro.client.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.action.actionParametersOf
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.CheckBox
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.lazy.LazyColumn
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.height
import androidx.glance.material3.ColorProviders
import androidx.glance.state.GlanceStateDefinition
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextDecoration
import androidx.glance.text.TextStyle
import com.cynoro.client.MainActivity
import com.cynoro.client.core.data.notification.encode
import com.cynoro.client.core.data.widget.HomeWidgetRow
import com.cynoro.client.core.data.widget.HomeWidgetSource
import com.cynoro.client.core.data.widget.HomeWidgetState
import com.cynoro.client.core.designsystem.theme.cynoroColorScheme
import com.cynoro.client.core.model.HomeSortMode
import com.cynoro.client.core.model.NotificationTarget
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * The launcher widget: Glance provides the content composable, which observes the core
 * [HomeWidgetSource] for the sort mode stored in the widget's preferences state.
 */
class CynoroWidget : GlanceAppWidget(), KoinComponent {

    /**
     * Resolved lazily from Koin on first use, so the Koin graph must be started before Glance
     * first renders this widget.
     */
    private val source: HomeWidgetSource by inject()

    /**
     * Preferences-backed state is what lets currentState read SORT_MODE_KEY as a plain string
     * inside the content.
     */
    override val stateDefinition: GlanceStateDefinition<*> = PreferencesGlanceStateDefinition

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent {
            val mode = toSortMode(currentState(SORT_MODE_KEY))
            // Keying remember on the mode's ordinal keeps one flow across recompositions and
            // builds a new one only when the mode changes; without remember every recomposition
            // would restart collection. Passing ::today lets the source work out the current date
            // each time it needs it.
            val items by remember(mode.ordinal) { source.observe(mode, ::today) }
                .collectAsState(initial = null) // null until the source first emits
            GlanceTheme(colors = COLORS) {
                WidgetContent(state = items, mode = mode)
            }
        }
    }

    /**
     * toSortMode and SORT_MODE_KEY are public so code outside the composable can read and write
     * the same state key.
     */
    companion object {
        // App palette bridged into Material 3 ColorProviders for GlanceTheme.
        private val COLORS =
            ColorProviders(light = cynoroColorScheme(false), dark = cynoroColorScheme(true))

        /**
         * Stored as the enum's name string, which toSortMode turns back into a HomeSortMode.
         */
        val SORT_MODE_KEY = stringPreferencesKey("sortMode")

        // Unknown or missing names fall back to URGENCY.
        fun toSortMode(name: String?): HomeSortMode =
            HomeSortMode.entries.find { it.name == name } ?: HomeSortMode.URGENCY

        /**
         * Uses the device's current time zone, so the date changes at local midnight.
         */
        fun today(): LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault())
    }
}

/**
 * Renders the widget from the given [HomeWidgetState]; a null state shows
 * only the header.
 */
@Composable
fun WidgetContent(
    state: HomeWidgetState?,
    mode: HomeSortMode,
) {
    Column(
        modifier =
            GlanceModifier
                .fillMaxSize()
                .background(GlanceTheme.colors.widgetBackground)
                .cornerRadius(16.dp)
                .padding(12.dp),
    ) {
        Header(state, mode)
        Spacer(GlanceModifier.height(4.dp))
        // A null state means the source has not emitted yet, so the branch draws nothing below the
        // header.
        when (state) {
            null -> Unit
            HomeWidgetState.SignedOut -> Message("Sign in to Cynoro")
            is HomeWidgetState.Items -> {
                if (state.rows.isEmpty()) {
                    Message("Nothing to do — all caught up ✓")
                } else {
                    // Shown only when there is at least one row, so the empty case gets a message
                    // instead.
                    LazyColumn {
                        // Item ids are reduced to a Long with hashCode so Glance can keep each
                        // row's identity when the list is reordered or shortened.
                        items(
                            count = state.rows.size,
                            itemId = { index -> state.rows[index].item.id.hashCode().toLong() },
                        ) { index ->
                            ItemRow(state.rows[index])
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Header(
    state: HomeWidgetState?,
    mode: HomeSortMode,
) {
    Row(
        modifier = GlanceModifier.fillMaxWidth().padding(bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the Items state has a count; for null or SignedOut this is null. For example, an
        // activeCount of 3 shows "Cynoro · 3 to do", while SignedOut shows just "Cynoro".
        val activeCount = (state as? HomeWidgetState.Items)?.activeCount
        Text(
            text = if (activeCount == null) "Cynoro" else "Cynoro · $activeCount to do",
            style = TextStyle(fontWeight = FontWeight.Bold, color = GlanceTheme.colors.onSurface),
            modifier = GlanceModifier.defaultWeight().clickable(actionStartActivity<MainActivity>()),
        )
        // Tapping the sort chip cycles the sort mode.
        Text(
            text = chipLabel(mode),
            style = TextStyle(color = GlanceTheme.colors.onPrimaryContainer, fontSize = 12.sp),
            modifier =
                GlanceModifier
                    .background(GlanceTheme.colors.primaryContainer)
                    .cornerRadius(12.dp)
                    .padding(horizontal = 8.dp, vertical = 4.dp)
                    .clickable(actionRunCallback<CycleSortModeAction>()),
        )
    }
}

@Composable
private fun ItemRow(row: HomeWidgetRow) {
    val item = row.item
    // Both the Undo and Complete callbacks receive these two parameters, keyed by
    // WidgetActionKeys, so they can find the item.
    val ids =
        actionParametersOf(
            WidgetActionKeys.LIST_ID to item.listId.value,
            WidgetActionKeys.TODO_ITEM_ID to item.id.value,
        )
    Row(
        modifier = GlanceModifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A row in its undo window replaces the checkbox and tap target with a struck-through
        // title and an Undo button.
        if (row.inUndoWindow) {
            // Recently completed: show it struck through with an Undo action.
            Text(
                text = "${item.title} · Completed",
                style =
                    TextStyle(
                        color = GlanceTheme.colors.onSurfaceVariant,
                        textDecoration = TextDecoration.LineThrough,
                    ),
                modifier = GlanceModifier.defaultWeight(),
            )
            Text(
                text = "Undo",
                style = TextStyle(color = GlanceTheme.colors.primary, fontWeight = FontWeight.Bold),
                modifier =
                    GlanceModifier
                        .padding(horizontal = 8.dp)
                        .clickable(actionRunCallback<UndoCompletionAction>(ids)),
            )
        } else {
            // Checking the box completes the item.
            CheckBox(
                checked = false,
                onCheckedChange = actionRunCallback<CompleteAction>(ids),
            )
            Column(
                modifier =
                    GlanceModifier
                        .defaultWeight()
                        .clickable(actionStartActivity(openTodoItemIntent(row))),
            ) {
                // listOfNotNull drops a missing emoji, so an emoji and the title "Milk" give the
                // emoji, a space, then "Milk", while no emoji gives just "Milk" with no leading
                // space.
                Text(
                    text = listOfNotNull(row.listEmoji, item.title).joinToString(" "),
                    style = TextStyle(color = GlanceTheme.colors.onSurface),
                    maxLines = 1,
                )
                // The second line appears only when the item has a due date; overdue dates use the
                // error color.
                val due = dueLabel(item.dueDate)
                if (due != null) {
                    val (label, overdue) = due
                    Text(
                        text = label,
                        style =
                            TextStyle(
                                fontSize = 12.sp,
                                color = if (overdue) GlanceTheme.colors.error else GlanceTheme.colors.onSurfaceVariant,
                            ),
                    )
                }
            }
        }
    }
}

@Composable
private fun Message(text: String) {
    Text(
        text = text,
        style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant),
        modifier = GlanceModifier.padding(top = 8.dp),
    )
}

/** Intent that opens the row's item in the app. */
private fun openTodoItemIntent(row: HomeWidgetRow): Intent {
    // The target is encoded into an extra so MainActivity can route straight to this item.
    val target = NotificationTarget.ShowTodoItem(listId = row.item.listId, todoItemId = row.item.id)
    // The later setAction replaces the ACTION_VIEW given here. The per-item data URI makes each
    // row's intent differ under Intent.filterEquals, so rows do not share one pending intent.
    return Intent(Intent.ACTION_VIEW)
        .setClassName("com.cynoro.client", MainActivity::class.java.name)
        .setAction("com.cynoro.client.OPEN_NOTIFICATION")
        .setData(Uri.parse("cynoro://todo-item/${row.item.id.value}"))
        .putExtra("com.cynoro.client.NOTIFICATION_TARGET", target.encode())
}

/** Due date label and whether the item is overdue; null when there is no due date. */
private fun dueLabel(dueDate: LocalDate?): Pair<String, Boolean>? {
    if (dueDate == null) return null
    // Today is read again here instead of taken from the composable, using the same device time
    // zone as CynoroWidget.today.
    val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
    // Strictly before today counts as overdue; an item due today gives "Due " plus the ISO date
    // and false, while one due yesterday gives "Overdue · " plus the date and true.
    val overdue = dueDate < today
    return (if (overdue) "Overdue · $dueDate" else "Due $dueDate") to overdue
}

// Label of the sort chip for the current sort mode.
private fun chipLabel(mode: HomeSortMode): String =
    when (mode) {
        // The when covers every HomeSortMode entry with no else branch, so adding a sort mode will
        // not compile until it gets a label here.
        HomeSortMode.URGENCY -> "⚡ Urgency"
        HomeSortMode.DUE_DATE -> "📅 Due date"
        HomeSortMode.PRIORITY -> "❗ Priority"
    }
