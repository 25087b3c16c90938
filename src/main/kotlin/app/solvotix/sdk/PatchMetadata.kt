package app.solvotix.sdk

/**
 * Metadata describing a patch spec, its optional incompatibility and its presets.
 */
data class PatchMetadata(
    /**
     * The patch spec this metadata describes.
     */
    val spec: PatchSpec,
    /**
     * Set when the spec is incompatible; null otherwise.
     */
    val incompatibility: Incompatibility? = null,
    /**
     * The presets that apply to this spec.
     */
    val presets: List<PatchPreset>
) {
    /**
     * One byte is budgeted for the optional incompatibility marker, 4 for the preset count and 4
     * per preset value. For example, 3 presets add 4 + 12 = 16 bytes.
     */
    internal fun wireSize(): Int =
        spec.wireSize() + 1 +
                (incompatibility?.wireSize() ?: 0) +
                4 +
                presets.sumOf { 4 }

    internal fun writeTo(writer: WireWriter) {
        // The write order is spec, then incompatibility, then presets, and it must match the read
        // order in fromReader.
        spec.writeTo(writer)
        writer.writeOptionalValue(incompatibility) { w, value -> value.writeTo(w) }
        writer.writeSequence(presets, presets.size) { w, it -> w.writeI32(it.value) }
    }

    internal fun toByteArray(): ByteArray {
        val buffer = WireWriterPool.acquire(wireSize())
        val writer = buffer.writer
        try {
            writeTo(writer)
            return buffer.bytes()
        } finally {
            buffer.close()
        }
    }

    companion object {
        internal fun fromReader(reader: WireReader): PatchMetadata = PatchMetadata(
            spec = PatchSpec.fromReader(reader),
            incompatibility = reader.readOptional { Incompatibility.fromReader(it) },
            presets = reader.readList { PatchPreset.fromValue(it.readI32()) },
        )

        internal fun fromByteArray(bytes: ByteArray): PatchMetadata {
            val reader = WireReader(bytes)
            return fromReader(reader)
        }
    }
}
