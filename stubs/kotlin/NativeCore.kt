/*
 * Stand-in for the SDK's native core, libsolvotix_sdk (an APK inspection and patching engine that
 * can't be had here). stubs/native/solvotix_sdk.c forwards each JNI entry of Native and
 * SolvotixAndroidHost to the same-named method below. It computes its answers from the files it is
 * given: APK facts with apk-parser and the dex headers, patch bundles in its own plain JSON format.
 * Patching applies no bytecode change: it resolves the selection, reports each patch and copies the
 * APK to the output; it checks that signing files exist but does not sign, and installs nothing.
 */
package app.solvotix.sdk.stub

import app.solvotix.sdk.ApkMetadata
import app.solvotix.sdk.ApplicationIcon
import app.solvotix.sdk.BoltFfiErrorBufferException
import app.solvotix.sdk.ClosureSolvotix_modelOutcomeRunEventCallbacks
import app.solvotix.sdk.Compatibility
import app.solvotix.sdk.ContainerFormat
import app.solvotix.sdk.IconLayer
import app.solvotix.sdk.Incompatibility
import app.solvotix.sdk.InspectRequest
import app.solvotix.sdk.InspectResponse
import app.solvotix.sdk.OptionDeclaration
import app.solvotix.sdk.PatchArtifact
import app.solvotix.sdk.PatchEventSinkCallbacks
import app.solvotix.sdk.PatchMetadata
import app.solvotix.sdk.PatchMetrics
import app.solvotix.sdk.PatchOutcome
import app.solvotix.sdk.PatchOutput
import app.solvotix.sdk.PatchPreset
import app.solvotix.sdk.PatchRef
import app.solvotix.sdk.PatchRequest
import app.solvotix.sdk.PatchResult
import app.solvotix.sdk.PatchSpec
import app.solvotix.sdk.RunEvent
import app.solvotix.sdk.WireReader
import app.solvotix.sdk.WireWriter
import net.dongliu.apk.parser.ApkFile
import net.dongliu.apk.parser.bean.AdaptiveIcon
import net.dongliu.apk.parser.bean.Icon
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory

object NativeCore {
    /** The loader the host handed over with SolvotixAndroidHost.setClassLoader. */
    @Volatile
    var classLoader: ClassLoader? = null
        private set

    @Volatile
    private var lastError = ""

    private val handles = ConcurrentHashMap<Long, Any>()
    private val nextHandle = AtomicLong(1L)

    /** An opened APK (or the base and splits of an .apkm / .xapk bundle). */
    private class Apk(val base: File, val splits: List<File>, val bundleKind: ContainerFormat?)

    private class Prepared(val apk: Apk, val specs: List<PatchSpec>)

    private fun open(apkPath: String, splitPaths: List<String>): Apk {
        val file = File(apkPath)
        val kind = ContainerFormat.entries.firstOrNull { file.name.endsWith(".${it.name.lowercase()}", true) }
        val apk = if (kind == null) {
            Apk(file, splitPaths.map(::File), null)
        } else {
            // A bundle is a zip of base.apk and the split APKs.
            val dir = Files.createTempDirectory("solvotix-bundle").toFile().apply { deleteOnExit() }
            val apks = ZipFile(file).use { zip ->
                zip.entries().asSequence().filter { it.name.endsWith(".apk") }.map { entry ->
                    File(dir, File(entry.name).name).also { out ->
                        zip.getInputStream(entry).use { input -> out.outputStream().use(input::copyTo) }
                        out.deleteOnExit()
                    }
                }.toList()
            }
            val base = apks.find { it.name == "base.apk" } ?: error("$apkPath holds no base.apk")
            Apk(base, apks - base, kind)
        }
        for (part in listOf(apk.base) + apk.splits) {
            require(part.isFile) { "cannot open ${part.path}: no such file" }
            runCatching { ApkFile(part).use { it.apkMeta } }
                .getOrElse { throw IllegalArgumentException("${part.path} is not an APK: ${it.message}") }
        }
        return apk
    }

