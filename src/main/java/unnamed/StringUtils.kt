package unnamed

/** Kotlin's string helpers, as the Java callers name them. */
object StringUtils {
    @JvmStatic
    fun endsWith(text: String, suffix: String, ignoreCase: Boolean) = text.endsWith(suffix, ignoreCase)

    @JvmStatic
    fun contains(text: CharSequence, other: CharSequence, ignoreCase: Boolean) = text.contains(other, ignoreCase)

    @JvmStatic
    fun bytesToString(bytes: ByteArray) = bytes.decodeToString()
}
