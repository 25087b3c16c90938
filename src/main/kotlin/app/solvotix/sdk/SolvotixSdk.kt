/*
 * Sends UTF-8 JSON request bytes to native functions and decodes the returned wire buffer through
 * WireReader into a string. A per-thread pool lends WireWriter instances, each marked busy until
 * released. Helpers fetch the native last-error message, wrap bytes as little-endian, and cast
 * unchecked.
 */
package app.solvotix.sdk

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean

private const val MAX_CACHED_WIRE_WRITER_BYTES = 1048576

/**
 * Holds one borrowed writer; release hands it back to the pool.
 */
@PublishedApi
internal class WireWriterPoolState(internal val writer: WireWriter) {
    /**
     * Starts true because a new state is created already lent out.
     */
    private val inUse = AtomicBoolean(true)

    /**
     * Succeeds only after release, so one cached writer has one borrower at a time.
     */
    internal fun take(): Boolean = inUse.compareAndSet(false, true)

    fun release() {
        inUse.set(false)
    }
}

/**
 * Keeps one idle writer per thread for reuse. A writer larger than MAX_CACHED_WIRE_WRITER_BYTES is
 * never kept, so one large request does not pin its memory.
 */
@PublishedApi
internal object WireWriterPool {
    private val cached = ThreadLocal<WireWriterPoolState>()

    fun acquire(size: Int): BorrowedWireWriter {
        // A cached 4096-byte writer serves a 1000-byte request, but not an 8000-byte one or one
        // still lent out.
        val idle = cached.get()?.takeIf { it.writer.capacity() in size..MAX_CACHED_WIRE_WRITER_BYTES && it.take() }
        val state = idle ?: WireWriterPoolState(WireWriter(size)).also {
            // A new writer above the cap is used once and dropped, leaving the cached one in
            // place.
            if (size <= MAX_CACHED_WIRE_WRITER_BYTES) cached.set(it)
        }
        state.writer.reset()
        return BorrowedWireWriter(state, state.writer)
    }
}

internal fun takeLastErrorMessage(): String = Native.boltffi_last_error_message().toString(Charsets.UTF_8)

private inline fun <T> useWireBytes(bytes: ByteArray, block: (ByteBuffer) -> T): T {
    return block(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN))
}

@Suppress("UNCHECKED_CAST")
fun <T> boltffiUnsafeCast(value: Any?): T = value as T

@Throws(FfiException::class)
public fun inspectJson(requestJson: String): String {
    val bytes = requestJson.toByteArray(Charsets.UTF_8)
    val result = Native.boltffi_inspect_json(bytes) ?: throw FfiException(-1, "Null buffer returned")
    val reader = WireReader(result)
    return reader.readResult(
        { it.readString() },
        { it.readString() }
    ).getOrThrow()
}

@Throws(FfiException::class)
public fun patchJson(requestJson: String, eventSink: PatchEventSink): String {
    val bytes = requestJson.toByteArray(Charsets.UTF_8)
    val result = Native.boltffi_patch_json(bytes, PatchEventSinkBridge.create(eventSink)) ?: throw FfiException(-1, "Null buffer returned")
    val reader = WireReader(result)
    return reader.readResult(
        { it.readString() },
        { it.readString() }
    ).getOrThrow()
}
