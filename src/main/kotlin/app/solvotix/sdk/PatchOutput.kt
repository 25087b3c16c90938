/*
 * Describes where a patch run writes its result as one of three path-carrying variants, and
 * converts each to and from a wire format of a U32 tag followed by the path string. The size
 * estimate from wireSize sizes a pooled buffer that writeTo then fills, and fromReader reverses
 * this by dispatching on the tag.
 */
package app.solvotix.sdk

sealed class PatchOutput {
    /**
     * Returns an upper bound in bytes, used only to size the pooled buffer before writing.
     */
    internal abstract fun wireSize(): Int

    internal abstract fun writeTo(writer: WireWriter)

    /**
     * The finally block closes the pooled buffer even when writeTo throws.
     */
    internal fun toByteArray(): ByteArray {
        val buffer = WireWriterPool.acquire(wireSize())
        try {
            writeTo(buffer.writer)
            return buffer.bytes()
        } finally {
            buffer.close()
        }
    }

    data class Auto(val path: String) : PatchOutput() {
        /**
         * The 8 is 4 bytes for the U32 tag plus the 4 bytes that PatchRequest also budgets for
         * each string's prefix.
         */
        override fun wireSize(): Int =
            8 + Utf8Codec.maxBytes(this.path)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(0u)
            writer.writeString(this.path)
        }
    }

    /** Write to a fixed single-file output. */
    data class SingleFile(val path: String) : PatchOutput() {
        override fun wireSize(): Int =
            8 + Utf8Codec.maxBytes(this.path)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(1u)
            writer.writeString(this.path)
        }
    }

    /** Write a split-APK directory. */
    data class SplitDir(val path: String) : PatchOutput() {
        override fun wireSize(): Int =
            8 + Utf8Codec.maxBytes(this.path)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(2u)
            writer.writeString(this.path)
        }
    }

    companion object {
        /**
         * The tags 0, 1 and 2 must match those written by each variant's writeTo; any other value
         * throws.
         */
        internal fun fromReader(reader: WireReader): PatchOutput =
            when (val tag = reader.readU32()) {
                0u -> Auto(path = reader.readString())
                1u -> SingleFile(path = reader.readString())
                2u -> SplitDir(path = reader.readString())
                else -> throw IllegalArgumentException("unknown PatchOutput tag: ${tag}")
            }

        internal fun fromByteArray(bytes: ByteArray): PatchOutput {
            val reader = WireReader(bytes)
            return fromReader(reader)
        }
    }
}
