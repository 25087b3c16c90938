/*
 * Encodes and decodes one patch description for the native side. wireSize reserves a buffer bound,
 * writeTo writes the fields into it, and fromReader reads them back. All three walk the same field
 * order: bundle, id, name, hidden, description, enabledByDefault, dependencies, compatibility,
 * options, rewritesOutput. Adding or moving a field means changing all three together, or decoding
 * will misread later fields.
 */
package app.solvotix.sdk

data class PatchSpec(
    val bundle: String,
    val id: String,
    val name: String,
    val hidden: Boolean,
    val description: String,
    val enabledByDefault: Boolean,
    val dependencies: List<PatchRef>,
    val compatibility: Compatibility,
    val options: List<OptionDeclaration>,
    val rewritesOutput: Boolean = false,
) {
    /**
     * Returns an upper bound rather than an exact size, since each string is counted at its UTF-8
     * maximum.
     */
    internal fun wireSize(): Int {
        var size = 0
        // Each string counts 4 bytes beside its text, so an empty bundle still takes 4.
        size = size + 4 + Utf8Codec.maxBytes(this.bundle)
        size = size + 4 + Utf8Codec.maxBytes(this.id)
        size = size + 4 + Utf8Codec.maxBytes(this.name)
        // One byte for the hidden flag.
        size = size + 1
        size = size + 4 + Utf8Codec.maxBytes(this.description)
        size = size + 1
        // Four bytes for the dependency count, then each dependency's own size.
        size += 4
        for (item in this.dependencies) {
            size = size + item.wireSize()
        }
        size = size + this.compatibility.wireSize()
        size += 4
        for (item in this.options) {
            size = size + item.wireSize()
        }
        // The final byte is for rewritesOutput, which writeTo always writes even when it keeps its
        // default of false.
        size = size + 1
        return size
    }

    internal fun writeTo(writer: WireWriter) {
        writer.writeString(this.bundle)
        writer.writeString(this.id)
        writer.writeString(this.name)
        writer.writeBool(this.hidden)
        writer.writeString(this.description)
        writer.writeBool(this.enabledByDefault)
        // The count passed is the list size, matching the 4-byte count reserved in wireSize.
        writer.writeSequence(this.dependencies, this.dependencies.size) { w, entry -> entry.writeTo(w) }
        this.compatibility.writeTo(writer)
        writer.writeSequence(this.options, this.options.size) { w, entry -> entry.writeTo(w) }
        writer.writeBool(this.rewritesOutput)
    }

    /**
     * The pooled buffer is sized by wireSize, and the finally block returns it even if writing
     * throws.
     */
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
        /**
         * Arguments are read in constructor order, so a reorder of the constructor parameters
         * alone would change the decoding.
         */
        internal fun fromReader(reader: WireReader): PatchSpec {
            return PatchSpec(
                reader.readString(),
                reader.readString(),
                reader.readString(),
                reader.readBool(),
                reader.readString(),
                reader.readBool(),
                reader.readList<PatchRef>({ r -> PatchRef.fromReader(r) }),
                Compatibility.fromReader(reader),
                reader.readList<OptionDeclaration>({ r -> OptionDeclaration.fromReader(r) }),
                reader.readBool(),
            )
        }

        internal fun fromByteArray(bytes: ByteArray): PatchSpec {
            val reader = WireReader(bytes)
            return fromReader(reader)
        }
    }
}
