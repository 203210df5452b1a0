package com.cynoro.client.core.data.profile

import com.cynoro.client.core.data.attachment.PickedFile

/**
 * The [PhotoPicker] to use on platforms that don't have one to pick a profile photo from.
 */
object UnsupportedPhotoPicker : PhotoPicker {
    /**
     * Callers check this before offering a photo choice.
     */
    override val isSupported: Boolean = false

    /**
     * Returns null, the same result as the user cancelling.
     */
    override suspend fun pickPhoto(): PickedFile? = null
}
