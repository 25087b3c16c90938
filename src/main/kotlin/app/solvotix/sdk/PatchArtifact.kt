package app.solvotix.sdk

/**
 * The artifact a patching job reads or writes: a single APK file or a split
 * APK directory, discriminated by a tag on the wire.
 */
sealed class PatchArtifact {
    internal abstract fun wireSize(): Int

    internal abstract fun writeTo(writer: WireWriter)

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

    /** An APK by filesystem path. */
    data class SingleFile(val path: String) : PatchArtifact() {
        /**
         * Size bound: a 4-byte tag, a 4-byte string length, then at most Utf8Codec.maxBytes(path)
         * bytes of path text.
         */
        override fun wireSize(): Int = 4 + 4 + Utf8Codec.maxBytes(path)

        override fun writeTo(writer: WireWriter) {
            // Tag 0 must match the SingleFile branch in fromReader, and SplitDir must keep using
            // 1.
            writer.writeU32(0u)
            writer.writeString(path)
        }
    }

    /** An extracted split APK set by directory. */
    data class SplitDir(val path: String) : PatchArtifact() {
        override fun wireSize(): Int = 4 + 4 + Utf8Codec.maxBytes(path)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(1u)
            writer.writeString(path)
        }
    }

    companion object {
        /**
         * Any tag other than 0 or 1 throws IllegalArgumentException instead of picking a variant.
         */
        internal fun fromReader(reader: WireReader): PatchArtifact = when (val tag = reader.readU32()) {
            0u -> SingleFile(reader.readString())
            1u -> SplitDir(reader.readString())
            else -> throw IllegalArgumentException("unknown PatchArtifact tag: $tag")
        }

        internal fun fromByteArray(bytes: ByteArray): PatchArtifact {
            val reader = WireReader(bytes)
            return fromReader(reader)
        }
    }
}
