/*
 * File forms test only the file's name, never its content, and each check is decided by
 * PrimitiveKt.
 */
package com.brarelix.saveit.utils.extensions

import java.io.File

/** PrimitiveKt's file-name check in the extension form its Kotlin callers use. */
fun String.isAudioFileName() = PrimitiveKt.isAudioFileName(this)

fun File.isImage() = PrimitiveKt.isImageFileName(name)

fun File.isVideo() = PrimitiveKt.isVideoFileName(name)
