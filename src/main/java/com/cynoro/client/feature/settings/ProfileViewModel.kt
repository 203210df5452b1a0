package com.cynoro.client.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cynoro.client.core.data.profile.PhotoPicker
import com.cynoro.client.core.data.profile.ProfileRepository
import com.cynoro.client.core.data.profile.isRefusedPhoto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Shows the user's profile and changes or removes its photo through
 * [ProfileRepository].
 */
class ProfileViewModel(
    private val profiles: ProfileRepository,
    private val photoPicker: PhotoPicker,
) : ViewModel() {

    /**
     * Both flows feed into uiState, so setting them redraws the screen.
     */
    private val isSaving = MutableStateFlow(false)
    private val error = MutableStateFlow<String?>(null)

    /** The screen's whole state — the profile, photo support, whether a change is in flight, and the last error. */
    val uiState: StateFlow<ProfileUiState> =
        combine(profiles.observeProfile(), isSaving, error) { profile, saving, message ->
            ProfileUiState(
                profile = profile,
                canPickPhoto = photoPicker.isSupported,
                isSaving = saving,
                error = message,
            )
        }.stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
            initialValue = ProfileUiState(),
        )

    init {
        // The screen shows whatever the repository already holds until this refresh finishes; a
        // failed refresh is not reported here.
        viewModelScope.launch {
            profiles.refresh()
        }
    }

    /**
     * Ask for a photo, then upload the one the [PhotoPicker] hands back. When it
     * hands back null, nothing happens.
     */
    fun onChangePhoto() {
        viewModelScope.launch {
            // Nothing is saved and the error is left as it was when no photo comes back.
            val photo = photoPicker.pickPhoto() ?: return@launch
            save { profiles.uploadPhoto(photo) }
        }
    }

    /** Clear the photo outright. */
    fun onRemovePhoto() {
        viewModelScope.launch {
            save { profiles.removePhoto() }
        }
    }

    /**
     * Runs one profile change: clears any old error, marks saving, and maps a failure to one of
     * two messages. The flag is cleared after success and after a returned failure alike; an
     * exception thrown by the change would skip that reset.
     */
    private suspend fun save(change: suspend () -> Result<Unit>) {
        isSaving.value = true
        error.value = null
        change()
            .onFailure {
                // A refused photo gets the format and size hint; every other failure is shown as a
                // connection problem.
                error.value = if (it.isRefusedPhoto()) REFUSED_MESSAGE else OFFLINE_MESSAGE
            }
        isSaving.value = false
    }

    private companion object {
        /** How long the state flow keeps upstream collection alive after the last observer leaves. */
        const val STOP_TIMEOUT_MILLIS = 5_000L

        const val REFUSED_MESSAGE = "Pick a JPEG or PNG photo of at most 5 MB."
        const val OFFLINE_MESSAGE = "Couldn't save — check your connection and try again."
    }
}
