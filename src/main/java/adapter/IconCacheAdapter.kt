/*
 * Connects promise-style commands to an on-device icon cache. handleCommands parses the JSON
 * arguments on the default dispatcher. Cache removals and writes then run on the IO dispatcher.
 * Each call is answered through resolvePromise or rejectPromise with the caller's callbackId. Any
 * exception from parsing, decoding or the cache becomes a rejection that carries the command name
 * and the exception message.
 */
package adapter

import android.content.Context
import iconcache.IconCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import util.BitmapUtils

class IconCacheAdapter(
    context: Context
) : Adapter() {
    val iconCache = IconCache(context)

    override suspend fun handleCommands(
        command: String,
        callbackId: String,
        args: String?
    ) {
        val argsJson = args.orEmpty()
        return withContext(Dispatchers.Default) {
            try {
                // A command other than the two handled names falls through both branches, and its
                // callback is neither resolved nor rejected.
                if (command == "removeFromCache") {
                        val obj = JSONObject(argsJson)
                        val url = obj.getString("url")

                        withContext(Dispatchers.IO) {
                            iconCache.removeIcon(url)
                            resolvePromise(callbackId, null)
                        }
                } else if (command == "addToCache") {
                    addIconToCache(callbackId, argsJson)
                }
            } catch (e: Exception) {
                rejectPromise(
                    callbackId,
                    "$command CryptoModuleError: ${e.message}"
                )
            }
        }
    }

    /**
     * Expects arguments shaped like {"url": "<JSON text holding domain>", "result": ...}. The
     * decoded bitmap is stored under the domain from the nested object, not under the url string
     * itself. Exceptions thrown here propagate to the catch in handleCommands.
     */
    private suspend fun addIconToCache(
        callbackId: String,
        argsJson: String
    ) {
        val obj = JSONObject(argsJson)
        // "url" holds a nested JSON object carrying the domain
        val url = obj.getString("url")
        val urlObj = JSONObject(url)
        // optString leaves domain optional, while a missing url or result makes getString throw
        // and reject the call.
        val domain = urlObj.optString("domain")
        val result = obj.getString("result")

        return withContext(Dispatchers.IO) {
            val bitmap = BitmapUtils.decode(result)
            iconCache.putIcon(domain, bitmap)
            resolvePromise(callbackId, null)
        }
    }

    override fun supportedCommands(): ArrayList<String> {
        return arrayListOf(
            "removeFromCache",
            "addToCache"
        )
    }

}
