/*
 * A wire-encodable inspection request. writeTo and fromReader must keep the same field order,
 * because the layout carries no field tags.
 */
package app.solvotix.sdk

/** The APK, its splits and the patch bundles to inspect, with the trust the bundles need. */
data class InspectRequest(
    val apkPath: String,
    val splitPaths: List<String>,
    val bundlePaths: List<String>,
    val trust: Trust,
) {
    /** Same layout as the first four fields of PatchRequest. */
    internal fun wireSize(): Int =
        4 + Utf8Codec.maxBytes(apkPath) +
                4 + splitPaths.sumOf { 4 + Utf8Codec.maxBytes(it) } +
                4 + bundlePaths.sumOf { 4 + Utf8Codec.maxBytes(it) } +
                trust.wireSize()

    internal fun writeTo(writer: WireWriter) {
        writer.writeString(apkPath)
        // Each list carries its own count, so an empty list is just four zero bytes.
        writer.writeSequence(splitPaths, splitPaths.size) { w, value -> w.writeString(value) }
        writer.writeSequence(bundlePaths, bundlePaths.size) { w, value -> w.writeString(value) }
        trust.writeTo(writer)
    }

    companion object {
        /**
         * Each list is read as a count followed by that many strings, matching writeSequence.
         */
        internal fun fromReader(reader: WireReader): InspectRequest = InspectRequest(
            reader.readString(),
            reader.readList { it.readString() },
            reader.readList { it.readString() },
            Trust.fromReader(reader),
        )
    }
}
