package models

/** The device and app settings the web client asks for with "getMobileSettings". */
data class MobileSettings(
    val biometryStatus: String,
    val biometryEnabledByUser: Boolean,
    val autoFillEnabled: Boolean,
    val autoFillSupported: Boolean,
    val autoCapturingEnabled: Boolean,
    val autofillPopupEnabled: Boolean,
    val keyboardStyleAutoFillSupported: Boolean,
    val deviceSecure: Boolean,
    val screenshotEnabled: Boolean,
    val diagnosticsEnabled: Boolean
)
