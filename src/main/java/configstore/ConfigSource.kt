/*
 * collectLatestByKey returns Any, so callers must cast the result to the shape they expect.
 */
package configstore

/** Gives, for each wanted key name, the config entry with the highest version. */
interface ConfigSource {
    fun collectLatestByKey(): Any
}
