/*
 * Each function passes its argument unchanged to the PrimitiveKt helper of the same name and
 * returns that helper's result.
 */
package com.brarelix.saveit.utils.extensions

// Kotlin forms of the PrimitiveKt helpers the sticker screens call.
fun capitalize(text: String) = PrimitiveKt.capitalize(text)

fun decodeBase64(base64EncodedString: String): String = PrimitiveKt.decodeBase64(base64EncodedString)

fun Int.formatCount() = PrimitiveKt.formatCount(this)
