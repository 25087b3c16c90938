/*
 * Tests inspection against demo files under src/test/resources. It covers the JSON entry point,
 * ApkInspection, PreparedInspection with bundles and trust pins, the Android class-loader
 * hand-off, XAPK input and refused files. Each test works alone, and any files it creates go in a
 * per-test temporary directory.
 */
package app.solvotix.sdk

import app.solvotix.sdk.stub.NativeCore
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * These paths are relative, so the tests must run with the module directory as the working
 * directory.
 */
const val DEMO_APK = "src/test/resources/demo.apk"
const val DEMO_SPLIT = "src/test/resources/demo-config.mdpi.apk"
const val DEMO_BUNDLE = "src/test/resources/demo-bundle.json"

class InspectionTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun inspectJsonAnswersTheApksMetadata() {
        // The JSON request may list splits, and the answer is a flat JSON object.
        val json = JSONObject(inspectJson("""{"apkPath": "$DEMO_APK", "splitPaths": ["$DEMO_SPLIT"]}"""))
        assertEquals("com.example.demo", json.getString("packageName"))
        assertEquals("Demo", json.getString("applicationLabel"))
        assertEquals("1.2", json.getString("versionName"))
        assertEquals(3, json.getInt("versionCode"))
        // Checks four counts at once by mapping their keys to ints in a fixed order.
        assertEquals(listOf(1, 3, 7, 42), listOf("dexFiles", "componentCount", "classCount", "methodCount").map(json::getInt))
        assertEquals(listOf<Any>("config.mdpi"), json.getJSONArray("splitNames").toList())
    }

    @Test
    fun apkInspectionReadsPathsMetadataAndAdaptiveIcon() {
        ApkInspection(DEMO_APK, listOf(DEMO_SPLIT)).use { inspection ->
            assertEquals(DEMO_APK, inspection.basePath())
            assertEquals(listOf(DEMO_SPLIT), inspection.splitPaths())
            assertEquals("com.example.demo", JSONObject(inspection.metadataJson()).getString("packageName"))
            // The cast fails the test with ClassCastException if the icon is not adaptive.
            val icon = inspection.applicationIcon() as ApplicationIcon.Adaptive
            assertEquals(IconLayer.Color(0xFF3DDC84u), icon.background)
            val png = (icon.foreground as IconLayer.Bitmap).value0
            // PNG data starts with one byte followed by the letters PNG, so bytes 1 to 3 identify
            // the format.
            assertEquals("PNG", String(png, 1, 3))
        }
    }

    @Test
    fun preparedInspectionReportsPatchesWithPresetsAndIncompatibility() {
        // use closes the native inspection once the metadata is read.
        val response = PreparedInspection(InspectRequest(DEMO_APK, emptyList(), listOf(DEMO_BUNDLE), Trust(emptyList()))).use { it.metadata() }
        assertEquals("com.example.demo", response.apk.packageName)
        val byId = response.patches.associateBy { it.spec.id }
        // The patches keep this order, and the ids are distinct, so byId holds all three.
        assertEquals(listOf("theme", "no-ads", "other"), response.patches.map { it.spec.id })
        assertEquals(listOf(PatchPreset.DEFAULT), byId.getValue("theme").presets)
        assertEquals(listOf(PatchRef("demo-bundle", "theme")), byId.getValue("no-ads").spec.dependencies)
        // Compatible with the APK's package, or with any package: no incompatibility.
        assertNull(byId.getValue("theme").incompatibility)
        assertNull(byId.getValue("no-ads").incompatibility)
        // The reason names the package the patch needs.
        assertTrue(byId.getValue("other").incompatibility!!.reason.contains("com.example.other"))
    }

    @Test
    fun androidHostHandsTheLoaderToTheNativeCore() {
        val loader = object : ClassLoader() {}
        SolvotixAndroidHost.setClassLoader(loader)
        // assertSame checks identity, so the host must pass on the loader object itself.
        assertSame(loader, NativeCore.classLoader)
    }

    @Test
    fun bundlesAreTrustedOnlyWhenTheirDigestIsPinned() {
        // The bundle's SHA-256 as uppercase hex, which is the form this test expects to be
        // accepted.
        val digest = MessageDigest.getInstance("SHA-256").digest(File(DEMO_BUNDLE).readBytes()).joinToString("") { "%02X".format(it) }
        fun prepare(pins: List<String>) = PreparedInspection(InspectRequest(DEMO_APK, emptyList(), listOf(DEMO_BUNDLE), Trust(pins)))
        // A list lacking the bundle's digest is refused when the inspection is constructed, before
        // metadata is called.
        val refused = assertThrows<SdkError> { prepare(listOf("00".repeat(32))) }
        assertTrue(refused.message!!.contains("not trusted"))
        // Any list that contains the digest is enough; other pins do not matter.
        prepare(listOf("00".repeat(32), digest)).use { assertEquals(3, it.metadata().patches.size) }
    }

    @Test
    fun xapkBundleIsOpenedAsBaseAndSplits() {
        val xapk = File(dir, "demo.xapk")
        // Zips base.apk and one split entry into a temporary .xapk file.
        ZipOutputStream(xapk.outputStream()).use { zip ->
            for ((name, path) in listOf("base.apk" to DEMO_APK, "split_config.mdpi.apk" to DEMO_SPLIT)) {
                zip.putNextEntry(ZipEntry(name))
                File(path).inputStream().use { it.copyTo(zip) }
            }
        }
        // Only the .xapk path is given; the splits come from inside it.
        val json = JSONObject(inspectJson(JSONObject().put("apkPath", xapk.path).toString()))
        assertEquals("XAPK", json.getString("bundleKind"))
        assertEquals(listOf<Any>("config.mdpi"), json.getJSONArray("splitNames").toList())
        assertEquals("com.example.demo", json.getString("packageName"))
    }

    @Test
    fun missingOrNonApkFilesAreRefused() {
        val missing = File(dir, "missing.apk").path
        // ApkInspection reports a missing file with code 1 and puts the path in the message.
        val opened = assertThrows<FfiException> { ApkInspection(missing, emptyList()) }
        assertEquals(1, opened.code)
        assertTrue(opened.message!!.contains(missing))

        val notApk = File(dir, "notes.apk").apply { writeText("not a zip") }.path
        // A file that is not a zip gives code -1 through the JSON entry point, while
        // PreparedInspection throws SdkError.
        assertEquals(-1, assertThrows<FfiException> { inspectJson(JSONObject().put("apkPath", notApk).toString()) }.code)
        assertThrows<SdkError> { PreparedInspection(InspectRequest(notApk, emptyList(), emptyList(), Trust(emptyList()))) }
    }
}
