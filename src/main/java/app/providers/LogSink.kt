package app.providers

import com.google.firebase.components.ComponentContainer

/** A component factory: builds a component's config from the container it is registered in. */
interface LogSink {
    fun createConfig(context: ComponentContainer): Any
}
