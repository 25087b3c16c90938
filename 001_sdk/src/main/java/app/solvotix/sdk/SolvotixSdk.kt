package app.solvotix.sdk

import java.nio.ByteBuffer
import java.nio.ByteOrder

private const val MAX_CACHED_WIRE_WRITER_BYTES = 1048576

private fun takeLastErrorMessage(): String = Native.boltffi_last_error_message().toString(Charsets.UTF_8)

private inline fun <T> useWireBytes(bytes: ByteArray, block: (ByteBuffer) -> T): T {
    // Wrapping shares the array without copying; little-endian matches the wire format the reader
    // uses.
    return block(ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN))
}

@Suppress("UNCHECKED_CAST")
fun <T> boltffiUnsafeCast(value: Any?): T = value as T

@Throws(FfiException::class)
public fun inspectJson(requestJson: String): String {
    val `bytes` = requestJson.toByteArray(Charsets.UTF_8)
    // A null buffer from the native side becomes error code -1 and is never decoded.
    val result = Native.boltffi_inspect_json(`bytes`) ?: throw FfiException(-1, "Null buffer returned")
    val reader = WireReader(result)
    // Tag byte 0 decodes the Ok string; any other tag decodes the same layout as the error string.
    return reader.readResult(
        { it.readString() },
        { it.readString() }
    ).getOrThrow()
}

@Throws(FfiException::class)
public fun patchJson(requestJson: String, eventSink: PatchEventSink): String {
    val `bytes` = requestJson.toByteArray(Charsets.UTF_8)
    val result = Native.boltffi_patch_json(`bytes`, PatchEventSinkBridge.create(eventSink)) ?: throw FfiException(-1, "Null buffer returned")
    val reader = WireReader(result)
    return reader.readResult(
        { it.readString() },
        { it.readString() }
    ).getOrThrow()
}