    private fun metadata(apk: Apk): ApkMetadata = ApkFile(apk.base).use { parsed ->
        val meta = parsed.apkMeta
        val manifest = DocumentBuilderFactory.newInstance()
            .newDocumentBuilder().parse(parsed.manifestXml.byteInputStream())
        val components = listOf("activity", "activity-alias", "service", "receiver", "provider")
            .sumOf { manifest.getElementsByTagName(it).length }
        // method_ids_size stands at 0x58 and class_defs_size at 0x60 of each dex header.
        val headers = ZipFile(apk.base).use { zip ->
            zip.entries().asSequence().filter { Regex("classes\\d*\\.dex").matches(it.name) }
                .map { entry -> ByteBuffer.wrap(zip.getInputStream(entry).use { it.readNBytes(0x70) }).order(ByteOrder.LITTLE_ENDIAN) }
                .toList()
        }
        ApkMetadata(
            applicationLabel = meta.label,
            packageName = meta.packageName,
            versionName = meta.versionName,
            versionCode = meta.versionCode?.toInt(),
            bundleKind = apk.bundleKind,
            dexFiles = headers.size.toULong(),
            componentCount = components.toULong(),
            splitNames = apk.splits.map { split -> ApkFile(split).use { it.apkMeta.split } ?: split.nameWithoutExtension },
            classCount = headers.sumOf { it.getInt(0x60).toUInt().toULong() },
            methodCount = headers.sumOf { it.getInt(0x58).toUInt().toULong() },
        )
    }

    private fun toJson(m: ApkMetadata): String = JSONObject()
        .put("applicationLabel", m.applicationLabel ?: JSONObject.NULL)
        .put("packageName", m.packageName ?: JSONObject.NULL)
        .put("versionName", m.versionName ?: JSONObject.NULL)
        .put("versionCode", m.versionCode ?: JSONObject.NULL)
        .put("bundleKind", m.bundleKind?.name ?: JSONObject.NULL)
        .put("dexFiles", m.dexFiles.toLong())
        .put("componentCount", m.componentCount.toLong())
        .put("splitNames", JSONArray(m.splitNames))
        .put("classCount", m.classCount.toLong())
        .put("methodCount", m.methodCount.toLong())
        .toString()

    /** An adaptive icon if there is one, else the densest bitmap; a hex path is a color layer. */
    private fun icon(apk: Apk): ApplicationIcon? = ApkFile(apk.base).use { parsed ->
        fun layer(icon: Icon): IconLayer = icon.data?.takeIf { it.isNotEmpty() }?.let { IconLayer.Bitmap(it) }
            ?: IconLayer.Color(icon.path.toLong(16).toUInt())
        val icons = parsed.allIcons
        icons.filterIsInstance<AdaptiveIcon>().firstOrNull()?.let { ApplicationIcon.Adaptive(layer(it.background), layer(it.foreground)) }
            ?: icons.filterIsInstance<Icon>().mapNotNull { icon -> icon.data?.let { icon.density to it } }
                .maxByOrNull { it.first }?.let { ApplicationIcon.Bitmap(it.second) }
    }

    /** Reads a bundle file, refused unless trusted: an empty pin list trusts every bundle. */
    private fun readBundle(path: String, pinnedSha256: List<String>): List<PatchSpec> {
        val file = File(path)
        val digest = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        if (pinnedSha256.isNotEmpty() && pinnedSha256.none { it.equals(digest, ignoreCase = true) }) {
            throw IllegalArgumentException("bundle $path is not trusted: its SHA-256 $digest is not pinned")
        }
        val bundle = file.nameWithoutExtension
        fun JSONObject.strings(key: String) = optJSONArray(key)?.map { it as String } ?: emptyList()
        val patches = JSONObject(file.readText()).getJSONArray("patches")
        return List(patches.length()) { patches.getJSONObject(it) }.map { p ->
            PatchSpec(
                bundle, p.getString("id"), p.optString("name", p.getString("id")),
                p.optBoolean("hidden"), p.optString("description"), p.optBoolean("enabledByDefault"),
                p.strings("dependencies").map { PatchRef(bundle, it) },
                Compatibility(p.strings("compatiblePackages")),
                (p.optJSONArray("options") ?: JSONArray()).map { it as JSONObject }
                    .map { OptionDeclaration(it.getString("key"), it.optString("description")) },
            )
        }
    }

    private fun prepare(request: InspectRequest) = Prepared(
        open(request.apkPath, request.splitPaths),
        request.bundlePaths.flatMap { readBundle(it, request.trust.pinnedSha256) },
    )

    private fun incompatibility(spec: PatchSpec, packageName: String?): Incompatibility? =
        spec.compatibility.packageNames.takeIf { it.isNotEmpty() && packageName !in it }
            ?.let { Incompatibility("${spec.bundle}/${spec.id} is for ${it.joinToString()}, not $packageName") }

