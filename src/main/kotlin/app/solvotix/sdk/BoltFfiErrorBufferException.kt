package app.solvotix.sdk

/** Thrown by the native side; bytes holds an encoded SdkError. */
class BoltFfiErrorBufferException(val bytes: ByteArray) : Exception()
