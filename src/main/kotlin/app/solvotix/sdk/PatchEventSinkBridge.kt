/*
 * Registers Kotlin sinks in the handle map and turns a handle back into a sink, using a native
 * proxy when the map has no entry for it.
 */
package app.solvotix.sdk

import java.util.concurrent.atomic.AtomicBoolean

object PatchEventSinkBridge {
    private val registered = AtomicBoolean(false)

    fun register() {
        if (!registered.compareAndSet(false, true)) {
            return
        }
    }

    fun create(impl: PatchEventSink): Long {
        register()
        return PatchEventSinkHandleMap.insert(impl)
    }

    fun wrap(handle: Long): PatchEventSink =
        PatchEventSinkHandleMap.get(handle) ?: PatchEventSinkProxy(handle)
}
