@file:JvmName("ReceiversKt")

package com.cynoro.client.notification

import android.content.BroadcastReceiver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal fun BroadcastReceiver.runWhileReceiving(block: suspend () -> Unit) {
    // goAsync keeps the broadcast alive past onReceive until finish is called.
    val result = goAsync()
    CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
        try {
            block()
        } finally {
            result.finish()
        }
    }
}
