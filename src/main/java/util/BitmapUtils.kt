/*
 * Turns Base64 text into a Bitmap, and throws instead of returning null.
 */
package util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

/** Images the web client sends as text. */
object BitmapUtils {
    /**
     * Decodes a Base64 image, bare or as a data URL ("data:image/png;base64,...").
     * @throws IllegalArgumentException when the text is not Base64 or not an image
     */
    @JvmStatic
    fun decode(image: String): Bitmap {
        // substringAfter returns the whole string when the marker is missing. Bare Base64
        // therefore passes through unchanged, and for a data URL only the part after the marker is
        // decoded.
        val bytes = Base64.decode(image.substringAfter("base64,"), Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalArgumentException("The data is not an image")
    }
}
