/*
 * Lets native code reach a Kotlin ClosureRunEvent through a Long handle. insert stores the closure
 * and returns its handle, call decodes a RunEvent from the buffer and invokes the closure, and
 * free drops it.
 */
package app.solvotix.sdk

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.JvmStatic

/**
 * Keeps the ClosureRunEvent handed to the native side under a handle until the native side frees
 * it.
 */
internal object ClosureSolvotix_modelOutcomeRunEventCallbacks {
    private val map = ConcurrentHashMap<Long, ClosureRunEvent>()
    // Handles start at 1 and step by 2, so they are odd and never 0.
    private val counter = AtomicLong(1L)

    /**
     * The first insert returns 1, the next returns 3, and so on.
     */
    fun insert(closure: ClosureRunEvent): Long =
        counter.getAndAdd(2L).also { handle -> map[handle] = closure }

    @JvmStatic
    fun free(handle: Long) {
        map.remove(handle)
    }

    @JvmStatic
    fun call(handle: Long, event: ByteBuffer) {
        // A freed or unknown handle fails with IllegalStateException.
        val closure = checkNotNull(map[handle]) { "ClosureRunEvent: invalid handle $handle" }
        closure.invoke(RunEvent.fromReader(WireReader(event)))
    }
}
