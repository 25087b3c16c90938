/*
 * Models an app icon as either raw bitmap bytes or an adaptive pair of layers, encoded as an I32
 * tag (0 or 1) followed by the payload.
 */
package app.solvotix.sdk

sealed class ApplicationIcon {
    data class Bitmap(val value0: ByteArray) : ApplicationIcon()
    data class Adaptive(val background: IconLayer, val foreground: IconLayer) : ApplicationIcon()

    /**
     * The leading 4 is the tag; a bitmap adds a 4-byte length, so 10 bytes of bitmap gives 18.
     */
    fun wireEncodedSize(): Int = 4 + when (this) {
        is Bitmap -> 4 + value0.size
        is Adaptive -> background.wireEncodedSize() + foreground.wireEncodedSize()
    }

    fun wireEncodeTo(wire: WireWriter) {
        when (this) {
            is Bitmap -> {
                wire.writeI32(0)
                wire.writePrimitiveList(value0)
            }
            is Adaptive -> {
                wire.writeI32(1)
                background.wireEncodeTo(wire)
                foreground.wireEncodeTo(wire)
            }
        }
    }

    companion object {
        fun decode(reader: WireReader): ApplicationIcon = when (val tag = reader.readI32()) {
            0 -> Bitmap(reader.readBytes())
            // Background is decoded before foreground, matching the order wireEncodeTo writes
            // them.
            1 -> Adaptive(IconLayer.decode(reader), IconLayer.decode(reader))
            else -> throw FfiException(-1, "Unknown ApplicationIcon tag: $tag")
        }
    }
}
