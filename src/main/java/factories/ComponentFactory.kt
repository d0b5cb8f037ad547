/*
 * Works as a provider function that returns the same ComponentSettings instance on every invoke,
 * whatever its kind.
 */
package factories

import registry.ComponentSettings

/** Provides the component of [settings]; [kind] tells which of the merged providers this is (0 is the only one used). */
class ComponentFactory(private val settings: ComponentSettings, private val kind: Int) : () -> ComponentSettings {
    override fun invoke(): ComponentSettings = settings
}
