/*
 * Static entry points that act on sinks stored in the handle map: they free and clone handles and
 * pass events on to them.
 */
package app.solvotix.sdk

import java.nio.ByteBuffer

import kotlin.jvm.JvmStatic

internal object PatchEventSinkCallbacks {
    @JvmStatic
    fun free(handle: Long) {
        PatchEventSinkHandleMap.remove(handle)
    }

    @JvmStatic
    fun clone(handle: Long): Long = PatchEventSinkHandleMap.clone(handle)

    @JvmStatic
    fun on_event(handle: Long, eventJson: ByteBuffer) {
        // An unknown or already-freed handle throws IllegalStateException before the event buffer
        // is read.
        val impl = checkNotNull(PatchEventSinkHandleMap.get(handle)) {
            "PatchEventSinkHandleMap: invalid handle $handle"
        }
        impl.onEvent(WireReader(eventJson).readString())
    }

}
