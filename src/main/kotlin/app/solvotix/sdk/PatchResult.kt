/*
 * The wire-encodable result of one patch: its reference, then an optional error string.
 */
package app.solvotix.sdk

/** One patch's result: error is null when the patch was applied. */
data class PatchResult(
    val patch: PatchRef,
    val error: String? = null,
) {
    /**
     * The 1 is the presence byte, which is always written. The string bound is added only when
     * error is set.
     */
    internal fun wireSize(): Int = patch.wireSize() + 1 + (error?.let { 4 + Utf8Codec.maxBytes(it) } ?: 0)

    internal fun writeTo(writer: WireWriter) {
        patch.writeTo(writer)
        writer.writeOptionalValue(error) { w, value -> w.writeString(value) }
    }

    companion object {
        internal fun fromReader(reader: WireReader): PatchResult = PatchResult(
            patch = PatchRef.fromReader(reader),
            error = reader.readOptional { it.readString() },
        )
    }
}
