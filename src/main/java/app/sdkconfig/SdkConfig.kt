package app.sdkconfig

/** The SDK config that ErrorReporter.createConfig asks its container for: the one FlagValueProvider takes. */
typealias SdkConfig = sdkconfig.SdkConfig
