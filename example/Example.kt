package app.solvotix.sdk.example

import app.solvotix.sdk.InspectRequest
import app.solvotix.sdk.PreparedInspection
import app.solvotix.sdk.Trust
import app.solvotix.sdk.inspectJson
import org.json.JSONObject

/** Usage: Example <apk> [bundle.json ...]: prints the APK's inspection as JSON, then typed. */
fun main(args: Array<String>) {
    val apk = args.first()
    val bundles = args.drop(1)
    println(inspectJson(JSONObject().put("apkPath", apk).toString()))
    PreparedInspection(InspectRequest(apk, emptyList(), bundles, Trust(emptyList()))).use { inspection ->
        val response = inspection.metadata()
        println(response.apk)
        response.patches.forEach { println(it) }
    }
}