    /**
     * Writes the output as asked (Auto: a split folder when there are splits, else one file) and
     * answers it with the bytes written; a dry run only names it.
     */
    private fun writeOutput(apk: Apk, output: PatchOutput, dryRun: Boolean): Pair<PatchArtifact, Long> {
        val artifact = when (output) {
            is PatchOutput.SingleFile -> PatchArtifact.SingleFile(output.path)
            is PatchOutput.SplitDir -> PatchArtifact.SplitDir(output.path)
            is PatchOutput.Auto ->
                if (apk.splits.isEmpty()) PatchArtifact.SingleFile(output.path) else PatchArtifact.SplitDir(output.path)
        }
        if (dryRun) return artifact to 0L
        val written = when (artifact) {
            is PatchArtifact.SingleFile -> listOf(apk.base.copyTo(File(artifact.path), overwrite = true))
            is PatchArtifact.SplitDir -> (listOf(apk.base) + apk.splits).mapIndexed { i, part ->
                part.copyTo(File(artifact.path, if (i == 0) "base.apk" else part.name), overwrite = true)
            }
        }
        return artifact to written.sumOf { it.length() }
    }

    private fun patch(request: PatchRequest, send: (String) -> Unit): PatchOutcome {
        val started = System.nanoTime()
        val prepared = prepare(InspectRequest(request.apkPath, request.splitPaths, request.bundlePaths, request.trust))
        val packageName = ApkFile(prepared.apk.base).use { it.apkMeta.packageName }
        val specs = prepared.specs.associateBy { PatchRef(it.bundle, it.id) }
        val enabled = specs.filterValues { it.enabledByDefault }.keys + request.selection.enable - request.selection.disable.toSet()
        val results = enabled.map { ref ->
            val spec = specs[ref]
            val error = if (spec == null) "unknown patch" else incompatibility(spec, packageName)?.reason
            send(if (error == null) "applied ${ref.bundle}/${ref.id}" else "failed ${ref.bundle}/${ref.id}: $error")
            PatchResult(ref, error)
        }
        results.firstOrNull { it.error != null }?.takeIf { !request.leaveOutFailed }
            ?.let { throw IllegalStateException("patch ${it.patch.bundle}/${it.patch.id} failed: ${it.error}") }
        request.signing?.let { listOf(it.certificatePath, it.privateKeyPath) }?.firstOrNull { !File(it).isFile }
            ?.let { throw IllegalArgumentException("signing key file $it does not exist") }
        val (artifact, bytes) = writeOutput(prepared.apk, request.output, request.dryRun)
        send(if (request.dryRun) "dry run: nothing written for $artifact" else "wrote $artifact ($bytes bytes)")
        return PatchOutcome(artifact, results, PatchMetrics(((System.nanoTime() - started) / 1_000_000).toULong(), bytes.toULong()))
    }

    private fun handle(value: Any): Long = nextHandle.getAndIncrement().also { handles[it] = value }

    private inline fun <reified T> lookup(handle: Long): T =
        handles[handle] as? T ?: throw IllegalStateException("invalid handle $handle")

    private fun encode(write: (WireWriter) -> Unit): ByteArray = WireWriter(256).also(write).toByteArray()

    /** A result: status 0 and the value, or status 1 and the error message, which is also kept. */
    private fun <T> result(compute: () -> T, write: (WireWriter, T) -> Unit): ByteArray = try {
        val value = compute()
        encode { it.writeBool(false); write(it, value) }
    } catch (e: Exception) {
        lastError = e.message ?: e.toString()
        encode { it.writeBool(true); it.writeString(lastError) }
    }

    /** The PreparedInspection calls fail by throwing an encoded SdkError. */
    private fun <T> sdkCall(compute: () -> T): T = try {
        compute()
    } catch (e: Exception) {
        throw BoltFfiErrorBufferException(encode { it.writeString(e.message ?: e.toString()) })
    }

    @JvmStatic
    fun setClassLoader(loader: ClassLoader) {
        classLoader = loader
    }

    @JvmStatic
    fun boltffi_last_error_message(): ByteArray = lastError.toByteArray()

    @JvmStatic
    fun boltffi_inspect_json(requestJson: ByteArray): ByteArray = result({
        val request = JSONObject(String(requestJson))
        toJson(metadata(open(request.getString("apkPath"), request.optJSONArray("splitPaths")?.map { it as String } ?: emptyList())))
    }) { w, json -> w.writeString(json) }

