package androidx.fragment.app

/** A component container (the shrunk name ErrorReporter.createConfig reads): gives the component of a type. */
interface w_2 {
    fun v0(type: Class<*>): Any
}
