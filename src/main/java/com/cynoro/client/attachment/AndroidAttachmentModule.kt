package com.cynoro.client.attachment

import com.cynoro.client.core.data.attachment.AttachmentFiles
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val androidAttachmentModule = module {
    single { AndroidAttachmentFiles(androidContext()) }
    // Binds the interface to the same single instance, so both types resolve to one object.
    single<AttachmentFiles> { get<AndroidAttachmentFiles>() }
}
