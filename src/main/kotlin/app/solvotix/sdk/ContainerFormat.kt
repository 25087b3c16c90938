/*
 * Maps each bundle format to the integer stored on the wire.
 */
package app.solvotix.sdk

enum class ContainerFormat(val value: Int) {
    APKM(0),
    XAPK(1);

    companion object {
        fun fromValue(value: Int): ContainerFormat = entries.first { entry -> entry.value == value }
    }
}
