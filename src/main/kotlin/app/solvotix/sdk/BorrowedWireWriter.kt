/*
 * Lends a pooled WireWriter for one use; close hands it back through the pool state, so its buffer
 * belongs before close.
 */
package app.solvotix.sdk

import java.nio.ByteBuffer

@PublishedApi
internal class BorrowedWireWriter @PublishedApi internal constructor(
    private val state: WireWriterPoolState,
    internal val writer: WireWriter,
) : AutoCloseable {
    internal val buffer: ByteBuffer
        get() = writer.asDirectBuffer()

    internal fun bytes(): ByteArray = writer.toByteArray()

    internal fun size(): Int = writer.size()

    override fun close() {
        state.release()
    }
}
