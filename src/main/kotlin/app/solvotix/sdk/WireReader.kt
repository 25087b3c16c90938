/*
 * Decodes little-endian wire data by reading fields in sequence from one cursor, over either a
 * byte array or a ByteBuffer slice. Fixed-size values are built by hand from array bytes or taken
 * with absolute ByteBuffer gets. Strings, blobs, lists and primitive arrays carry an Int32 count
 * prefix, and optionals and results start with a one-byte tag. Reads do no bounds checks of their
 * own, so fields must be read in the order they were written.
 */
package app.solvotix.sdk

import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlin.PublishedApi

class WireReader {
    /**
     * Exactly one of array and buffer is non-null, fixed by the constructor; every read tries
     * array first.
     */
    private val array: ByteArray?

    private val buffer: ByteBuffer?

    private var pos: Int = 0

    constructor(array: ByteArray) {
        this.array = array
        buffer = null
    }

    constructor(buffer: ByteBuffer) {
        array = null
        // The slice makes index 0 the buffer's current position but resets the order to
        // big-endian, so little-endian is set again.
        this.buffer = buffer.slice().order(ByteOrder.LITTLE_ENDIAN)
    }

    private fun byteAt(index: Int): Byte = array?.get(index) ?: buffer!!.get(index)

    private fun copyRange(start: Int, len: Int): ByteArray {
        array?.let {
            return it.copyOfRange(start, start + len)
        }
        val bytes = ByteArray(len)
        if (len == 0) return bytes
        // A duplicate has its own position and limit, so narrowing the window leaves the shared
        // buffer untouched.
        val source = buffer!!.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        source.position(start)
        source.limit(start + len)
        source.get(bytes)
        return bytes
    }

    /**
     * The mask keeps a negative low byte from spreading ones upward: bytes 0xF2, 0x01 give 0x01F2,
     * but unmasked they would give 0xFFF2.
     */
    @PublishedApi
    internal fun leI16(o: Int): Short = array?.let {
        ((it[o].toInt() and 0xff) or ((it[o + 1].toInt() and 0xff) shl 8)).toShort()
    } ?: buffer!!.getShort(o)

    @PublishedApi
    internal fun leI32(o: Int): Int = array?.let {
        (it[o].toInt() and 0xff) or
            ((it[o + 1].toInt() and 0xff) shl 8) or
            ((it[o + 2].toInt() and 0xff) shl 16) or
            ((it[o + 3].toInt() and 0xff) shl 24)
    } ?: buffer!!.getInt(o)

    /**
     * Bytes are widened to Long before shifting, since an Int shift count of 32 or more wraps
     * around.
     */
    @PublishedApi
    internal fun leI64(o: Int): Long = array?.let {
        (it[o].toLong() and 0xff) or
            ((it[o + 1].toLong() and 0xff) shl 8) or
            ((it[o + 2].toLong() and 0xff) shl 16) or
            ((it[o + 3].toLong() and 0xff) shl 24) or
            ((it[o + 4].toLong() and 0xff) shl 32) or
            ((it[o + 5].toLong() and 0xff) shl 40) or
            ((it[o + 6].toLong() and 0xff) shl 48) or
            ((it[o + 7].toLong() and 0xff) shl 56)
    } ?: buffer!!.getLong(o)

    fun readBool(): Boolean {
        val v = byteAt(pos) != 0.toByte(); pos += 1; return v
    }

    fun readI8(): Byte {
        val v = byteAt(pos); pos += 1; return v
    }

    fun readU8(): UByte {
        val v = byteAt(pos).toUByte(); pos += 1; return v
    }

    fun readI16(): Short {
        val v = leI16(pos); pos += 2; return v
    }

    fun readU16(): UShort {
        val v = leI16(pos).toUShort(); pos += 2; return v
    }

    fun readI32(): Int {
        val v = leI32(pos); pos += 4; return v
    }

    fun readU32(): UInt {
        val v = leI32(pos).toUInt(); pos += 4; return v
    }

    fun readI64(): Long {
        val v = leI64(pos); pos += 8; return v
    }

    fun readU64(): ULong {
        val v = leI64(pos).toULong(); pos += 8; return v
    }

    fun readF32(): Float {
        val v = Float.fromBits(leI32(pos)); pos += 4; return v
    }

    fun readF64(): Double {
        val v = Double.fromBits(leI64(pos)); pos += 8; return v
    }

    /**
     * Layout is an Int32 byte length then UTF-8 bytes; the array path decodes in place without a
     * copy.
     */
    fun readString(): String {
        val len = leI32(pos); pos += 4
        if (len == 0) return ""
        val start = pos; pos += len
        return array?.let { String(it, start, len, Charsets.UTF_8) }
            ?: String(copyRange(start, len), Charsets.UTF_8)
    }

    fun readBytes(): ByteArray {
        val len = leI32(pos); pos += 4
        if (len == 0) return ByteArray(0)
        val start = pos; pos += len
        return copyRange(start, len)
    }

