package com.cynoro.client.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.notification.NotificationCapabilities
import com.cynoro.client.core.data.repository.NotificationSettingsRepository
import com.cynoro.client.core.data.repository.PreferencesRepository
import com.cynoro.client.core.data.session.SessionManager
import com.cynoro.client.core.model.NotificationCategory
import com.cynoro.client.core.model.UrgencyWeights
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val sessionManager: SessionManager,
    private val notificationSettings: NotificationSettingsRepository,
    private val capabilities: NotificationCapabilities,
    private val preferences: PreferencesRepository,
) : ViewModel() {

    /** Live drag position — null when the slider shows the persisted value. */
    private val urgencyDraft = MutableStateFlow<UrgencyWeights?>(null)

    /** Set when a save fails, cleared on the next attempt. */
    private val urgencyError = MutableStateFlow<String?>(null)

    /**
     * The draft wins over the persisted weights, so the thumb follows the finger while stored
     * values lag behind.
     */
    val uiState: StateFlow<SettingsUiState> = combine(
        notificationSettings.observeEnabled(),
        capabilities.notificationsAllowed,
        capabilities.exactRemindersAllowed,
        combine(preferences.observeUrgencyWeights(), urgencyDraft) { loaded, draft -> draft ?: loaded ?: UrgencyWeights() },
        urgencyError,
    ) { categories, notificationsAllowed, exactAllowed, urgency, error ->
        SettingsUiState(
            categories = categories,
            notificationsBlocked = !notificationsAllowed,
            exactRemindersBlocked = !exactAllowed,
            urgency = urgency,
            urgencyError = error,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
        initialValue = SettingsUiState(),
    )

    /**
     * The refresh result is ignored; new weights reach the slider through observeUrgencyWeights.
     */
    init {
        // Fetch the current preferences when the screen opens.
        viewModelScope.launch { preferences.refresh() }
    }

    /** The slider is being dragged — move the thumb in place, no network. */
    fun onUrgencyChange(weights: UrgencyWeights) {
        // A new drag hides the previous save error.
        urgencyError.value = null
        urgencyDraft.value = weights
    }

    /** The drag ended — persist the draft. */
    fun onUrgencyChangeFinished() {
        // A finished drag with no draft (no change since the last save) saves nothing.
        val draft = urgencyDraft.value ?: return
        save(draft)
    }

    /** Resets to the default weights and saves them. */
    fun onUrgencyReset() = save(UrgencyWeights())

    private fun save(weights: UrgencyWeights) {
        // Cleared before launching, so a stale error never shows during a retry.
        urgencyError.value = null
        viewModelScope.launch {
            preferences.setUrgencyWeights(weights)
                .onFailure { urgencyError.value = "Couldn't save — check your connection and try again." }
            // Clearing the draft after the save, success or failure, lets the slider fall back to
            // the persisted value; a newer drag's draft stays until its own save.
            urgencyDraft.compareAndSet(weights, null)
        }
    }

    /**
     * The toggle state comes back through observeEnabled rather than being set locally.
     */
    fun onCategoryToggle(category: NotificationCategory, enabled: Boolean) {
        viewModelScope.launch { notificationSettings.setEnabled(category, enabled) }
    }

    fun onOpenNotificationSettings() = capabilities.openNotificationSettings()

    fun onOpenExactReminderSettings() = capabilities.openExactReminderSettings()

    fun onLogout() {
        viewModelScope.launch { sessionManager.logout() }
    }

    private companion object {
        /**
         * Keeps upstream flows alive this long after the last subscriber leaves, so brief gaps
         * don't restart them.
         */
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}
