/*
 * Wraps a native APK inspection object held by a handle. The constructor writes the split paths
 * into a pooled wire buffer, passes them with the UTF-8 base path to the native constructor, and
 * keeps the handle it returns. Each query passes that handle to a native function, reads a status
 * byte from the returned buffer, and then decodes either the value or an error string. close frees
 * the native object at most once, so every query belongs before it.
 */
package app.solvotix.sdk

import java.util.concurrent.atomic.AtomicBoolean

class ApkInspection : AutoCloseable {
    internal val handle: Long
    /**
     * Only the first caller to flip this flag reaches the native free, even when several threads
     * call close at once.
     */
    private val closed = AtomicBoolean(false)

    constructor(apkPath: String, splitPaths: List<String>) {
        // Room for the 4-byte count plus each string's length prefix and worst-case UTF-8 size
        var splitPathsSize = 0
        splitPaths.forEach { item -> splitPathsSize += 4 + Utf8Codec.maxBytes(item) }
        val splitPathsWire = WireWriterPool.acquire(4 + splitPathsSize)
        // The count goes before the strings; splitPaths() later reads such a count back as an I32.
        splitPathsWire.writer.writeU32(splitPaths.size.toUInt())
        splitPaths.forEach { item -> splitPathsWire.writer.writeString(item) }
        try {
            val handleValue = Native.boltffi_apk_inspection_new(apkPath.toByteArray(Charsets.UTF_8), splitPathsWire.buffer)
            // A zero handle means native construction failed, so the message is taken from the
            // last native error and thrown with code 1.
            if (handleValue == 0L) {
                throw FfiException(1, takeLastErrorMessage())
            }
            handle = handleValue
        } finally {
            // The pooled writer is released here whether the native call returns or throws.
            splitPathsWire.close()
        }
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            Native.boltffi_apk_inspection_free(handle)
        }
    }

    @Throws(FfiException::class)
    fun metadataJson(): String {
        val buf = Native.boltffi_apk_inspection_metadata_json(handle)
            ?: throw FfiException(-1, "Null buffer returned")
        val wire = WireReader(buf)
        // A first byte of 0 means the rest is the value; any other value means an error string
        // follows, which getOrThrow turns into FfiException with code -1.
        return when (wire.readU8().toInt() and 0xFF) {
            0 -> BoltFFIResult.Ok(wire.readString())
            else -> BoltFFIResult.Err(wire.readString())
        }.getOrThrow()
    }

    @Throws(FfiException::class)
    fun basePath(): String {
        val buf = Native.boltffi_apk_inspection_base_path(handle)
            ?: throw FfiException(-1, "Null buffer returned")
        val wire = WireReader(buf)
        return when (wire.readU8().toInt() and 0xFF) {
            0 -> BoltFFIResult.Ok(wire.readString())
            else -> BoltFFIResult.Err(wire.readString())
        }.getOrThrow()
    }

    @Throws(FfiException::class)
    fun splitPaths(): List<String> {
        val buf = Native.boltffi_apk_inspection_split_paths(handle)
            ?: throw FfiException(-1, "Null buffer returned")
        val wire = WireReader(buf)
        return when (wire.readU8().toInt() and 0xFF) {
            // Reads a count and then that many strings, so a count of 2 reads two strings.
            0 -> BoltFFIResult.Ok(List(wire.readI32()) { wire.readString() })
            else -> BoltFFIResult.Err(wire.readString())
        }.getOrThrow()
    }

    @Throws(FfiException::class)
    fun applicationIcon(): ApplicationIcon? {
        val buf = Native.boltffi_apk_inspection_application_icon(handle)
            ?: throw FfiException(-1, "Null buffer returned")
        val wire = WireReader(buf)
        return when (wire.readU8().toInt() and 0xFF) {
            0 -> BoltFFIResult.Ok(
                if ((wire.readU8().toInt() and 0xFF) == 0) null else ApplicationIcon.decode(wire)
            )
            else -> BoltFFIResult.Err(wire.readString())
        }.getOrThrow()
    }

}
