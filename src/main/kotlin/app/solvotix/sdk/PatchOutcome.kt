/*
 * Writes a patch outcome to the wire format as the output artifact, then a counted list of
 * results, then metrics, and fromReader reads them back in that same order. toByteArray sizes a
 * pooled buffer with wireSize, writes into it and returns its bytes.
 */
package app.solvotix.sdk

/**
 * The outcome of applying patches: the patched artifact together with
 * per-patch results and metrics.
 */
data class PatchOutcome(
    /**
     * The patched artifact.
     */
    val output: PatchArtifact,
    /**
     * Per-patch results.
     */
    val results: List<PatchResult>,
    val metrics: PatchMetrics
) {
    /**
     * The added 4 covers the result count that writeSequence puts before the results.
     */
    internal fun wireSize(): Int =
        output.wireSize() + 4 +
                results.sumOf { it.wireSize() } +
                metrics.wireSize()

    /**
     * This order must match fromReader, because the fields carry no tags.
     */
    internal fun writeTo(writer: WireWriter) {
        output.writeTo(writer)
        writer.writeSequence(results, results.size) { w, it -> it.writeTo(w) }
        metrics.writeTo(writer)
    }

    internal fun toByteArray(): ByteArray {
        val buffer = WireWriterPool.acquire(wireSize())
        val writer = buffer.writer
        try {
            writeTo(writer)
            return buffer.bytes()
        } finally {
            // Runs in finally, so the pooled buffer is released even when writeTo throws.
            buffer.close()
        }
    }

    companion object {
        internal fun fromReader(reader: WireReader): PatchOutcome = PatchOutcome(
            output = PatchArtifact.fromReader(reader),
            results = reader.readList { PatchResult.fromReader(it) },
            metrics = PatchMetrics.fromReader(reader),
        )

        /**
         * Reading starts at the first byte, and any bytes left after the metrics are not checked.
         */
        internal fun fromByteArray(bytes: ByteArray): PatchOutcome {
            val reader = WireReader(bytes)
            return fromReader(reader)
        }
    }
}
