/*
 * Renders the settings screen from a single SettingsUiState and reports every user action through
 * callbacks. The first SettingsScreen overload collects the view model's state and forwards its
 * methods, and the second builds the layout from those plain values. The layout runs top to
 * bottom: the profile slot, permission hints, category switches, the urgency section and sign-out.
 */
package com.cynoro.client.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.cynoro.client.core.designsystem.theme.CynoroTheme
import com.cynoro.client.core.model.NotificationCategory
import org.koin.compose.viewmodel.koinViewModel

/**
 * Settings screen: the profile section above the notifications section, the urgency
 * section and a sign-out action.
 */
@Composable
fun SettingsScreen(
    model: SettingsViewModel = koinViewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // screen recomposes from the latest state when it returns to the foreground.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    // Calls the stateless overload, wiring each callback to a view model method reference and
    // grouping the three urgency handlers into one UrgencyActions value.
    SettingsScreen(
        uiState = uiState,
        onCategoryToggle = model::onCategoryToggle,
        onOpenNotificationSettings = model::onOpenNotificationSettings,
        onOpenExactReminderSettings = model::onOpenExactReminderSettings,
        onLogout = model::onLogout,
        urgencyActions = UrgencyActions(
            onChange = model::onUrgencyChange,
            onChangeFinished = model::onUrgencyChangeFinished,
            onReset = model::onUrgencyReset,
        ),
        profileSection = { ProfileSection() },
    )
}

/**
 * This overload holds no state, so it can be driven entirely by arguments; profileSection defaults
 * to empty, so callers may omit the profile block.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    uiState: SettingsUiState,
    onCategoryToggle: (NotificationCategory, Boolean) -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onOpenExactReminderSettings: () -> Unit,
    onLogout: () -> Unit,
    urgencyActions: UrgencyActions,
    profileSection: @Composable () -> Unit = {},
) {
    // The Scaffold padding is applied before the 24 dp inset and before verticalScroll, so the
    // scrolling area starts below the top bar.
    Scaffold(
        topBar = { TopAppBar(title = { Text("Settings") }) },
    ) { contentPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(contentPadding)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            profileSection()
            Spacer(Modifier.height(24.dp))
            Text(
                text = "Notifications",
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(8.dp))
            // The two hints are independent, so both can show at once, notification first, each
            // above the category switches.
            if (uiState.notificationsBlocked) {
                PermissionHint(
                    message = "Notifications are blocked for Cynoro in the system settings.",
                    actionLabel = "Open settings",
                    onAction = onOpenNotificationSettings,
                )
            }
            if (uiState.exactRemindersBlocked) {
                PermissionHint(
                    message = "Reminders may arrive a few minutes late until exact alarms are allowed.",
                    actionLabel = "Allow exact alarms",
                    onAction = onOpenExactReminderSettings,
                )
            }
            // Adds one row per enum entry in declaration order, so a new category appears here
            // without further layout changes.
            NotificationCategory.entries.forEach { category ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // weight(1f) lets the label take the remaining width, which keeps each Switch
                    // at the row's end even when labels differ in length.
                    Text(text = category.displayName(), modifier = Modifier.weight(1f))
                    // getValue throws if the categories map lacks this category, so the state must
                    // hold an entry for every NotificationCategory.
                    Switch(
                        checked = uiState.categories.getValue(category),
                        onCheckedChange = { enabled -> onCategoryToggle(category, enabled) },
                    )
                }
            }
            Spacer(Modifier.height(32.dp))
            UrgencySection(
                state = uiState.urgency,
                errorMessage = uiState.urgencyError,
                actions = urgencyActions,
            )
            Spacer(Modifier.height(32.dp))
            // align comes from the Column scope and centres only this button while the other
            // children stay start-aligned.
            OutlinedButton(onClick = onLogout, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text("Sign out")
            }
        }
    }
}

@Composable
private fun PermissionHint(message: String, actionLabel: String, onAction: () -> Unit) {
    // The bottom padding separates stacked hints from each other and from the first category row.
    Column(modifier = Modifier.padding(bottom = 12.dp)) {
        Text(
            text = message,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
        )
        TextButton(onClick = onAction) { Text(actionLabel) }
    }
}

/**
 * The when has no else branch, so adding a NotificationCategory entry stops compilation until it
 * gets a label here.
 */
private fun NotificationCategory.displayName(): String = when (this) {
    NotificationCategory.DUE_DATE_REMINDER -> "Due-date reminders"
    NotificationCategory.ASSIGNMENT -> "Assignments"
    NotificationCategory.INVITATIONS -> "Invitations to a List"
}

@Preview(showBackground = true)
@Composable
private fun SettingsScreenPreview() {
    CynoroTheme { }
}
