/*
 * A process-wide flag, which JvmField exposes to Java as a plain static field.
 */
package pip

/** Picture-in-picture state the screens check on resume. */
object PipMode {
    @JvmField
    var isResumedFromPipMode = false
}
