package com.cynoro.client.core.data.attachment

import com.cynoro.client.core.model.Attachment

/**
 * The platform-conditional pieces of attachments: picking files on the way out, and opening or
 * saving a resolved one on the way in.
 *
 * Bound per platform. Where no picker exists, [UnsupportedAttachmentFiles] stands in and sending
 * a file is quietly not on offer.
 */
interface AttachmentFiles {

    /** Whether this platform can pick files and open them at all. */
    val isSupported: Boolean

    /**
     * The user's chosen files, described by metadata so their bytes are only read when needed.
     * Empty when nothing was picked.
     */
    suspend fun pick(): List<PickedFile>

    /**
     * Opens a downloaded file in whatever the platform has to show it.
     *
     * [fetch] brings the file's bytes.
     */
    suspend fun open(attachment: Attachment, fetch: suspend () -> ByteArray)

    /**
     * Writes the file to somewhere the user chooses. [fetch] brings the file's bytes.
     *
     * True when the file was written, false otherwise.
     */
    suspend fun saveToDevice(attachment: Attachment, fetch: suspend () -> ByteArray): Boolean
}
