/*
 * A wire-encodable option: the key, then the description, each a length-prefixed UTF-8 string.
 */
package app.solvotix.sdk

/** An option a patch takes. */
data class OptionDeclaration(
    val key: String,
    val description: String,
) {
    /**
     * Example: key "k" with description "a key" gives a bound of 4 + 3 + 4 + 15 = 26.
     */
    internal fun wireSize(): Int = 4 + Utf8Codec.maxBytes(key) + 4 + Utf8Codec.maxBytes(description)

    internal fun writeTo(writer: WireWriter) {
        writer.writeString(key)
        writer.writeString(description)
    }

    companion object {
        internal fun fromReader(reader: WireReader): OptionDeclaration =
            OptionDeclaration(reader.readString(), reader.readString())
    }
}
