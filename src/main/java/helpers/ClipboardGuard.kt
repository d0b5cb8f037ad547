/*
 * Flags clips as sensitive before they reach the clipboard.
 */
package helpers

import android.content.ClipData
import android.content.ClipDescription
import android.os.PersistableBundle

/** Prepares clips that hold secrets before they go to the clipboard. */
object ClipboardGuard {
    /**
     * Marks [clip] as sensitive, so the system does not show its content in the copy preview and
     * keyboards do not suggest it.
     */
    @JvmStatic
    fun prepareClip(clip: ClipData) {
        val extras = clip.description.extras ?: PersistableBundle()
        extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        // Reusing the existing extras keeps their other entries. Setting the bundle back applies
        // the flag whether or not the bundle read is the description's own.
        clip.description.extras = extras
    }
}
