/*
 * Passes onEvent for a handle that has no map entry to native code, writing the string into a
 * pooled buffer, and releases the handle when finalized.
 */
package app.solvotix.sdk

internal class PatchEventSinkProxy(private val handle: Long) : PatchEventSink {
    protected fun finalize() {
        if (handle != 0L) {
            Native.boltffiCallbackPatchEventSinkRelease(handle)
        }
    }

    override fun onEvent(eventJson: String) {
        val wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(eventJson))
        wire.writer.writeString(eventJson)
        try {
            Native.boltffiCallbackPatchEventSinkOnEvent(handle, wire.buffer)
        } finally {
            // Returns the pooled buffer even when the native call throws.
            wire.close()
        }
    }

}
