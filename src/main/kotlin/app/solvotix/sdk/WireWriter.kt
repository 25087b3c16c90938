/*
 * Appends values to a little-endian direct buffer. Each write first asks room for its bytes, which
 * may swap in a larger buffer. Callers then read the result back through asDirectBuffer or
 * toByteArray.
 */
package app.solvotix.sdk

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes the little-endian wire format that WireReader reads into a direct buffer, which grows
 * when a write does not fit.
 */
class WireWriter(initialCapacity: Int) {
    private var buffer: ByteBuffer = allocate(initialCapacity)

    /**
     * The capacity is never below 16 bytes, so WireWriter(1) starts with 16.
     */
    private fun allocate(capacity: Int): ByteBuffer =
        ByteBuffer.allocateDirect(maxOf(capacity, 16)).order(ByteOrder.LITTLE_ENDIAN)

    /** Makes room for count more bytes, at least doubling the capacity when it grows. */
    private fun room(count: Int): ByteBuffer {
        if (buffer.remaining() < count) {
            // Example: at capacity 16 and position 14, writing 10 more bytes gives max(32, 24) =
            // 32.
            val grown = allocate(maxOf(buffer.capacity() * 2, buffer.position() + count))
            // flip limits the old buffer to the written bytes. put then copies exactly those bytes
            // and leaves grown positioned right after them.
            buffer.flip()
            grown.put(buffer)
            buffer = grown
        }
        return buffer
    }

    fun capacity(): Int = buffer.capacity()

    fun size(): Int = buffer.position()

    /** Forgets what was written, keeping the buffer for reuse. */
    fun reset() {
        // Bytes are not zeroed: size() goes back to 0, and later writes overwrite the old bytes.
        buffer.clear()
    }

    fun writeBool(value: Boolean) {
        room(1).put(if (value) 1 else 0)
    }

    fun writeI32(value: Int) {
        room(4).putInt(value)
    }

    fun writeU32(value: UInt) = writeI32(value.toInt())

    fun writeU64(value: ULong) {
        // The sign is reinterpreted, not checked, so ULong.MAX_VALUE writes eight 0xFF bytes.
        room(8).putLong(value.toLong())
    }

    /**
     * The prefix counts UTF-8 bytes, not chars: "é" writes a length of 2.
     */
    fun writeString(value: String) = writePrimitiveList(value.toByteArray(Charsets.UTF_8))

    /** A 4-byte length, then the bytes. */
    fun writePrimitiveList(value: ByteArray) {
        writeI32(value.size)
        room(value.size).put(value)
    }

    /** A presence byte, then the value when there is one. */
    inline fun <T : Any> writeOptionalValue(value: T?, write: (WireWriter, T) -> Unit) {
        writeBool(value != null)
        if (value != null) write(this, value)
    }

    /** A 4-byte count, then each item in order. */
    inline fun <T> writeSequence(items: Iterable<T>, count: Int, write: (WireWriter, T) -> Unit) {
        writeI32(count)
        items.forEach { item -> write(this, item) }
    }

    fun toByteArray(): ByteArray {
        val bytes = ByteArray(size())
        asDirectBuffer().get(bytes)
        return bytes
    }

    /** A view of the written bytes, from index 0 to size(). */
    fun asDirectBuffer(): ByteBuffer = buffer.duplicate().flip().order(ByteOrder.LITTLE_ENDIAN)
}
