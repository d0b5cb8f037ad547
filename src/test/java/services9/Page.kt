package services9

import com.elrilio.android.MainActivity
import org.json.JSONArray
import testsupport.AppHarness

/** The web client's part in these tests: it sends commands and reads native code's answers. */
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

    /** How the last script settled promise [promiseId]: ("resolve" or "reject") to its value. */
    fun answer(activity: MainActivity, promiseId: String): Pair<String, String> {
        val script = AppHarness.lastScript(activity).orEmpty()
        val args = JSONArray("[" + script.substringAfter("(").substringBeforeLast(")") + "]")
        check(args.getString(0) == promiseId) { script }
        return script.substringAfter("SPBridge.").substringBefore("PromiseById(") to args.getString(1)
    }
}
