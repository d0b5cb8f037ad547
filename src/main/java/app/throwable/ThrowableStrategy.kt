/*
 * The base addSuppressed drops the exception; being open, it can be overridden to attach it
 * instead.
 */
package app.throwable

/**
 * How a suppressed exception is attached to its cause. This base is for platforms without
 * Throwable.addSuppressed (before API 19), where the exception is not attached.
 */
open class ThrowableStrategy {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {}
}
