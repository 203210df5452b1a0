package com.cynoro.client.core.data.attachment

/**
 * One file the user chose, described without reading its bytes. Reading waits until
 * [readBytes] is called, so a rejected file is never pulled into memory.
 */
class PickedFile(
    val name: String,
    val contentType: String?,
    val sizeBytes: Long,
    /** Reads the file, or throws when it couldn't be read. */
    val readBytes: suspend () -> ByteArray,
)
