package sdkconfig

/**
 * The configuration an SDK component is created with: the one FlagValueProvider takes, and the one
 * ErrorReporter.createConfig asks its container for.
 */
interface SdkConfig