    /**
     * Seconds come first as Int64, then nanos as Int32; java.time folds extra nanos into seconds,
     * so (1, 1500000000) becomes 2.5 s.
     */
    fun readDuration(): Duration {
        val secs = readI64()
        val nanos = readI32().toLong()
        require(secs >= 0) { "Duration out of range" }
        require(nanos >= 0) { "Duration nanos out of range" }
        return Duration.ofSeconds(secs, nanos)
    }

    fun readInstant(): Instant {
        val secs = readI64()
        val nanos = readI32().toLong()
        require(nanos >= 0) { "Instant nanos out of range" }
        if (secs >= 0) return Instant.EPOCH.plus(Duration.ofSeconds(secs, nanos))
        // Negative seconds are applied backwards from the epoch; Long.MIN_VALUE cannot be negated.
        require(secs != Long.MIN_VALUE) { "Instant out of range" }
        // Nanos run in the same direction as the seconds, so (-2, 500000000) means 2.5 s before
        // the epoch, not 1.5 s.
        return Instant.EPOCH.minus(Duration.ofSeconds(-secs, nanos))
    }

    fun readUuid(): UUID = UUID(readI64(), readI64())

    fun readUri(): URI = URI.create(readString())

    inline fun <T> readOptional(reader: (WireReader) -> T): T? {
        // A zero tag means absent and consumes nothing more; any other tag value is followed by
        // the payload.
        val tag = readU8(); return if (tag == 0u.toUByte()) null else reader(this)
    }

    inline fun <T> readList(reader: (WireReader) -> T): List<T> {
        val count = readI32()
        if (count == 0) return emptyList()
        val result = ArrayList<T>(count)
        repeat(count) { result.add(reader(this)) }
        return result
    }

    inline fun <T, E> readResult(okReader: (WireReader) -> T, errReader: (WireReader) -> E): BoltFFIResult<T, E> =
        when (readU8().toInt()) {
            0 -> BoltFFIResult.Ok(okReader(this))
            else -> BoltFFIResult.Err(errReader(this))
        }

    fun readShortArray(): ShortArray {
        val count = readI32()
        if (count == 0) return ShortArray(0)
        // Element i sits at base + 2i; the buffer path relies on the little-endian order set in
        // the constructor.
        val base = pos; pos += count * 2
        return array?.let { a -> ShortArray(count) { leI16(base + it * 2) } }
            ?: buffer!!.let { b -> ShortArray(count) { b.getShort(base + it * 2) } }
    }

    fun readIntArray(): IntArray {
        val count = readI32()
        if (count == 0) return IntArray(0)
        // The cursor jumps past every element first, then elements are read by absolute offset: a
        // count read at pos 10 gives base 14 and pos 26 for three ints.
        val base = pos; pos += count * 4
        return array?.let { a -> IntArray(count) { leI32(base + it * 4) } }
            ?: buffer!!.let { b -> IntArray(count) { b.getInt(base + it * 4) } }
    }

    fun readLongArray(): LongArray {
        val count = readI32()
        if (count == 0) return LongArray(0)
        val base = pos; pos += count * 8
        return array?.let { a -> LongArray(count) { leI64(base + it * 8) } }
            ?: buffer!!.let { b -> LongArray(count) { b.getLong(base + it * 8) } }
    }

    fun readFloatArray(): FloatArray {
        val count = readI32()
        if (count == 0) return FloatArray(0)
        val base = pos; pos += count * 4
        return array?.let { a -> FloatArray(count) { Float.fromBits(leI32(base + it * 4)) } }
            ?: buffer!!.let { b -> FloatArray(count) { b.getFloat(base + it * 4) } }
    }

    fun readDoubleArray(): DoubleArray {
        val count = readI32()
        if (count == 0) return DoubleArray(0)
        val base = pos; pos += count * 8
        return array?.let { a -> DoubleArray(count) { Double.fromBits(leI64(base + it * 8)) } }
            ?: buffer!!.let { b -> DoubleArray(count) { b.getDouble(base + it * 8) } }
    }

    fun readBooleanArray(): BooleanArray {
        val count = readI32()
        if (count == 0) return BooleanArray(0)
        // One byte per element; any nonzero byte is true, matching readBool.
        val base = pos; pos += count
        return array?.let { a -> BooleanArray(count) { a[base + it] != 0.toByte() } }
            ?: buffer!!.let { b -> BooleanArray(count) { b.get(base + it) != 0.toByte() } }
    }

    /**
     * No bounds check; moving past the end only fails on the next read.
     */
    fun skip(count: Int) {
        pos += count
    }

    /**
     * Copies a fixed-size raw block with no length prefix; the caller must know sizeBytes from the
     * layout.
     */
    fun readBlittable(sizeBytes: Int): ByteArray {
        val start = pos; pos += sizeBytes
        return copyRange(start, sizeBytes)
    }
}
