/*
 * Holds the summary fields of an APK or bundle and turns them into a binary wire form and back.
 * toByteArray sizes a pooled buffer with wireSize, then writeTo writes the fields in a fixed
 * order. fromReader must read them back in that same order.
 */
package app.solvotix.sdk

/** APK or bundle summary. */
data class ApkMetadata(
    val applicationLabel: String? = null,
    val packageName: String? = null,
    val versionName: String? = null,
    val versionCode: Int? = null,
    val bundleKind: ContainerFormat? = null,
    val dexFiles: ULong,
    val componentCount: ULong,
    val splitNames: List<String>,
    val classCount: ULong,
    val methodCount: ULong,
) {
    /** Upper bound of the encoded size in bytes. */
    internal fun wireSize(): Int {
        var total = 0
        // Each optional field costs one presence byte. A present string adds a 4-byte length
        // prefix plus its worst-case UTF-8 size. With every optional null and no splits, the total
        // is 5 + 20 + 16 = 41 bytes.
        total += 1 + (applicationLabel?.let { 4 + Utf8Codec.maxBytes(it) } ?: 0)
        total += 1 + (packageName?.let { 4 + Utf8Codec.maxBytes(it) } ?: 0)
        total += 1 + (versionName?.let { 4 + Utf8Codec.maxBytes(it) } ?: 0)
        total += 1 + (versionCode?.let { 4 } ?: 0)
        total += 1 + (bundleKind?.let { 4 } ?: 0)
        // The 4 counts the element count written before splitNames, not a field of its own.
        total += 8 + 8 + 4
        for (value in splitNames) {
            total += 4 + Utf8Codec.maxBytes(value)
        }
        total += 8 + 8
        return total
    }

    /**
     * The field order here must match fromReader exactly, because nothing in the stream names the
     * fields.
     */
    internal fun writeTo(writer: WireWriter) {
        writer.writeOptionalValue(applicationLabel) { w, value -> w.writeString(value) }
        writer.writeOptionalValue(packageName) { w, value -> w.writeString(value) }
        writer.writeOptionalValue(versionName) { w, value -> w.writeString(value) }
        writer.writeOptionalValue(versionCode) { w, value -> w.writeI32(value) }
        writer.writeOptionalValue(bundleKind) { w, value -> w.writeI32(value.value) }
        writer.writeU64(dexFiles)
        writer.writeU64(componentCount)
        writer.writeSequence(splitNames, splitNames.size) { w, value -> w.writeString(value) }
        writer.writeU64(classCount)
        writer.writeU64(methodCount)
    }

    internal fun toByteArray(): ByteArray {
        val buffer = WireWriterPool.acquire(wireSize())
        val writer = buffer.writer
        try {
            writeTo(writer)
            return buffer.bytes()
        } finally {
            // Closing in finally releases the pooled buffer even when writeTo throws.
            buffer.close()
        }
    }

    public companion object {
        /**
         * The arguments follow the constructor order. An unknown bundleKind value makes
         * ContainerFormat.fromValue throw, so decoding fails.
         */
        internal fun fromReader(reader: WireReader): ApkMetadata =
            ApkMetadata(
                reader.readOptional { r -> r.readString() },
                reader.readOptional { r -> r.readString() },
                reader.readOptional { r -> r.readString() },
                reader.readOptional { r -> r.readI32() },
                reader.readOptional { r -> r.readI32().let { value -> ContainerFormat.fromValue(value) } },
                reader.readU64(),
                reader.readU64(),
                reader.readList { r -> r.readString() },
                reader.readU64(),
                reader.readU64())

        internal fun fromByteArray(bytes: ByteArray): ApkMetadata = fromReader(WireReader(bytes))
    }
}
