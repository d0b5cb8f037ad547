/*
 * Reads the listener's mobile settings, copies ten fields into a JSON object under page-facing key
 * names, and resolves the page's promise with that object's text.
 */
package app.bridge

import org.json.JSONObject

suspend fun promiseGetMobileSettings(bridge: WebViewInterface, handle: String) {
    val systemSettings = bridge.listener.getMobileSettings()
    // Key strings form the payload the page receives; changing one changes what it sees.
    val json = JSONObject().apply {
        put("biometryStatus", systemSettings.biometryStatus)
        // This key and its property name differ, as they do for every is-prefixed key below; the
        // key is what the page reads.
        put("hasBiometryBeenEnabledByUser", systemSettings.biometryEnabledByUser)
        put("isAutoFillEnabled", systemSettings.autoFillEnabled)
        put("isAutoFillSupported", systemSettings.autoFillSupported)
        put("isAutoCapturingEnabled", systemSettings.autoCapturingEnabled)
        put("isAutofillPopupEnabled", systemSettings.autofillPopupEnabled)
        put("isKeyboardStyleAutoFillSupported", systemSettings.keyboardStyleAutoFillSupported)
        put("isDeviceSecure", systemSettings.deviceSecure)
        put("isScreenshotEnabled", systemSettings.screenshotEnabled)
        put("isDiagnosticsEnabled", systemSettings.diagnosticsEnabled)
    }.toString()

    // An exception from getMobileSettings propagates out instead of rejecting the promise.
    bridge.resolvePromise(handle, json)
}
