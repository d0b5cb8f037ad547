/*
 * Abstract base for command adapters that report results to the caller by invoking the optional
 * resolve or reject callback with a callback id and string data, always on the main dispatcher.
 */
package adapter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class Adapter: CommandAdapter{
    var rejectCallback: ((String,String) -> Unit)? = null
    var resolveCallback: ((String,String) -> Unit)? = null

    /**
     * If rejectCallback is unset, this still switches to Main but does nothing.
     */
    suspend fun rejectPromise(callbackId: String, data: String) = withContext(Dispatchers.Main){
        rejectCallback?.let { it(callbackId, data) }
    }

    suspend fun resolvePromise(callbackId: String, data: String) = withContext(Dispatchers.Main){
        resolveCallback?.let { it(callbackId, data) }
    }

    /** A command that hands the page no value resolves its promise with "". */
    @JvmName("resolvePromiseWithoutValue")
    suspend fun resolvePromise(callbackId: String, data: String?) = resolvePromise(callbackId, data.orEmpty())
}
