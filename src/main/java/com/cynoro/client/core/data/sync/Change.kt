package com.cynoro.client.core.data.sync

/**
 * Null for changes that don't target a subitem; only the three subitem variants carry an id.
 */
val Change.subitemId: String?
    get() = when (this) {
        is Change.CreateSubitem -> subitemId
        is Change.SetSubitem -> subitemId
        is Change.DeleteSubitem -> subitemId
        else -> null
    }
