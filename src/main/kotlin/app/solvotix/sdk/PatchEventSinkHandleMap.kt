/*
 * Keeps Kotlin sinks in a concurrent map keyed by Long handles.
 */
package app.solvotix.sdk

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

internal object PatchEventSinkHandleMap {
    private val map = ConcurrentHashMap<Long, PatchEventSink>()
    private val counter = AtomicLong(1L)

    /**
     * Handles start at 1 and step by 2, so they stay odd (1, 3, 5) and never equal 0, the value
     * clone returns for an unknown handle.
     */
    fun insert(obj: PatchEventSink): Long =
        counter.getAndAdd(2L).also { handle -> map[handle] = obj }

    fun get(handle: Long): PatchEventSink? = map[handle]

    fun remove(handle: Long): PatchEventSink? = map.remove(handle)

    fun clone(handle: Long): Long {
        val obj = map[handle] ?: return 0L
        return insert(obj)
    }
}
