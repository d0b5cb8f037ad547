package app.bridge

import android.webkit.ValueCallback
import config.TelemetryData
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

class EnvironmentValueCallback(private val continuation: Continuation<TelemetryData>) : ValueCallback<String> {
    override fun onReceiveValue(value: String) {
        // Missing fields become empty strings through optString; unparsable input resumes with all
        // four empty, so the coroutine resumes either way.
        try {
            val jsonObject = JSONObject(value)
            val parsedEnvironment = jsonObject.optString("environment")
            val parsedBranch = jsonObject.optString("branch")
            val parsedVersion = jsonObject.optString("version")
            continuation.resume(TelemetryData(parsedEnvironment, parsedBranch, parsedVersion, jsonObject.optString("apiVersion")))
        } catch (jsonException: Exception) {
            continuation.resume(TelemetryData("", "", "", ""))
        }
    }
}
