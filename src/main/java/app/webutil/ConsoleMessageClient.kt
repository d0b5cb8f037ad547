package app.webutil

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

class ConsoleMessageClient : WebChromeClient() {
    // Marks every console message as handled.
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        // Returning true stops the WebView from logging the messages itself.
        return true
    }
}
