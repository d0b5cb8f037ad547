package util

import org.json.JSONObject

/** Text written into scripts that the WebView evaluates. */
object JsLiterals {
    /**
     * [value] as a JavaScript string literal, quotes and escapes included; null gives the empty
     * string literal.
     */
    @JvmStatic
    fun quote(value: String?): String = JSONObject.quote(value)
}
