package app.scope

/** Names what a [Scope.Factory] is asked to provide a scope for. */
class Token
