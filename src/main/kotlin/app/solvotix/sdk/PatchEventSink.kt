package app.solvotix.sdk

/**
 * Interface for receiving callbacks from native code.
 */
interface PatchEventSink {
    /**
     * Called with the JSON string already decoded from the wire.
     */
    fun onEvent(eventJson: String)
}
