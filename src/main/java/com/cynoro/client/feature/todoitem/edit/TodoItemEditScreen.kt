package com.cynoro.client.feature.todoitem.edit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.designsystem.component.AppTopBar
import com.cynoro.client.core.designsystem.component.displayName
import com.cynoro.client.core.designsystem.component.dragHandle
import com.cynoro.client.core.designsystem.component.dragReorderRow
import com.cynoro.client.core.designsystem.component.plural
import com.cynoro.client.core.designsystem.component.rememberDragReorderState
import com.cynoro.client.core.model.IntervalUnit
import com.cynoro.client.core.model.Priority
import com.cynoro.client.core.model.Schedule
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalTime

/** Creates or edits a TodoItem through [TodoItemEditViewModel]; [onDone] runs once it is saved. */
@Composable
fun TodoItemEditScreen(
    viewModel: TodoItemEditViewModel,
    onDone: () -> Unit,
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Keyed on saved, so onDone runs once when saved becomes true. The same onDone is also the
    // back action passed to the body.
    LaunchedEffect(uiState.saved) {
        if (uiState.saved) onDone()
    }
    TodoItemEditScreen(uiState, viewModel, onDone)
}

/** Stateless form: every field, the subitems and the attachments, with Save in the top bar. */
@Composable
fun TodoItemEditScreen(
    uiState: TodoItemEditUiState,
    actions: TodoItemEditActions,
    onClose: () -> Unit,
) {
    // The top bar, with Save, is drawn even while loading; only canSubmit decides whether Save is
    // enabled.
    Scaffold(
        topBar = {
            AppTopBar(
                title = if (uiState.isCreateMode) "New TodoItem" else "Edit TodoItem",
                onBack = onClose,
                actions = {
                    TextButton(onClick = actions::onSubmit, enabled = uiState.canSubmit) { Text("Save") }
                },
            )
        },
    ) { inner ->
        if (uiState.isLoading) {
            // While loading, a spinner replaces the whole form, and the return skips the rest of
            // the content.
            Box(Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Scaffold
        }
        // Order matters: the Scaffold's inner padding comes first, then scrolling, then 16.dp
        // inside the scrolled content, so the margin scrolls with the fields.
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = uiState.title,
                onValueChange = actions::onTitleChange,
                label = TodoItemEditSlots.titleFieldLabel,
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            OutlinedTextField(
                value = uiState.description,
                onValueChange = actions::onDescriptionChange,
                label = TodoItemEditSlots.descriptionFieldLabel,
                minLines = 3,
                modifier = Modifier.fillMaxWidth(),
            )
            // The sections follow in this fixed order; each reads the whole state and reports
            // through actions.
            DueFields(uiState, actions)
            RepeatFields(uiState, actions)
            PriorityField(uiState.priority, actions)
            AssigneeField(uiState, actions)
            SubitemsSection(uiState, actions)
            AttachmentsSection(uiState, actions)
            // The general error is drawn last, below every section.
            uiState.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }
    }
}

