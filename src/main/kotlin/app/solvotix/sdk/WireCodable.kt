/*
 * Contract for types encoded to WireWriter and decoded from WireReader.
 */
package app.solvotix.sdk

interface WireCodable {
    fun encode(writer: WireWriter)

    fun interface Decoder<T> {
        fun decode(reader: WireReader): T
    }
}
