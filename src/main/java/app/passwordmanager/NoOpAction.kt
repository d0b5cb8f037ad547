/*
 * A no-argument callback whose invocation has no effect.
 */
package app.passwordmanager

class NoOpAction : () -> Unit {
    override operator fun invoke() {
        // No operation
    }
}
