/*
 * Runs the SDK from the command line: prints the APK's JSON inspection, then opens a typed
 * inspection of the APK with the given bundles and prints its metadata and each patch. Given -o,
 * it also patches into that path.
 */
package app.solvotix.sdk.example

import app.solvotix.sdk.InspectRequest
import app.solvotix.sdk.PatchOutput
import app.solvotix.sdk.PatchRequest
import app.solvotix.sdk.PatchSelection
import app.solvotix.sdk.PreparedInspection
import app.solvotix.sdk.Trust
import app.solvotix.sdk.inspectJson
import org.json.JSONObject

/**
 * Usage: Example <apk> [bundle.json ...] [-o <output>]: prints the APK's inspection as JSON, then
 * typed; given an output path, patches the APK there and prints each event and the outcome.
 */
fun main(args: Array<String>) {
    // Everything before -o is the APK path followed by bundle paths. The one argument after -o is
    // the output, and anything after that is ignored.
    val dash = args.indexOf("-o")
    val output = if (dash >= 0) args[dash + 1] else null
    val files = if (dash >= 0) args.take(dash) else args.toList()
    val apk = files.first()
    val bundles = files.drop(1)
    println(inspectJson(JSONObject().put("apkPath", apk).toString()))
    // use closes the inspection even when patching throws.
    PreparedInspection(InspectRequest(apk, emptyList(), bundles, Trust(emptyList()))).use { inspection ->
        val response = inspection.metadata()
        println(response.apk)
        response.patches.forEach { println(it) }
        if (output != null) {
            val request = PatchRequest(apk, emptyList(), bundles, Trust(emptyList()),
                PatchSelection(emptyList(), emptyList()), PatchOutput.Auto(output))
            println(inspection.patch(request) { event -> println("event: ${event.message}") })
        }
    }
}
