/*
 * A wire-encodable inspection answer: the APK metadata followed by a counted list of patch
 * entries.
 */
package app.solvotix.sdk

/** The APK's metadata and one entry per patch of the inspected bundles. */
data class InspectResponse(
    val apk: ApkMetadata,
    val patches: List<PatchMetadata>,
) {
    /**
     * The 4 is the patch list's length prefix; each entry adds its own bound.
     */
    internal fun wireSize(): Int = apk.wireSize() + 4 + patches.sumOf { it.wireSize() }

    internal fun writeTo(writer: WireWriter) {
        apk.writeTo(writer)
        writer.writeSequence(patches, patches.size) { w, it -> it.writeTo(w) }
    }

    companion object {
        internal fun fromReader(reader: WireReader): InspectResponse = InspectResponse(
            apk = ApkMetadata.fromReader(reader),
            patches = reader.readList { PatchMetadata.fromReader(it) },
        )
    }
}
