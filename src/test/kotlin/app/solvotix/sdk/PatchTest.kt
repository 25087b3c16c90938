/*
 * Tests patch runs against the demo APK and bundle. It covers the JSON entry point with an event
 * sink, the handles of the sink bridge, and PreparedInspection.patch with selections, failures,
 * dry runs, output kinds and signing. Each test gets a fresh instance, so events starts empty, and
 * outputs go in that test's temporary directory.
 */
package app.solvotix.sdk

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.nio.ByteBuffer

class PatchTest {
    @TempDir
    lateinit var dir: File

    /**
     * Collects event messages in arrival order for the assertions.
     */
    private val events = mutableListOf<String>()

    /**
     * The defaults are: automatic output to out.apk, no splits, no selection, no signing, a real
     * run, and failures not left out. Patch names become refs into demo-bundle.
     */
    private fun request(
        output: PatchOutput = PatchOutput.Auto(File(dir, "out.apk").path),
        splits: List<String> = emptyList(),
        enable: List<String> = emptyList(),
        disable: List<String> = emptyList(),
        signing: SigningKeyFiles? = null,
        dryRun: Boolean = false,
        leaveOutFailed: Boolean = false,
    ) = PatchRequest(DEMO_APK, splits, listOf(DEMO_BUNDLE), Trust(emptyList()),
        PatchSelection(enable.map { PatchRef("demo-bundle", it) }, disable.map { PatchRef("demo-bundle", it) }),
        output, signing, dryRun, InstallMethod.INSTALL, leaveOutFailed)

    /**
     * Opens and closes a new PreparedInspection for each run and records each event message.
     */
    private fun patch(request: PatchRequest): PatchOutcome =
        PreparedInspection(InspectRequest(DEMO_APK, emptyList(), listOf(DEMO_BUNDLE), Trust(emptyList()))).use { inspection ->
            inspection.patch(request) { events += it.message }
        }

    /** The handle that the next insert gets: handles step by 2. */
    private fun nextRunEventHandle(): Long =
        ClosureSolvotix_modelOutcomeRunEventCallbacks.insert {}.also(ClosureSolvotix_modelOutcomeRunEventCallbacks::free) + 2

    @Test
    fun patchJsonWritesTheOutputAndSendsEventsToTheSink() {
        val out = File(dir, "patched.apk")
        // Predicts the handle that the sink passed to patchJson will get. It creates and frees a
        // throwaway sink, then adds 2, assuming these handles also step by 2.
        val handle = PatchEventSinkBridge.create(object : PatchEventSink { override fun onEvent(eventJson: String) {} })
            .also(PatchEventSinkCallbacks::free) + 2
        val sink = object : PatchEventSink {
            override fun onEvent(eventJson: String) { events += JSONObject(eventJson).getString("event") }
        }
        val answer = JSONObject(patchJson(JSONObject().put("apkPath", DEMO_APK).put("outputPath", out.path).toString(), sink))
        assertEquals(out.path, answer.getString("outputPath"))
        // No patches were selected, so the output is byte-for-byte the same as the input.
        assertEquals(File(DEMO_APK).length(), answer.getLong("outputBytes"))
        assertArrayEquals(File(DEMO_APK).readBytes(), out.readBytes())
        assertEquals(listOf("started", "written"), events)
        // By the time patchJson returned, the run had released its sink's handle.
        assertNull(PatchEventSinkHandleMap.get(handle))

        val missing = JSONObject().put("apkPath", File(dir, "none.apk").path).put("outputPath", out.path).toString()
        // A missing input throws FfiException naming the file.
        assertTrue(assertThrows<FfiException> { patchJson(missing, sink) }.message!!.contains("none.apk"))
    }

    @Test
    fun bridgeKeepsOwnSinksAndProxiesForeignHandles() {
        val sink = object : PatchEventSink { override fun onEvent(eventJson: String) { events += eventJson } }
        val handle = PatchEventSinkBridge.create(sink)
        // Wrapping a handle this bridge created gives back the original sink object.
        assertSame(sink, PatchEventSinkBridge.wrap(handle))
        val clone = PatchEventSinkCallbacks.clone(handle)
        // The clone stays valid after the original handle is freed.
        PatchEventSinkCallbacks.free(handle)
        // The event arrives wire-encoded: a 4-byte length, then the UTF-8 JSON.
        PatchEventSinkCallbacks.on_event(clone, ByteBuffer.wrap(WireWriter(8).apply { writeString("{}") }.toByteArray()))
        assertEquals(listOf("{}"), events)
        PatchEventSinkCallbacks.free(clone)
        // Cloning a freed handle answers 0.
        assertEquals(0L, PatchEventSinkCallbacks.clone(clone))

        val err = ByteArrayOutputStream()
        val saved = System.err
        // stderr is captured to see what the proxy does. The finally block restores it even when
        // an assertion fails.
        System.setErr(PrintStream(err, true))
        try {
            // The freed clone is unknown to the bridge, so wrap returns a proxy, and the proxy's
            // onEvent output lands on stderr.
            val foreign = PatchEventSinkBridge.wrap(clone)
            assertTrue(foreign is PatchEventSinkProxy)
            foreign.onEvent("""{"event":"remote"}""")
        } finally {
            System.setErr(saved)
        }
        assertTrue(err.toString().contains("""{"event":"remote"}"""))
    }

