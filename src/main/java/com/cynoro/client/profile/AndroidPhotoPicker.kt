package com.cynoro.client.profile

import android.content.Context
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.cynoro.client.attachment.describePicked
import com.cynoro.client.core.data.attachment.PickedFile
import com.cynoro.client.core.data.profile.PhotoPicker
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Android implementation of [PhotoPicker] on the Photo Picker API.
 *
 * The Photo Picker needs no READ_MEDIA_IMAGES: it grants a content:// URI
 * to the photo the user picked itself.
 */
class AndroidPhotoPicker(
    private val context: Context,
) : PhotoPicker {
    override val isSupported: Boolean = true

    private var launcher: ActivityResultLauncher<PickVisualMediaRequest>? = null
    private var pending: CompletableDeferred<Uri?>? = null

    fun register(activity: ComponentActivity) {
        launcher =
            activity.registerForActivityResult(
                ActivityResultContracts.PickVisualMedia(),
            ) { uri ->
                pending?.complete(uri)
                // This is cleared after completion so a later result cannot complete a finished
                // pick.
                pending = null
            }
    }

    override suspend fun pickPhoto(): PickedFile? {
        // Returns null if register was never called, so there is no launcher.
        val activeLauncher = launcher ?: return null
        val deferred = CompletableDeferred<Uri?>()
        // This must be set before launching so the result callback finds it. Only one pick can be
        // pending at a time: one still waiting ends with no photo.
        pending?.complete(null)
        pending = deferred
        withContext(Dispatchers.Main) {
            // The launcher is started on the main thread.
            activeLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }
        // PickVisualMedia gives a null URI when the user cancels, which becomes a null result.
        val uri = deferred.await() ?: return null
        // The picked file is read off the main thread.
        return withContext(Dispatchers.IO) {
            context.describePicked(uri)
        }
    }
}