    /** Sends each event as JSON to the SDK's sink, and frees the sink's handle when done. */
    @JvmStatic
    fun boltffi_patch_json(requestJson: ByteArray, eventSink: Long): ByteArray = try {
        result({
            val request = JSONObject(String(requestJson))
            fun send(event: JSONObject) = PatchEventSinkCallbacks.on_event(eventSink, ByteBuffer.wrap(encode { it.writeString(event.toString()) }))
            val apk = open(request.getString("apkPath"), emptyList())
            send(JSONObject().put("event", "started").put("apkPath", apk.base.path))
            val outputPath = request.getString("outputPath")
            val bytes = writeOutput(apk, PatchOutput.SingleFile(outputPath), false).second
            send(JSONObject().put("event", "written").put("outputPath", outputPath).put("outputBytes", bytes))
            JSONObject().put("outputPath", outputPath).put("outputBytes", bytes).toString()
        }) { w, json -> w.writeString(json) }
    } finally {
        PatchEventSinkCallbacks.free(eventSink)
    }

    /** The stand-in keeps no sinks of its own: an event for one is written to standard error. */
    @JvmStatic
    fun boltffiCallbackPatchEventSinkOnEvent(handle: Long, eventJson: ByteBuffer) {
        System.err.println("event for sink $handle: ${WireReader(eventJson).readString()}")
    }

    @JvmStatic
    fun boltffiCallbackPatchEventSinkRelease(handle: Long) {
    }

    @JvmStatic
    fun boltffi_apk_inspection_new(apkPath: ByteArray, splitPaths: ByteBuffer): Long = try {
        handle(open(String(apkPath), WireReader(splitPaths).readList { it.readString() }))
    } catch (e: Exception) {
        lastError = e.message ?: e.toString()
        0L
    }

    @JvmStatic
    fun boltffi_apk_inspection_free(handle: Long) {
        handles.remove(handle)
    }

    @JvmStatic
    fun boltffi_apk_inspection_metadata_json(handle: Long): ByteArray =
        result({ toJson(metadata(lookup(handle))) }) { w, json -> w.writeString(json) }

    @JvmStatic
    fun boltffi_apk_inspection_base_path(handle: Long): ByteArray =
        result({ lookup<Apk>(handle).base.path }) { w, path -> w.writeString(path) }

    @JvmStatic
    fun boltffi_apk_inspection_split_paths(handle: Long): ByteArray =
        result({ lookup<Apk>(handle).splits.map { it.path } }) { w, paths -> w.writeSequence(paths, paths.size) { w2, p -> w2.writeString(p) } }

    @JvmStatic
    fun boltffi_apk_inspection_application_icon(handle: Long): ByteArray =
        result({ icon(lookup(handle)) }) { w, icon -> w.writeOptionalValue(icon) { w2, i -> i.wireEncodeTo(w2) } }

    @JvmStatic
    fun boltffi_init_class_solvotix_sdk_native_prepared_inspection_new(request: ByteBuffer, size: Int): Long =
        sdkCall { handle(prepare(InspectRequest.fromReader(WireReader(request)))) }

    @JvmStatic
    fun boltffi_release_class_solvotix_sdk_native_prepared_inspection(handle: Long) {
        handles.remove(handle)
    }

    @JvmStatic
    fun boltffi_method_class_solvotix_sdk_native_prepared_inspection_metadata(handle: Long): ByteArray = sdkCall {
        val prepared = lookup<Prepared>(handle)
        val apk = metadata(prepared.apk)
        val response = InspectResponse(apk, prepared.specs.map { spec ->
            PatchMetadata(spec, incompatibility(spec, apk.packageName), if (spec.enabledByDefault) listOf(PatchPreset.DEFAULT) else emptyList())
        })
        encode(response::writeTo)
    }

    @JvmStatic
    fun boltffi_method_class_solvotix_sdk_native_prepared_inspection_patch(
        handle: Long,
        request: ByteBuffer,
        size: Int,
        onEvent: Long,
    ): ByteArray = try {
        sdkCall {
            lookup<Prepared>(handle)
            val outcome = patch(PatchRequest.fromReader(WireReader(request))) { message ->
                ClosureSolvotix_modelOutcomeRunEventCallbacks.call(onEvent, ByteBuffer.wrap(encode(RunEvent(message)::writeTo)))
            }
            encode(outcome::writeTo)
        }
    } finally {
        ClosureSolvotix_modelOutcomeRunEventCallbacks.free(onEvent)
    }
}
