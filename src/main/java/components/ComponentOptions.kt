/*
 * The private constructor makes DEFAULT_OPTIONS the only instance; @JvmField exposes it to Java as
 * a static field.
 */
package components

/** What a component is created with; [DEFAULT_OPTIONS] is the standard set. */
class ComponentOptions private constructor() {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = ComponentOptions()
    }
}
