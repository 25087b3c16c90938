/*
 * Stand-in for the SDK's native core, libsolvotix_sdk, which can't be had here. Each JNI entry only
 * forwards its arguments to the same-named static method of the Kotlin stand-in
 * app.solvotix.sdk.stub.NativeCore (stubs/kotlin/NativeCore.kt) and returns its result; an
 * exception thrown there propagates to the caller.
 */
#include <jni.h>

static jclass core(JNIEnv *env) {
    return (*env)->FindClass(env, "app/solvotix/sdk/stub/NativeCore");
}

/* Resolves the stand-in's method; on failure a Java exception is pending and NULL comes back. */
static jmethodID method(JNIEnv *env, jclass cls, const char *name, const char *sig) {
    return cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
}

#define FORWARD(type, Call, owner, symbol, name, sig, params, ...)                       \
    JNIEXPORT type JNICALL Java_app_solvotix_sdk_##owner##_##symbol(JNIEnv *env, jclass self params) { \
        jclass cls = core(env);                                                          \
        jmethodID m = method(env, cls, name, sig);                                       \
        return m ? (*env)->Call(env, cls, m, ##__VA_ARGS__) : (type) 0;                  \
    }

#define FORWARD_VOID(owner, symbol, name, sig, params, ...)                              \
    JNIEXPORT void JNICALL Java_app_solvotix_sdk_##owner##_##symbol(JNIEnv *env, jclass self params) { \
        jclass cls = core(env);                                                          \
        jmethodID m = method(env, cls, name, sig);                                       \
        if (m) (*env)->CallStaticVoidMethod(env, cls, m, ##__VA_ARGS__);                 \
    }

#define COMMA ,

FORWARD_VOID(SolvotixAndroidHost, setClassLoader, "setClassLoader", "(Ljava/lang/ClassLoader;)V",
             COMMA jobject loader, loader)

FORWARD(jbyteArray, CallStaticObjectMethod, Native, boltffi_1last_1error_1message,
        "boltffi_last_error_message", "()[B", )

FORWARD(jbyteArray, CallStaticObjectMethod, Native, boltffi_1inspect_1json,
        "boltffi_inspect_json", "([B)[B", COMMA jbyteArray request, request)

FORWARD(jbyteArray, CallStaticObjectMethod, Native, boltffi_1patch_1json,
        "boltffi_patch_json", "([BJ)[B", COMMA jbyteArray request COMMA jlong sink, request, sink)

FORWARD(jlong, CallStaticLongMethod, Native, boltffi_1apk_1inspection_1new,
        "boltffi_apk_inspection_new", "([BLjava/nio/ByteBuffer;)J",
        COMMA jbyteArray path COMMA jobject splits, path, splits)

FORWARD_VOID(Native, boltffi_1apk_1inspection_1free, "boltffi_apk_inspection_free", "(J)V",
             COMMA jlong handle, handle)

FORWARD(jbyteArray, CallStaticObjectMethod, Native, boltffi_1apk_1inspection_1metadata_1json,
        "boltffi_apk_inspection_metadata_json", "(J)[B", COMMA jlong handle, handle)

FORWARD(jbyteArray, CallStaticObjectMethod, Native, boltffi_1apk_1inspection_1base_1path,
        "boltffi_apk_inspection_base_path", "(J)[B", COMMA jlong handle, handle)

FORWARD(jbyteArray, CallStaticObjectMethod, Native, boltffi_1apk_1inspection_1split_1paths,
        "boltffi_apk_inspection_split_paths", "(J)[B", COMMA jlong handle, handle)

FORWARD(jbyteArray, CallStaticObjectMethod, Native, boltffi_1apk_1inspection_1application_1icon,
        "boltffi_apk_inspection_application_icon", "(J)[B", COMMA jlong handle, handle)

FORWARD_VOID(Native, boltffiCallbackPatchEventSinkOnEvent, "boltffiCallbackPatchEventSinkOnEvent",
             "(JLjava/nio/ByteBuffer;)V", COMMA jlong handle COMMA jobject event, handle, event)

FORWARD_VOID(Native, boltffiCallbackPatchEventSinkRelease, "boltffiCallbackPatchEventSinkRelease",
             "(J)V", COMMA jlong handle, handle)

FORWARD(jlong, CallStaticLongMethod, Native,
        boltffi_1init_1class_1solvotix_1sdk_1native_1prepared_1inspection_1new,
        "boltffi_init_class_solvotix_sdk_native_prepared_inspection_new", "(Ljava/nio/ByteBuffer;I)J",
        COMMA jobject request COMMA jint size, request, size)

FORWARD_VOID(Native, boltffi_1release_1class_1solvotix_1sdk_1native_1prepared_1inspection,
             "boltffi_release_class_solvotix_sdk_native_prepared_inspection", "(J)V",
             COMMA jlong handle, handle)

FORWARD(jbyteArray, CallStaticObjectMethod, Native,
        boltffi_1method_1class_1solvotix_1sdk_1native_1prepared_1inspection_1metadata,
        "boltffi_method_class_solvotix_sdk_native_prepared_inspection_metadata", "(J)[B",
        COMMA jlong handle, handle)

FORWARD(jbyteArray, CallStaticObjectMethod, Native,
        boltffi_1method_1class_1solvotix_1sdk_1native_1prepared_1inspection_1patch,
        "boltffi_method_class_solvotix_sdk_native_prepared_inspection_patch", "(JLjava/nio/ByteBuffer;IJ)[B",
        COMMA jlong handle COMMA jobject request COMMA jint size COMMA jlong onEvent,
        handle, request, size, onEvent)
