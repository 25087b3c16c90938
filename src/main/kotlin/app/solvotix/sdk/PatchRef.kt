/*
 * A wire-encodable reference: the bundle name, then the patch id, each a length-prefixed string.
 */
package app.solvotix.sdk

/** A patch by the name of its bundle and its id there. */
data class PatchRef(
    val bundle: String,
    val id: String,
) {
    /**
     * Example: PatchRef("b", "ok") gives a bound of 4 + 3 + 4 + 6 = 17.
     */
    internal fun wireSize(): Int = 4 + Utf8Codec.maxBytes(bundle) + 4 + Utf8Codec.maxBytes(id)

    internal fun writeTo(writer: WireWriter) {
        writer.writeString(bundle)
        writer.writeString(id)
    }

    companion object {
        internal fun fromReader(reader: WireReader): PatchRef = PatchRef(reader.readString(), reader.readString())
    }
}
