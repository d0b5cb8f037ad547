/*
 * Deletes the cached icon named by url only when its canonical path lies inside the cache
 * directory, then resolves with null either way.
 */
package adapter

import java.io.File

class DeleteIconTask(private val adapter: IconCacheAdapter, private val url: String, private val callbackId: String) {
    suspend fun run() {
        val baseDir = adapter.iconCache.cacheDir(adapter.iconCache.context)
        val iconFile = File(baseDir, url)
        if (iconFile.canonicalPath.startsWith(baseDir.canonicalPath + File.separator)) {
            iconFile.delete()
        }

        adapter.resolvePromise(callbackId, null)
    }
}
