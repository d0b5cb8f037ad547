package helpers

import android.content.ClipData
import android.os.PersistableBundle

/** Prepares clips that hold secrets before they go to the clipboard. */
object ClipboardGuard {
    /** ClipDescription.EXTRA_IS_SENSITIVE (a constant from API 33; older systems read the same key). */
    private const val EXTRA_IS_SENSITIVE = "android.content.extra.IS_SENSITIVE"

    /**
     * Marks [clip] as sensitive, so the system does not show its content in the copy preview and
     * keyboards do not suggest it.
     */
    @JvmStatic
    fun prepareClip(clip: ClipData) {
        val extras = clip.description.extras ?: PersistableBundle()
        extras.putBoolean(EXTRA_IS_SENSITIVE, true)
        clip.description.extras = extras
    }
}
