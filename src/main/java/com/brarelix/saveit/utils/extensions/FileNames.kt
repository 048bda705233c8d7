package com.brarelix.saveit.utils.extensions

/** PrimitiveKt's file-name check in the extension form its Kotlin callers use. */
fun String.isAudioFileName() = PrimitiveKt.isAudioFileName(this)
