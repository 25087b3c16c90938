/*
 * The timing and size of a patch run, encoded as two unsigned 64-bit values.
 */
package app.solvotix.sdk

data class PatchMetrics(
    val elapsedMillis: ULong,
    val outputBytes: ULong,
) {
    /**
     * Fixed size: both fields always take 8 bytes.
     */
    internal fun wireSize(): Int = 8 + 8

    internal fun writeTo(writer: WireWriter) {
        writer.writeU64(elapsedMillis)
        writer.writeU64(outputBytes)
    }

    companion object {
        internal fun fromReader(reader: WireReader): PatchMetrics = PatchMetrics(reader.readU64(), reader.readU64())
    }
}