/**
 * The opt-in covers the experimental DatePicker and TimePicker APIs used here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DueFields(
    uiState: TodoItemEditUiState,
    actions: TodoItemEditActions,
) {
    // The picker flags use remember, not rememberSaveable, so an open picker closes if the
    // activity is recreated.
    var pickingDate by remember { mutableStateOf(false) }
    var pickingTime by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(onClick = { pickingDate = true }) {
            // The label uses LocalDate's ISO year-month-day text.
            Text(uiState.dueDate?.let { "Due $it" } ?: "Set due date")
        }
        // A time belongs to a date, so it is offered once a date is set.
        if (uiState.dueDate != null) {
            TextButton(onClick = { pickingTime = true }) { Text(uiState.dueTime?.let { "at $it" } ?: "Add time") }
            // Clearing goes through onDueDateChange(null). Once dueDate is null, the time button
            // and this button are no longer composed.
            IconButton(onClick = { actions.onDueDateChange(null) }, content = TodoItemEditSlots.clearDueDateIcon)
        }
    }
    // The hint and its button appear together, only while the state sets showExactReminderHint.
    if (uiState.showExactReminderHint) {
        Text(
            "The reminder may come late: this device doesn't allow exact alarms.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        TextButton(onClick = actions::onAllowExactReminders, content = TodoItemEditSlots.allowExactAlarmsButtonText)
    }
    // The picker state is created only while the dialog is open, so each opening starts from the
    // current dueDate. Epoch day 19_000 becomes 19_000 × 86_400_000 = 1_641_600_000_000 ms.
    if (pickingDate) {
        // The picker works in UTC milliseconds at midnight, which map one to one onto epoch days.
        val state = rememberDatePickerState(initialSelectedDateMillis = uiState.dueDate?.let { it.toEpochDays() * MILLIS_PER_DAY })
        // Confirm converts back by integer division, so 1_641_600_000_000 / 86_400_000 = 19_000.
        // With nothing selected the date is left as is, but the dialog still closes.
        DatePickerDialog(
            onDismissRequest = { pickingDate = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        state.selectedDateMillis?.let { actions.onDueDateChange(LocalDate.fromEpochDays(it / MILLIS_PER_DAY)) }
                        pickingDate = false
                    },
                    content = TodoItemEditSlots.datePickerOkText,
                )
            },
            dismissButton = { TextButton(onClick = { pickingDate = false }, content = TodoItemEditSlots.datePickerCancelText) },
        ) {
            DatePicker(state)
        }
    }
    if (pickingTime) {
        val time = uiState.dueTime
        // Without a dueTime the picker starts at 9:00. Only hour and minute are read back, so any
        // seconds of an existing dueTime become zero once confirmed.
        val state = rememberTimePickerState(initialHour = time?.hour ?: 9, initialMinute = time?.minute ?: 0)
        // A plain AlertDialog hosts the TimePicker as its text; confirm always sends a time, even
        // if unchanged.
        AlertDialog(
            onDismissRequest = { pickingTime = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        actions.onDueTimeChange(LocalTime(state.hour, state.minute))
                        pickingTime = false
                    },
                    content = TodoItemEditSlots.timePickerOkText,
                )
            },
            dismissButton = { TextButton(onClick = { pickingTime = false }, content = TodoItemEditSlots.timePickerCancelText) },
            text = { TimePicker(state) },
        )
    }
}

/**
 * The repeat switch, interval, schedule and lead-days controls, plus notes for a missing due date
 * and for repeating that stops on save.
 */
