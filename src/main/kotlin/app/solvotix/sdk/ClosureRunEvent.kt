/*
 * A single-method callback that a patch run calls once for each progress event.
 */
package app.solvotix.sdk

/** Receives each RunEvent of a patch run. */
fun interface ClosureRunEvent {
    fun invoke(event: RunEvent)
}
