package sdkconfig

/** The configuration an SDK component is created with. */
interface SdkConfig
