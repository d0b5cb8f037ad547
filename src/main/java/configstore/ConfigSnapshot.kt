package configstore

/** The config entries known at one moment. */
class ConfigSnapshot(@JvmField val entries: Map<String, ConfigEntry>)
