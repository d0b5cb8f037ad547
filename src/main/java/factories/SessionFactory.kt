/*
 * Works as a provider function that hands back the one ComponentSettings it holds, unchanged, on
 * every invoke.
 */
package factories

import registry.ComponentSettings

/** Provides the session component of [settings]; [kind] tells which of the merged providers this is (0 is the only one used). */
class SessionFactory(private val settings: ComponentSettings, private val kind: Int) : () -> ComponentSettings {
    override fun invoke(): ComponentSettings = settings
}