    @Test
    fun patchAppliesDefaultPatchesAndReportsEachEvent() {
        // Taken before the run so that the run's own closure handle is known.
        val handle = nextRunEventHandle()
        val outcome = patch(request())
        val out = File(dir, "out.apk")
        assertEquals(PatchArtifact.SingleFile(out.path), outcome.output)
        assertEquals(listOf(PatchResult(PatchRef("demo-bundle", "theme"))), outcome.results)
        assertEquals(out.length().toULong(), outcome.metrics.outputBytes)
        assertEquals(listOf("applied demo-bundle/theme", "wrote ${outcome.output} (${out.length()} bytes)"), events)
        // The run freed its closure, so calling that handle now throws.
        assertThrows<IllegalStateException> { ClosureSolvotix_modelOutcomeRunEventCallbacks.call(handle, ByteBuffer.allocate(4)) }
    }

    @Test
    fun selectionEnablesAndDisablesOnTopOfDefaults() {
        // no-ads is switched on and the default theme is switched off, which leaves only no-ads.
        val outcome = patch(request(enable = listOf("no-ads"), disable = listOf("theme")))
        assertEquals(listOf(PatchRef("demo-bundle", "no-ads")), outcome.results.map { it.patch })
    }

    @Test
    fun failedPatchesFailTheRunUnlessLeftOut() {
        // Enabling an incompatible patch fails the whole run, and no output is written.
        val failed = assertThrows<SdkError> { patch(request(enable = listOf("other"))) }
        assertTrue(failed.message!!.contains("com.example.other"))
        assertFalse(File(dir, "out.apk").exists())

        // With leaveOutFailed, the run succeeds and lists each failure next to the applied patch,
        // including the unknown id "gone".
        val outcome = patch(request(enable = listOf("other", "gone"), leaveOutFailed = true))
        assertEquals(listOf("theme", "other", "gone"), outcome.results.map { it.patch.id })
        assertNull(outcome.results[0].error)
        assertTrue(outcome.results[1].error!!.contains("com.example.other"))
        assertEquals("unknown patch", outcome.results[2].error)
        assertTrue(File(dir, "out.apk").isFile)
    }

    @Test
    fun dryRunWritesNothing() {
        val outcome = patch(request(dryRun = true))
        assertEquals(PatchArtifact.SingleFile(File(dir, "out.apk").path), outcome.output)
        // A dry run still names the artifact but reports zero bytes written.
        assertEquals(0uL, outcome.metrics.outputBytes)
        assertFalse(File(dir, "out.apk").exists())
    }

    @Test
    fun outputKindsFollowTheRequest() {
        val split = File(DEMO_SPLIT).name
        // Auto with splits yields a directory holding base.apk and the split under its own file
        // name.
        val auto = patch(request(PatchOutput.Auto(File(dir, "auto").path), splits = listOf(DEMO_SPLIT)))
        assertEquals(PatchArtifact.SplitDir(File(dir, "auto").path), auto.output)
        assertEquals(setOf("base.apk", split), File(dir, "auto").list()!!.toSet())

        val single = patch(request(PatchOutput.SingleFile(File(dir, "one.apk").path), splits = listOf(DEMO_SPLIT)))
        assertEquals(PatchArtifact.SingleFile(File(dir, "one.apk").path), single.output)
        // SingleFile with splits writes only the base, which is identical to the demo APK.
        assertArrayEquals(File(DEMO_APK).readBytes(), File(dir, "one.apk").readBytes())

        val splitDir = patch(request(PatchOutput.SplitDir(File(dir, "dir").path)))
        assertEquals(PatchArtifact.SplitDir(File(dir, "dir").path), splitDir.output)
        assertEquals(listOf("base.apk"), File(dir, "dir").list()!!.toList())
    }

    @Test
    fun missingSigningFileFailsTheRun() {
        val cert = File(dir, "cert.pem").apply { writeText("cert") }
        val signing = SigningKeyFiles(cert.path, File(dir, "key.pk8").path)
        // Only the key file is missing; the error names it and no output is left.
        assertTrue(assertThrows<SdkError> { patch(request(signing = signing)) }.message!!.contains("key.pk8"))
        assertFalse(File(dir, "out.apk").exists())
    }
}
