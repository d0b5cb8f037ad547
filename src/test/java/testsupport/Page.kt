package testsupport

import com.elrilio.android.MainActivity
import org.json.JSONArray

/** The web client's part in the tests: it sends commands and reads native code's answers. */
object Page {
    fun send(activity: MainActivity, command: String, message: String? = null) {
        val bridge = AppHarness.bridge(activity)
        if (message == null) bridge.executeNativeCommandByNameWithArguments(command)
        else bridge.executeNativeCommandByNameWithArguments(command, message)
        AppHarness.idle()
    }

    fun ask(activity: MainActivity, command: String, promiseId: String, data: String? = null) {
        val bridge = AppHarness.bridge(activity)
        if (data == null) bridge.executePromiseCommand(command, promiseId)
        else bridge.executePromiseCommand(command, promiseId, data)
        AppHarness.idle()
    }

    /** Waits for the script that settles promise [promiseId]: ("resolve" or "reject") to its value. */
    fun answer(activity: MainActivity, promiseId: String): Pair<String, String> = AppHarness.until {
        val script = AppHarness.lastScript(activity).orEmpty()
        val settled = Regex("""window\.SPBridge\.(resolve|reject)PromiseById\((.*)\)""").matchEntire(script)
        val args = JSONArray("[" + (settled?.groupValues?.get(2) ?: "null") + "]")
        if (args.optString(0) != promiseId) throw AssertionError("promise $promiseId not settled; last script: $script")
        settled!!.groupValues[1] to args.getString(1)
    }
}
