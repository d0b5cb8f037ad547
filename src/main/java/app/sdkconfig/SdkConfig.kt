package app.sdkconfig

/** The SDK config component that ErrorReporter.createConfig asks its container for. */
interface SdkConfig