@Composable
private fun RepeatFields(
    uiState: TodoItemEditUiState,
    actions: TodoItemEditActions,
) {
    // Every change sends a full copy of repeat with one field replaced through onRepeatChange;
    // null means no repeat.
    val repeat = uiState.repeatSettings
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Repeat", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
        // Switching off keeps the settings in the form, so switching on again restores them.
        Switch(
            checked = uiState.repeatEnabled,
            onCheckedChange = { actions.onRepeatChange(if (it) repeat else null) },
        )
    }
    // These controls are composed only while repeat is on. unitMenuOpen is remembered inside this
    // branch, so it resets after repeat is switched off and on.
    if (uiState.repeatEnabled) {
        var unitMenuOpen by remember { mutableStateOf(false) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each accepted number goes straight into a new copy of repeat, while the field keeps
            // its own typed text.
            NumberField("Every", repeat.intervalCount, { actions.onRepeatChange(repeat.copy(intervalCount = it)) })
            Box {
                TextButton(onClick = { unitMenuOpen = true }) { Text(repeat.intervalUnit.plural()) }
                DropdownMenu(expanded = unitMenuOpen, onDismissRequest = { unitMenuOpen = false }) {
                    // Every IntervalUnit is offered, shown with plural(); picking one changes only
                    // intervalUnit.
                    IntervalUnit.entries.forEach { unit ->
                        DropdownMenuItem(
                            text = { Text(unit.plural()) },
                            onClick = {
                                unitMenuOpen = false
                                actions.onRepeatChange(repeat.copy(intervalUnit = unit))
                            },
                        )
                    }
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per Schedule constant, labelled by its name lowercased with the first
            // letter capitalised.
            Schedule.entries.forEach { schedule ->
                FilterChip(
                    selected = repeat.schedule == schedule,
                    onClick = { actions.onRepeatChange(repeat.copy(schedule = schedule)) },
                    label = { Text(schedule.name.lowercase().replaceFirstChar { it.uppercase() }) },
                )
            }
        }
        NumberField("Appears days before due", repeat.revealLeadDays, { actions.onRepeatChange(repeat.copy(revealLeadDays = it)) })
        // Shown under the repeat controls only while repeat is on and the state flags the missing
        // due date.
        if (uiState.repeatNeedsDueDate) {
            Text("A repeating TodoItem needs a due date.", color = MaterialTheme.colorScheme.error)
        }
    }
    // This note sits outside the repeatEnabled check, so it appears whenever the state sets
    // stopsRepeatingOnSave.
    if (uiState.stopsRepeatingOnSave) {
        Text(
            "Saving stops this TodoItem from repeating.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** A whole-number field; its text may be empty while typing, and only a number reaches the form. */
@Composable
private fun NumberField(
    label: String,
    value: Int,
    onValueChange: (Int) -> Unit,
) {
    // The text is remembered against value, so a new value from outside replaces it. An empty
    // field sends nothing: deleting the only digit of 5 leaves an empty field while the form still
    // holds 5.
    var text by remember(value) { mutableStateOf(value.toString()) }
    // Non-digits are dropped, so signs and separators never appear. A number too large for Int
    // makes toIntOrNull return null and stays only as text.
    OutlinedTextField(
        value = text,
        onValueChange = { input ->
            text = input.filter(Char::isDigit)
            text.toIntOrNull()?.let(onValueChange)
        },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = Modifier.width(200.dp),
    )
}

/**
 * A chip for no priority (null), then one per Priority; exactly one is selected, because priority
 * is either null or one entry.
 */
@Composable
private fun PriorityField(
    priority: Priority?,
    actions: TodoItemEditActions,
) {
    Text("Priority", style = MaterialTheme.typography.labelLarge)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(
            selected = priority == null,
            onClick = { actions.onPriorityChange(null) },
            label = TodoItemEditSlots.noPriorityLabel,
        )
        Priority.entries.forEach { option ->
            FilterChip(
                selected = priority == option,
                onClick = { actions.onPriorityChange(option) },
                label = { Text(option.displayName()) },
            )
        }
    }
}

@Composable
private fun AssigneeField(
    uiState: TodoItemEditUiState,
    actions: TodoItemEditActions,
) {
    // The warning shows only when the Members failed to load and no picker is offered; if picking
    // is still allowed, the picker shows without it.
    if (uiState.membersUnavailable && !uiState.canPickAssignee) {
        Text(
            "Couldn't load the Members, so the assignee can't be changed now.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Without canPickAssignee nothing more is drawn, and the assignee can't be changed here.
    if (!uiState.canPickAssignee) return
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }) {
            // The label falls back to "a Member" when assigneeId is set but assigneeName is null.
            Text(if (uiState.assigneeId == null) "Unassigned" else "Assigned to ${uiState.assigneeName ?: "a Member"}")
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The first entry clears the assignee; the others send the chosen Member's userId.
            DropdownMenuItem(
                text = TodoItemEditSlots.unassignedItemText,
                onClick = {
                    open = false
                    actions.onAssigneeChange(null)
                },
            )
            uiState.members.forEach { member ->
                DropdownMenuItem(
                    text = { Text(member.displayName) },
                    onClick = {
                        open = false
                        actions.onAssigneeChange(member.userId)
                    },
                )
            }
        }
    }
}

@Composable
private fun SubitemsSection(
    uiState: TodoItemEditUiState,
    actions: TodoItemEditActions,
) {
    Text("Subitems", style = MaterialTheme.typography.labelLarge)
    val subitems = uiState.subitems
    // Saved subitems are keyed by id value. A finished drag reports the moved subitem, the one now
    // before it (null at the top) and a third value to onReorderSubitem.
    val savedDrag = rememberDragReorderState(
        items = subitems,
        keyOf = { it.id.value },
        onReorder = actions::onReorderSubitem,
    )
    subitems.forEach { subitem ->
        SubitemRow(
            title = subitem.title,
            onRename = { actions.onRenameSubitem(subitem.id, it) },
            onDelete = { actions.onDeleteSubitem(subitem.id) },
            modifier = Modifier.dragReorderRow(savedDrag, subitem.id.value),
            handleModifier = Modifier.dragHandle(savedDrag, subitem.id.value),
            checked = subitem.done,
            onToggle = { actions.onToggleSubitem(subitem) },
        )
    }
    // Drafts move by index: the new index counts the list without the moved draft.
    val drafts = uiState.draftSubitems
    // Converts a drag into two indices. "from" is the draft's current index; "to" is 0 at the top,
    // otherwise one past previous in the list without the draft. With drafts a, b, c and a moved
    // after c, the list without a is b, c, so the call is (0, 2).
    val draftDrag = rememberDragReorderState(
        items = drafts,
        keyOf = { it.localId },
    ) { draft, previous, _ ->
        val others = drafts.filterNot { it.localId == draft.localId }
        actions.onReorderDraftSubitem(drafts.indexOf(draft), if (previous == null) 0 else others.indexOf(previous) + 1)
    }
    drafts.forEach { draft ->
        SubitemRow(
            title = draft.title,
            onRename = { actions.onRenameDraftSubitem(draft.localId, it) },
            onDelete = { actions.onRemoveDraftSubitem(draft.localId) },
            modifier = Modifier.dragReorderRow(draftDrag, draft.localId),
            handleModifier = Modifier.dragHandle(draftDrag, draft.localId),
        )
    }
    // The new title is local and is cleared right after onAddSubitem, whatever the action then
    // does with it.
    var newTitle by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = newTitle,
            onValueChange = { newTitle = it },
            label = TodoItemEditSlots.addSubitemFieldLabel,
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        // Blank titles disable the button, but the title is sent as typed, surrounding spaces
        // included.
        IconButton(
            onClick = {
                actions.onAddSubitem(newTitle)
                newTitle = ""
            },
            enabled = newTitle.isNotBlank(),
            content = TodoItemEditSlots.addSubitemIcon,
        )
    }
}

/**
 * One subitem: drag handle, a tick box for a saved one ([checked] set), its title, which is
 * renamed when editing ends, and delete.
 */
@Composable
private fun SubitemRow(
    title: String,
    onRename: (String) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier,
    handleModifier: Modifier,
    checked: Boolean? = null,
    onToggle: () -> Unit = {},
) {
    // The text is remembered against title, so when a new title arrives the field resets to it and
    // drops any unsaved typing.
    var text by remember(title) { mutableStateOf(title) }
    // commit compares with the title last passed in, so leaving an unchanged field sends nothing;
    // an empty text is sent as is.
    val commit = { if (text != title) onRename(text) }
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.DragHandle, contentDescription = "Drag to reorder", modifier = handleModifier)
        // Drafts pass no checked value, so only saved subitems get a tick box.
        if (checked != null) {
            Checkbox(checked = checked, onCheckedChange = { onToggle() })
        }
        // Both Done and losing focus commit. onFocusChanged also reports the first unfocused
        // state, which commit's equality check turns into a no-op.
        OutlinedTextField(
            value = text,
            onValueChange = { text = it },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { commit() }),
            modifier = Modifier.weight(1f).onFocusChanged { if (!it.isFocused) commit() },
        )
        IconButton(onClick = onDelete, content = TodoItemEditSlots.deleteSubitemIcon)
    }
}

/**
 * Milliseconds in one day, used to convert between the date picker's UTC midnight milliseconds and
 * epoch days.
 */
private const val MILLIS_PER_DAY = 86_400_000L
