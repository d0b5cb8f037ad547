/*
 * Reads cached site icons as bitmaps off the main thread, naming each file by the domain string as
 * given.
 */
package data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import iconcache.IconCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The accounts' site icons: the files iconcache.IconCache keeps under its cache folder, one per
 * domain (the web client adds them through the icon cache adapter).
 */
class AccountRepository(private val context: Context) {
    private val iconCache = IconCache(context)

    /**
     * The icon cached for the domain, read on the IO dispatcher; null when none is cached or the
     * file does not decode.
     */
    suspend fun loadIcon(domain: String): Bitmap? = withContext(Dispatchers.IO) {
        val file = File(iconCache.cacheDir(context), domain)
        // isFile is false for a missing entry or a folder, so only regular files are decoded.
        if (file.isFile) BitmapFactory.decodeFile(file.path) else null
    }
}
