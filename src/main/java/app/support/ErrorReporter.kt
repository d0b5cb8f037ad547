/*
 * Reports errors to Logcat and, when Sentry is enabled, also to Sentry. The class also acts as a
 * log sink and offers an escaper for ByteString contents. AppInfo hands out the companion's
 * instance as the app's error handler.
 */
package app.support

import android.util.Log
import app.core.ErrorHandler
import app.defaults.DefaultConfig
import app.providers.LogSink
import com.google.firebase.components.ComponentContainer
import com.google.protobuf.ByteString
import io.sentry.Sentry
import sdkconfig.SdkConfig

class ErrorReporter : ErrorHandler, LogSink {
    override fun logException(e: Exception) {
        Log.e("Exception", e.message, e)
        // The isEnabled check keeps capture calls off when Sentry is not enabled; the Logcat line
        // is written either way.
        if (Sentry.isEnabled()) {
            Sentry.captureException(e)
        }
    }

    override fun captureMessage(message: String) {
        Log.e("ERROR", message)
        if (Sentry.isEnabled()) {
            Sentry.captureMessage(message)
        }
    }

    override fun createConfig(context: ComponentContainer): Any {
        val config = context.get(SdkConfig::class.java)
        return DefaultConfig()
    }

    companion object {
        @JvmField
        val instance: ErrorReporter = ErrorReporter()

        @JvmField
        val secondInstance: ErrorReporter = ErrorReporter()

        /** Reports [e] through the shared instance. */
        fun report(e: Exception) = instance.logException(e)

        @JvmStatic
        fun escapeBytes(input: ByteString): String {
            // The capacity is only a lower bound, since escaped bytes take two or four characters.
            val builder = StringBuilder(input.size())

            for (i in 0 until input.size()) {
                // byteAt gives a signed byte, so values 0x80 to 0xFF arrive as -128 to -1 and fall
                // to the octal branch; for example, 0xFF is -1, and the masks still produce \377.
                val char = input.byteAt(i).toInt()
                when (char) {
                    7 -> builder.append("\\a")
                    8 -> builder.append("\\b")
                    9 -> builder.append("\\t")
                    10 -> builder.append("\\n")
                    11 -> builder.append("\\v")
                    12 -> builder.append("\\f")
                    13 -> builder.append("\\r")
                    34 -> builder.append("\\\"")
                    39 -> builder.append("\\'")
                    92 -> builder.append("\\\\")
                    else -> if (char >= 0x20 && char <= 0x7e) {
                        builder.append(char.toChar())
                    } else {
                        // Octal escape for non-printable bytes
                        builder.append('\\')
                        // Each digit is three bits plus 48, the code of '0'; for example, byte 1
                        // becomes \001 and 0x7F becomes \177.
                        builder.append((48 + ((char ushr 6) and 3)).toChar())
                        builder.append((48 + ((char ushr 3) and 7)).toChar())
                        builder.append((48 + (char and 7)).toChar())
                    }
                }
            }

            return builder.toString()
        }
    }
}
