/*
 * Patch presets, encoded by their integer value; DEFAULT is 0.
 */
package app.solvotix.sdk

enum class PatchPreset(val value: Int) {
    DEFAULT(0);

    companion object {
        /** An unknown value throws NoSuchElementException. */
        fun fromValue(value: Int): PatchPreset = entries.first { entry -> entry.value == value }
    }
}
