package app.providers

import androidx.fragment.app.w_2

/** A component factory: builds a component's config from the container it is registered in. */
interface LogSink {
    fun createConfig(context: w_2): Any
}
