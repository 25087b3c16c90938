/*
 * Loads the native solvotix_sdk library on first use and declares its class-loader setter.
 */
package app.solvotix.sdk

import kotlin.jvm.JvmStatic

object SolvotixAndroidHost {
    init {
        System.loadLibrary("solvotix_sdk")
    }

    @JvmStatic
    external fun setClassLoader(classLoader: ClassLoader)
}
