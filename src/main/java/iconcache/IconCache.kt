/*
 * Writes, locates and deletes per-domain icon files in one cache folder, and every path goes
 * through iconFile, which refuses names that resolve outside that folder. cacheDir recreates the
 * folder on each call, so no setup call has to come first.
 */
package iconcache

import android.content.Context
import android.graphics.Bitmap
import java.io.File

/**
 * The site icons the web client hands over, one PNG file per domain under the app's cache
 * folder. data.AccountRepository reads them.
 */
class IconCache(val context: Context) {

    /** The folder that holds the icons; made when missing. */
    fun cacheDir(context: Context): File = File(context.cacheDir, "icons").apply { mkdirs() }

    /**
     * Stores [bitmap] as the icon of [domain], replacing an older one.
     * @throws IllegalArgumentException when [domain] would name a file outside the icon folder
     */
    fun putIcon(domain: String, bitmap: Bitmap) {
        val iconFile = requireNotNull(iconFile(domain)) { "Invalid icon name: $domain" }
        // PNG is lossless, so the quality of 100 is ignored; use closes the stream even when
        // compress throws.
        iconFile.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Deletes the icon file [url] names; a name outside the icon folder deletes nothing. */
    fun removeIcon(url: String) {
        iconFile(url)?.delete()
    }

    /** The file [name] names in the icon folder, or null when it would lie outside the folder. */
    private fun iconFile(name: String): File? {
        val baseDir = cacheDir(context)
        // Comparing canonical paths catches names such as ../other; adding the separator stops a
        // sibling such as icons2 from passing the prefix test.
        return File(baseDir, name).takeIf { it.canonicalPath.startsWith(baseDir.canonicalPath + File.separator) }
    }
}
