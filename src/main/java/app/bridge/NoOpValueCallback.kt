/*
 * A ValueCallback that discards its result, shared through one JVM-visible instance.
 */
package app.bridge

import android.webkit.ValueCallback

class NoOpValueCallback : ValueCallback<String?> {
    override fun onReceiveValue(value: String?) { /* do nothing */ }

    companion object {
        @JvmField
        val DEFAULT = NoOpValueCallback()
    }
}
