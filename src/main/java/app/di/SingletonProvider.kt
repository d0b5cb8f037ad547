/*
 * Factory that returns Scope.Global for every token.
 */
package app.di

import app.scope.Scope
import app.scope.Token

class SingletonProvider : Scope.Factory {

    val instance = Scope.Global

    override fun create(token: Token): Scope = instance
}
