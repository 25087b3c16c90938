/*
 * Binds the JNI functions of the native library. The first use of Native loads solvotix_sdk. Each
 * native object lives behind a Long handle, which its new or init function returns and its free or
 * release function takes.
 */
package app.solvotix.sdk

import java.nio.ByteBuffer

import kotlin.jvm.JvmStatic

/**
 * The JNI entry points of the native core. Returned buffers are encoded in the wire format that
 * WireReader reads.
 */
object Native {
    init {
        // If loading fails, Native cannot be initialised and every call through it fails.
        System.loadLibrary("solvotix_sdk")
    }

    @JvmStatic external fun boltffi_last_error_message(): ByteArray

    /**
     * Results are nullable, so callers must check for null before decoding.
     */
    @JvmStatic external fun boltffi_inspect_json(requestJson: ByteArray): ByteArray?

    @JvmStatic external fun boltffi_patch_json(requestJson: ByteArray, eventSink: Long): ByteArray?

    @JvmStatic external fun boltffi_apk_inspection_new(apkPath: ByteArray, splitPaths: ByteBuffer): Long

    @JvmStatic external fun boltffi_apk_inspection_free(handle: Long)

    @JvmStatic external fun boltffi_apk_inspection_metadata_json(handle: Long): ByteArray?

    @JvmStatic external fun boltffi_apk_inspection_base_path(handle: Long): ByteArray?

    @JvmStatic external fun boltffi_apk_inspection_split_paths(handle: Long): ByteArray?

    @JvmStatic external fun boltffi_apk_inspection_application_icon(handle: Long): ByteArray?

    @JvmStatic external fun boltffiCallbackPatchEventSinkOnEvent(handle: Long, eventJson: ByteBuffer)

    @JvmStatic external fun boltffiCallbackPatchEventSinkRelease(handle: Long)

    /**
     * Takes the encoded request together with its byte count. This allows a buffer larger than
     * what was written, which is what WireWriter's direct buffer can be.
     */
    @JvmStatic external fun boltffi_init_class_solvotix_sdk_native_prepared_inspection_new(request: ByteBuffer, size: Int): Long

    @JvmStatic external fun boltffi_release_class_solvotix_sdk_native_prepared_inspection(handle: Long)

    @JvmStatic external fun boltffi_method_class_solvotix_sdk_native_prepared_inspection_metadata(handle: Long): ByteArray?

    @JvmStatic external fun boltffi_method_class_solvotix_sdk_native_prepared_inspection_patch(
        handle: Long,
        request: ByteBuffer,
        size: Int,
        onEvent: Long,
    ): ByteArray?
}
