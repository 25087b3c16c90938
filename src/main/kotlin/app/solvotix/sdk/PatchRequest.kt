/*
 * Bundles everything one patch run needs and moves it over the same wire format as PatchOutput.
 * The fields are written in declaration order, with nested types writing themselves in turn, after
 * wireSize has sized a pooled buffer. fromReader reads them back in that same order and passes
 * them to the constructor by position, so the writer, the reader and the parameter list must stay
 * in step.
 */
package app.solvotix.sdk

data class PatchRequest(
    val apkPath: String,
    val splitPaths: List<String>,
    val bundlePaths: List<String>,
    val trust: Trust,
    val selection: PatchSelection,
    val output: PatchOutput,
    val signing: SigningKeyFiles? = null,
    val dryRun: Boolean = false,
    val installMethod: InstallMethod = InstallMethod.INSTALL,
    val leaveOutFailed: Boolean = false,
) {
    /**
     * Adds up an upper bound per field, in write order, so that the buffer never needs to grow.
     */
    internal fun wireSize(): Int {
        var size = 0
        size += 4 + Utf8Codec.maxBytes(this.apkPath)
        // Each list costs 4 bytes for its count plus 4 + maxBytes per entry, so two split paths
        // add 4 + 2×(4 + maxBytes) bytes.
        size += 4
        for (path in this.splitPaths) {
            size += 4 + Utf8Codec.maxBytes(path)
        }
        size += 4
        for (path in this.bundlePaths) {
            size += 4 + Utf8Codec.maxBytes(path)
        }
        size += this.trust.wireSize()
        size += this.selection.wireSize()
        size += this.output.wireSize()
        // This is the presence byte for signing, which is counted even when signing is null; the
        // key's own size is added only when it is present.
        size += 1
        val signing = this.signing
        if (signing != null) {
            size += signing.wireSize()
        }
        // These are dryRun (1 byte), the installMethod value as an I32 (4 bytes) and
        // leaveOutFailed (1 byte).
        size += 1
        size += 4
        size += 1
        return size
    }

    internal fun writeTo(writer: WireWriter) {
        // This order is the wire contract, and fromReader must read the fields in exactly this
        // sequence.
        writer.writeString(this.apkPath)
        writer.writeSequence(this.splitPaths, this.splitPaths.size) { w, path -> w.writeString(path) }
        writer.writeSequence(this.bundlePaths, this.bundlePaths.size) { w, path -> w.writeString(path) }
        this.trust.writeTo(writer)
        this.selection.writeTo(writer)
        this.output.writeTo(writer)
        writer.writeOptionalValue(this.signing) { w, v -> v.writeTo(w) }
        writer.writeBool(this.dryRun)
        writer.writeI32(this.installMethod.value)
        writer.writeBool(this.leaveOutFailed)
    }

    internal fun toByteArray(): ByteArray {
        val buffer = WireWriterPool.acquire(wireSize())
        try {
            writeTo(buffer.writer)
            return buffer.bytes()
        } finally {
            buffer.close()
        }
    }

    companion object {
        /**
         * The arguments are positional, so reordering the constructor parameters without changing
         * both readers and writers corrupts decoding.
         */
        internal fun fromReader(reader: WireReader): PatchRequest =
            PatchRequest(
                reader.readString(),
                reader.readList { r -> r.readString() },
                reader.readList { r -> r.readString() },
                Trust.fromReader(reader),
                PatchSelection.fromReader(reader),
                PatchOutput.fromReader(reader),
                reader.readOptional { r -> SigningKeyFiles.fromReader(r) },
                reader.readBool(),
                InstallMethod.fromValue(reader.readI32()),
                reader.readBool(),
            )

        internal fun fromByteArray(bytes: ByteArray): PatchRequest {
            val reader = WireReader(bytes)
            return fromReader(reader)
        }
    }
}
