/*
 * Records one exception as suppressed by another, using Throwable.addSuppressed directly when the
 * SDK level allows it and otherwise deferring to ThrowableStrategy.
 */
package app.throwable

import android.os.Build.VERSION_CODES

open class SuppressingStrategy : ThrowableStrategy() {

    // SDK level read reflectively; null when unavailable or not positive.
    val sdkInt: Int? by lazy {
        val version = try {
            Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
        } catch (e: Throwable) {
            null
        }
        when {
            version != null && version > 0 -> version
            else -> null
        }
    }

    final override fun addSuppressed(cause: Throwable, exception: Throwable) = when {
        // An unknown level counts as new enough, so only a known level below KitKat reaches super.
        sdkInt == null || sdkInt!! >= VERSION_CODES.KITKAT -> cause.addSuppressed(exception)
        else -> super.addSuppressed(cause, exception)
    }
}
