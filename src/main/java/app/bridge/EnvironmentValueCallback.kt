package app.bridge

import android.webkit.ValueCallback
import api.Environment
import model.EnvironmentInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.json.JSONObject

class EnvironmentValueCallback(private val continuation: Continuation<Environment>) : ValueCallback<String> {
    override fun onReceiveValue(value: String) {
        // Missing fields become empty strings through optString; unparsable input resumes with all
        // three empty, so the coroutine resumes either way.
        try {
            val jsonObject = JSONObject(value)
            val parsedEnvironment = jsonObject.optString("environment")
            val parsedBranch = jsonObject.optString("branch")
            val parsedVersion = jsonObject.optString("version")
            continuation.resume(EnvironmentInfo(parsedEnvironment, parsedBranch, parsedVersion))
        } catch (jsonException: Exception) {
            continuation.resume(EnvironmentInfo("", "", ""))
        }
    }
}
