package app.solvotix.sdk

import java.util.concurrent.atomic.AtomicBoolean

class PreparedInspection internal constructor(internal val handle: Long) : AutoCloseable {
    private val __boltffi_closed = AtomicBoolean(false)

    constructor(request: InspectRequest) : this(PreparedInspection.new_(request).handle)

    override fun close() {
        // Only the first of repeated or concurrent close calls releases the native handle.
        if (__boltffi_closed.compareAndSet(false, true)) {
            Native.boltffi_release_class_solvotix_sdk_native_prepared_inspection(handle)
        }
    }

    // Marks this instance closed and hands the native handle over to the caller.
    internal fun __boltffiTakeHandle(): Long {
        // Throws if already closed. Afterwards close() no longer releases the handle, so the
        // caller owns its release.
        check(__boltffi_closed.compareAndSet(false, true)) { "PreparedInspection is closed" }
        return handle
    }

    internal fun boltffiHandle(): Long {
        // Guards every native call, so a closed instance throws instead of passing on a released
        // handle.
        check(!__boltffi_closed.get()) { "PreparedInspection is closed" }
        return handle
    }

    @Throws(SdkError::class)
    fun metadata(): InspectResponse {
        // Native failures arrive as an encoded error buffer and are rethrown as SdkError.
        val _buf = try { Native.boltffi_method_class_solvotix_sdk_native_prepared_inspection_metadata(boltffiHandle()) } catch (e: BoltFfiErrorBufferException) { throw SdkError.fromReader(WireReader(e.bytes)) }
        if (_buf == null) error("null buffer returned")
        val _reader = WireReader(_buf)
        return InspectResponse.fromReader(_reader)
    }

    fun patch(request: PatchRequest, onEvent: ClosureRunEvent): PatchOutcome {
        val __boltffi_request_wire = WireWriterPool.acquire(request.wireSize())
        val __boltffi_request_writer = __boltffi_request_wire.writer
        request.writeTo(__boltffi_request_writer)
        try {
            // The native side reads the direct buffer with the given size. onEvent is registered
            // through insert, and its result is passed in place of the closure.
            val _buf = try { Native.boltffi_method_class_solvotix_sdk_native_prepared_inspection_patch(boltffiHandle(), __boltffi_request_wire.buffer, __boltffi_request_wire.size(), ClosureSolvotix_modelOutcomeRunEventCallbacks.insert(onEvent)) } catch (e: BoltFfiErrorBufferException) { throw SdkError.fromReader(WireReader(e.bytes)) }
            if (_buf == null) error("null buffer returned")
            val _reader = WireReader(_buf)
            return PatchOutcome.fromReader(_reader)
        } finally {
            // Released only after the native call returns, since the native side reads this buffer
            // directly.
            __boltffi_request_wire.close()
        }
    }

    companion object {
        fun new_(request: InspectRequest): PreparedInspection {
            val __boltffi_request_wire = WireWriterPool.acquire(request.wireSize())
            val __boltffi_request_writer = __boltffi_request_wire.writer
            request.writeTo(__boltffi_request_writer)
            try {
                val _handle_value = try { Native.boltffi_init_class_solvotix_sdk_native_prepared_inspection_new(__boltffi_request_wire.buffer, __boltffi_request_wire.size()) } catch (e: BoltFfiErrorBufferException) { throw SdkError.fromReader(WireReader(e.bytes)) }
                return PreparedInspection(_handle_value)
            } finally {
                __boltffi_request_wire.close()
            }
        }
    }

}
