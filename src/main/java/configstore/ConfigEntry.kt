/*
 * Key only wraps the name string; the entry pairs that key with an integer version.
 */
package configstore

/** One versioned config value, named by its [key]. */
class ConfigEntry(@JvmField val key: Key, @JvmField val version: Int) {
    class Key(@JvmField val name: String)
}
