/*
 * Wire-encodable signing paths: the certificate path, then the private key path.
 */
package app.solvotix.sdk

/** The certificate and private key files to sign the output with. */
data class SigningKeyFiles(
    val certificatePath: String,
    val privateKeyPath: String,
) {
    /**
     * Example: "/k/cert.pem" (11 chars) and "/k/key.pk8" (10 chars) give a bound of 4 + 33 + 4 +
     * 30 = 71.
     */
    internal fun wireSize(): Int = 4 + Utf8Codec.maxBytes(certificatePath) + 4 + Utf8Codec.maxBytes(privateKeyPath)

    internal fun writeTo(writer: WireWriter) {
        writer.writeString(certificatePath)
        writer.writeString(privateKeyPath)
    }

    companion object {
        internal fun fromReader(reader: WireReader): SigningKeyFiles =
            SigningKeyFiles(reader.readString(), reader.readString())
    }
}
