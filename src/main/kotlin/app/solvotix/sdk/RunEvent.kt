/*
 * A wire-encodable progress event holding one message string.
 */
package app.solvotix.sdk

/** A progress message of a patch run. */
data class RunEvent(val message: String) {
    /**
     * A 4-byte length plus up to three bytes per char.
     */
    internal fun wireSize(): Int = 4 + Utf8Codec.maxBytes(message)

    internal fun writeTo(writer: WireWriter) {
        writer.writeString(message)
    }

    companion object {
        internal fun fromReader(reader: WireReader): RunEvent = RunEvent(reader.readString())
    }
}
