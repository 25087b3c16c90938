/*
 * A wire-encodable reason, written as one length-prefixed UTF-8 string.
 */
package app.solvotix.sdk

/** Why a patch does not apply to the inspected APK. */
data class Incompatibility(val reason: String) {
    /**
     * Upper bound: "other package" (13 chars) gives 4 + 39 = 43.
     */
    internal fun wireSize(): Int = 4 + Utf8Codec.maxBytes(reason)

    internal fun writeTo(writer: WireWriter) {
        writer.writeString(reason)
    }

    companion object {
        internal fun fromReader(reader: WireReader): Incompatibility = Incompatibility(reader.readString())
    }
}
