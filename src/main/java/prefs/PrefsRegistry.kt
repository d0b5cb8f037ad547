/*
 * Caches one CommonPrefs per name under the registry's lock; asking for the same name again
 * returns the same object.
 */
package prefs

/** Per-library preferences by name, created on first request. */
class PrefsRegistry {
    private val entries = HashMap<String, CommonPrefs>()

    @Synchronized
    fun get(name: String): Any = entries.getOrPut(name) { CommonPrefs(name) }
}
