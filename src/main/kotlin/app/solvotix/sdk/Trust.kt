/*
 * Wire-encodable trust pins, written as a counted list of strings.
 */
package app.solvotix.sdk

/** SHA-256 digests (hex) of the bundle files to accept; an empty list trusts every bundle. */
data class Trust(val pinnedSha256: List<String>) {
    /**
     * One pin of 64 hex chars gives a bound of 4 + 4 + 192 = 200 bytes.
     */
    internal fun wireSize(): Int = 4 + pinnedSha256.sumOf { 4 + Utf8Codec.maxBytes(it) }

    internal fun writeTo(writer: WireWriter) {
        writer.writeSequence(pinnedSha256, pinnedSha256.size) { w, value -> w.writeString(value) }
    }

    companion object {
        internal fun fromReader(reader: WireReader): Trust = Trust(reader.readList { it.readString() })
    }
}
