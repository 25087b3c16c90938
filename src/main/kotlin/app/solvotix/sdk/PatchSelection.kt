/*
 * A wire-encodable selection: a counted enable list, then a counted disable list of patch
 * references.
 */
package app.solvotix.sdk

/** Patches to switch on or off, on top of each spec's enabledByDefault. */
data class PatchSelection(
    val enable: List<PatchRef>,
    val disable: List<PatchRef>,
) {
    /**
     * Each list costs its 4-byte count plus the bounds of its refs, so an empty selection is
     * exactly 8 bytes.
     */
    internal fun wireSize(): Int = 4 + enable.sumOf { it.wireSize() } + 4 + disable.sumOf { it.wireSize() }

    internal fun writeTo(writer: WireWriter) {
        writer.writeSequence(enable, enable.size) { w, it -> it.writeTo(w) }
        writer.writeSequence(disable, disable.size) { w, it -> it.writeTo(w) }
    }

    companion object {
        internal fun fromReader(reader: WireReader): PatchSelection = PatchSelection(
            enable = reader.readList { PatchRef.fromReader(it) },
            disable = reader.readList { PatchRef.fromReader(it) },
        )
    }
}
