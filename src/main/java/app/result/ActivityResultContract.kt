/*
 * Defines an activity-result contract: createIntent builds the launch Intent, parseResult turns
 * the returned code and data into O, and a non-null getSynchronousResult skips the launch.
 */
package app.result

import android.content.Context
import android.content.Intent

abstract class ActivityResultContract<I, O> {

    abstract fun createIntent(context: Context, input: I): Intent

    open fun getSynchronousResult(context: Context, input: I): SynchronousResult<O>? {
        return null
    }

    abstract fun parseResult(resultCode: Int, intent: Intent?): O

    class SynchronousResult<T>(val value: T)

}
