/*
 * Install methods, each with the integer value used to encode it.
 */
package app.solvotix.sdk

enum class InstallMethod(val value: Int) {
    INSTALL(0),
    MOUNT(1);

    companion object {
        /** An unknown value throws NoSuchElementException. */
        fun fromValue(value: Int): InstallMethod = entries.first { entry -> entry.value == value }
    }
}
