package com.cynoro.client.core.data.profile

import com.cynoro.client.core.data.attachment.PickedFile

/** Lets the user pick a profile photo from the device. */
interface PhotoPicker {
    /** Whether the device can pick profile photos. */
    val isSupported: Boolean

  /** Lets the user choose a photo and returns it, or null if none was picked. */
  suspend fun pickPhoto(): PickedFile?
}
