/*
 * Round-trips each wire type through WireWriter and WireReader and checks the bytes written
 * against wireSize. It covers icons, patch requests and outcomes with and without optionals,
 * inspection metadata, and the writer pool.
 */
package app.solvotix.sdk

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** What the writer writes reads back through WireReader, and wireSize never undercounts it. */
class WireCodecTest {
    private fun <T> roundTrip(bound: Int, write: (WireWriter) -> Unit, read: (WireReader) -> T): T {
        // Capacity 1 is raised to 16, so larger values force the buffer to grow in the middle of a
        // write.
        val writer = WireWriter(1)
        write(writer)
        assertTrue(writer.size() <= bound, "wrote ${writer.size()} bytes, wireSize said $bound")
        // Reads from a view of the written bytes and leaves the writer untouched.
        return read(WireReader(writer.asDirectBuffer()))
    }

    @Test
    fun applicationIconsRoundTrip() {
        val bitmap = ApplicationIcon.Bitmap(byteArrayOf(1, 2, 3))
        val decoded = roundTrip(bitmap.wireEncodedSize(), bitmap::wireEncodeTo, ApplicationIcon::decode)
        // ByteArray equality is by reference, so the contents are compared with assertArrayEquals.
        assertArrayEquals(bitmap.value0, (decoded as ApplicationIcon.Bitmap).value0)

        val adaptive = ApplicationIcon.Adaptive(IconLayer.Color(0xFF00FF00u), IconLayer.Bitmap(byteArrayOf(9)))
        val back = roundTrip(adaptive.wireEncodedSize(), adaptive::wireEncodeTo, ApplicationIcon::decode)
        // The cast smart-casts back, so the field checks below can use the adaptive type.
        back as ApplicationIcon.Adaptive
        assertEquals(adaptive.background, back.background)
        assertArrayEquals(byteArrayOf(9), (back.foreground as IconLayer.Bitmap).value0)
    }

    @Test
    fun patchRequestRoundTripsWithAndWithoutOptionals() {
        // Uses a non-ASCII path and sets every optional, to exercise multi-byte strings and
        // present values.
        val full = PatchRequest(
            apkPath = "/a/базовый.apk",
            splitPaths = listOf("/a/s1.apk", "/a/s2.apk"),
            bundlePaths = listOf("/b/one.json"),
            trust = Trust(listOf("ab".repeat(32))),
            selection = PatchSelection(listOf(PatchRef("one", "x")), listOf(PatchRef("one", "y"))),
            output = PatchOutput.SplitDir("/out"),
            signing = SigningKeyFiles("/k/cert.pem", "/k/key.pk8"),
            dryRun = true,
            installMethod = InstallMethod.MOUNT,
            leaveOutFailed = true,
        )
        // Sets only the required fields; the rest take their defaults.
        val bare = PatchRequest("/a.apk", emptyList(), emptyList(), Trust(emptyList()),
            PatchSelection(emptyList(), emptyList()), PatchOutput.Auto("/o.apk"))
        for (request in listOf(full, bare)) {
            val bytes = request.toByteArray()
            assertTrue(bytes.size <= request.wireSize())
            // Data class equality compares every decoded field.
            assertEquals(request, PatchRequest.fromByteArray(bytes))
        }
    }

    @Test
    fun patchOutcomeRoundTrips() {
        // ULong.MAX_VALUE checks that the top bit survives the signed 64-bit write.
        val outcome = PatchOutcome(
            PatchArtifact.SingleFile("/out.apk"),
            listOf(PatchResult(PatchRef("b", "ok")), PatchResult(PatchRef("b", "bad"), "unknown patch")),
            PatchMetrics(ULong.MAX_VALUE, 1234u),
        )
        val bytes = outcome.toByteArray()
        assertTrue(bytes.size <= outcome.wireSize())
        assertEquals(outcome, PatchOutcome.fromByteArray(bytes))
    }

    @Test
    fun metadataRoundTripsWithAbsentAndPresentOptionals() {
        // A spec with non-default values, reused with copy below to cover empty lists.
        val spec = PatchSpec("b", "p", "Patch", false, "does it", true,
            listOf(PatchRef("b", "dep")), Compatibility(listOf("com.example")),
            listOf(OptionDeclaration("k", "a key")), rewritesOutput = true)
        val response = InspectResponse(
            ApkMetadata("Démo", "com.example", null, 7, ContainerFormat.XAPK, 1u, 3u, listOf("config.en"), 2u, 5u),
            listOf(
                PatchMetadata(spec, Incompatibility("other package"), listOf(PatchPreset.DEFAULT)),
                PatchMetadata(spec.copy(dependencies = emptyList(), options = emptyList()), null, emptyList()),
            ),
        )
        // The response holds a null field, one present and one absent incompatibility, and empty
        // lists.
        assertEquals(response, roundTrip(response.wireSize(), response::writeTo, InspectResponse::fromReader))
        // Named arguments leave the other ApkMetadata fields at their defaults.
        val bare = ApkMetadata(dexFiles = 0u, componentCount = 0u, splitNames = emptyList(), classCount = 0u, methodCount = 0u)
        assertEquals(bare, ApkMetadata.fromByteArray(bare.toByteArray()))
    }

    @Test
    fun poolNeverLendsOneWriterTwiceAndResetsItForReuse() {
        val outer = WireWriterPool.acquire(8)
        outer.writer.writeI32(7)
        // outer is still held, so the pool must hand out a different writer.
        WireWriterPool.acquire(8).use { inner ->
            assertNotSame(outer.writer, inner.writer)
            inner.writer.writeI32(9)
        }
        // 7 written little-endian is 07 00 00 00, and inner leaves it untouched.
        assertArrayEquals(byteArrayOf(7, 0, 0, 0), outer.bytes())
        outer.close()
        // The next writer lent after close starts empty.
        WireWriterPool.acquire(8).use { again -> assertEquals(0, again.size()) }
    }
}
