package app.scope

/** A scope that instances are provided in; [Global] is the one scope shared by the whole app. */
interface Scope {
    /** Gives the scope for a [Token]. */
    interface Factory {
        fun create(token: Token): Scope
    }

    /** The app-wide scope. */
    object Global : Scope
}
