/*
 * Encodes and decodes a two-variant icon layer as an i32 tag (0 for bitmap bytes, 1 for a u32
 * color) followed by that variant's payload.
 */
package app.solvotix.sdk

sealed class IconLayer {
    data class Bitmap(val value0: ByteArray) : IconLayer()

    data class Color(val value0: UInt) : IconLayer()

    // 4-byte tag followed by the variant payload
    fun wireEncodedSize(): Int = 4 + when (this) {
        is Bitmap -> 4 + value0.size
        is Color -> 4
    }

    /**
     * Writes the layout that decode reads and wireEncodedSize measures, so a 10-byte bitmap takes
     * 4 + 4 + 10 = 18 bytes.
     */
    fun wireEncodeTo(wire: WireWriter) {
        when (this) {
            is Bitmap -> {
                wire.writeI32(0)
                wire.writePrimitiveList(value0)
            }
            is Color -> {
                wire.writeI32(1)
                wire.writeU32(value0)
            }
        }
    }

    companion object {
        fun decode(reader: WireReader): IconLayer {
            val tag = reader.readI32()
            return when (tag) {
            0 -> Bitmap(
                value0 = reader.readBytes(),
            )
            1 -> Color(
                value0 = reader.readU32(),
            )
            else -> throw FfiException(-1, "Unknown IconLayer tag: $tag")
            }
        }
    }

}
