/*
 * A process-wide factory for components, kept as a lazily set singleton. initialize stores it once
 * under a lock, and get returns it or throws if initialize was never called.
 */
package registry

import android.content.Context
import components.ComponentOptions

/** The process-wide registry that creates components; [initialize] it before calling [get]. */
class ComponentRegistry private constructor(val context: Context) {
    fun createComponent(options: ComponentOptions): ComponentSettings = ComponentSettings(options)

    companion object {
        // Volatile because get reads it without taking the lock.
        @Volatile
        private var instance: ComponentRegistry? = null

        @JvmStatic
        fun initialize(context: Context) {
            synchronized(this) {
                // Only the first call creates the registry; later calls keep it. It holds the
                // application context, not the context the caller passed in.
                if (instance == null) instance = ComponentRegistry(context.applicationContext)
            }
        }

        @JvmStatic
        fun get(): ComponentRegistry =
            instance ?: throw IllegalStateException("ComponentRegistry is not initialized")
    }
}
