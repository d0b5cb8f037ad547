/*
 * lookupFlag returns an untyped, nullable value, so callers cast it themselves.
 */
package flags

/** Gives the current value of one flag. */
interface FlagSource {
    fun lookupFlag(): Any?
}
