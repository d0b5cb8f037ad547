/*
 * isEnabled reads a Java system property through Boolean.getBoolean, so case is ignored and an
 * unset property counts as off.
 */
package flags

/** A flag read by its [key]. */
class FlagReader(@JvmField val key: String) {
    companion object {
        /** Whether the debug switch [name] is on: a system property of that name set to "true". */
        @JvmStatic
        fun isEnabled(name: String): Boolean = java.lang.Boolean.getBoolean(name)
    }
}
