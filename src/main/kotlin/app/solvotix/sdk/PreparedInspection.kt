/*
 * Holds a native inspection handle, built from a serialized InspectRequest, and exposes metadata
 * and patch calls on it. Each call serializes its input into a pooled buffer and passes that
 * buffer to a Native function. It turns a BoltFfiErrorBufferException into an SdkError decoded
 * from the exception bytes, and decodes the returned buffer. The closed flag guards the handle:
 * close, takeHandle and openHandle all check or set it.
 */
package app.solvotix.sdk

import java.util.concurrent.atomic.AtomicBoolean

class PreparedInspection internal constructor(internal val handle: Long) : AutoCloseable {
    /**
     * Atomic so that concurrent close calls release the native handle at most once.
     */
    private val closed = AtomicBoolean(false)

    constructor(request: InspectRequest) : this(PreparedInspection.new_(request).handle)

    override fun close() {
        // Only the call that flips false to true releases, so repeated close is a no-op.
        if (closed.compareAndSet(false, true)) {
            Native.boltffi_release_class_solvotix_sdk_native_prepared_inspection(handle)
        }
    }

    // Marks this instance closed and hands the native handle over to the caller.
    internal fun takeHandle(): Long {
        // Fails if the instance was already closed or handed over, so ownership passes out only
        // once and close will not release it afterwards.
        check(closed.compareAndSet(false, true)) { "PreparedInspection is closed" }
        return handle
    }

    /**
     * Used before each native call, so a closed instance throws instead of passing a released
     * handle.
     */
    internal fun openHandle(): Long {
        check(!closed.get()) { "PreparedInspection is closed" }
        return handle
    }

    @Throws(SdkError::class)
    fun metadata(): InspectResponse {
        val buf = try { Native.boltffi_method_class_solvotix_sdk_native_prepared_inspection_metadata(openHandle()) } catch (e: BoltFfiErrorBufferException) { throw SdkError.fromReader(WireReader(e.bytes)) }
        // Neither an error buffer nor a result buffer came back, so there is nothing to decode.
        if (buf == null) error("null buffer returned")
        return InspectResponse.fromReader(WireReader(buf))
    }

    fun patch(request: PatchRequest, onEvent: ClosureRunEvent): PatchOutcome {
        val requestWire = WireWriterPool.acquire(request.wireSize())
        request.writeTo(requestWire.writer)
        try {
            // onEvent is registered with the callback table, and the value returned by insert is
            // passed to the native patch call.
            val buf = try { Native.boltffi_method_class_solvotix_sdk_native_prepared_inspection_patch(openHandle(), requestWire.buffer, requestWire.size(), ClosureSolvotix_modelOutcomeRunEventCallbacks.insert(onEvent)) } catch (e: BoltFfiErrorBufferException) { throw SdkError.fromReader(WireReader(e.bytes)) }
            if (buf == null) error("null buffer returned")
            return PatchOutcome.fromReader(WireReader(buf))
        } finally {
            requestWire.close()
        }
    }

    companion object {
        /**
         * Serializes the request, then the native init returns the handle; the buffer is returned
         * to the pool whether or not init throws.
         */
        fun new_(request: InspectRequest): PreparedInspection {
            val requestWire = WireWriterPool.acquire(request.wireSize())
            request.writeTo(requestWire.writer)
            try {
                val handleValue = try { Native.boltffi_init_class_solvotix_sdk_native_prepared_inspection_new(requestWire.buffer, requestWire.size()) } catch (e: BoltFfiErrorBufferException) { throw SdkError.fromReader(WireReader(e.bytes)) }
                return PreparedInspection(handleValue)
            } finally {
                requestWire.close()
            }
        }
    }

}
