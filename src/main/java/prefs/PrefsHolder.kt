/*
 * A global, mutable slot for the single PrefsRegistry; it stays null until someone creates the
 * registry.
 */
package prefs

/** Holds the one [PrefsRegistry]; callers create it under this class's lock. */
object PrefsHolder {
    @JvmField
    var instance: PrefsRegistry? = null
}
