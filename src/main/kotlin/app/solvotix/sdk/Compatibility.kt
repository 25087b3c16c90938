/*
 * A wire-encodable list of the package names a patch is compatible with.
 */
package app.solvotix.sdk

/** The package names a patch applies to; an empty list means any package. */
data class Compatibility(val packageNames: List<String>) {
    /**
     * The bound is a 4-byte count, then for each name a 4-byte length plus at most three bytes per
     * char. For example, ["ab"] gives 4 + 4 + 6 = 14.
     */
    internal fun wireSize(): Int = 4 + packageNames.sumOf { 4 + Utf8Codec.maxBytes(it) }

    internal fun writeTo(writer: WireWriter) {
        writer.writeSequence(packageNames, packageNames.size) { w, value -> w.writeString(value) }
    }

    companion object {
        internal fun fromReader(reader: WireReader): Compatibility = Compatibility(reader.readList { it.readString() })
    }
}
