/*
 * An exception carrying the native core's error message, read as one wire string.
 */
package app.solvotix.sdk

/** An error of the native core, decoded from its message string. */
class SdkError(message: String) : Exception(message) {
    companion object {
        internal fun fromReader(reader: WireReader): SdkError = SdkError(reader.readString())
    }
}
