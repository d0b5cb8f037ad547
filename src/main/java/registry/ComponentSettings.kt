package registry

import components.ComponentOptions

/** A component created by the [ComponentRegistry] with its [options]. */
class ComponentSettings(val options: ComponentOptions)
