/*
 * Gives the byte bound that every wireSize uses for strings.
 */
package app.solvotix.sdk

internal object Utf8Codec {
    /** Worst case: a UTF-16 unit never takes more than 3 UTF-8 bytes (a surrogate pair takes 4). */
    fun maxBytes(value: String): Int = value.length * 3
}
