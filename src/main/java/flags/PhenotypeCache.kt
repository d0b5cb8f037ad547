/*
 * load returns a fresh copy of the loader's map, or null when the loader has none; volatile map
 * lets readers without the lock see a published value.
 */
package flags

/** Flag values that [load] reads through [loader]; callers keep the loaded values in [map] under [lock]. */
class PhenotypeCache(private val loader: () -> Map<String, String>?) {
    @JvmField
    val lock = Any()

    @JvmField
    @Volatile
    var map: HashMap<String, String>? = null

    fun load(): HashMap<String, String>? = loader()?.let { HashMap(it) }
}
