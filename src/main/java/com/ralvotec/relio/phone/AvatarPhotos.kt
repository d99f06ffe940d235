package com.ralvotec.relio.phone

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Contact photos, decoded once and kept. A URI that decodes to nothing is remembered
 * and not retried.
 */
object AvatarPhotos {

    // Sized in kilobytes, so the limit is the real memory cost of the bitmaps.
    private val cache = object : LruCache<String, Bitmap>(4096) {
        // A bitmap under 1 KB counts as 0. The 4096 limit means about 4 MB of pixels in all.
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }

    // URIs that decoded to nothing stop being retried until clear().
    private val missing = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    private val main = Handler(Looper.getMainLooper())

    /**
     * Calls [done] at once with a cached bitmap, or on the main thread after decoding,
     * with null when nothing decoded. A URI already known to be missing gets no call.
     */
    fun load(ctx: Context, uri: String, done: (String, Bitmap?) -> Unit) {
        // A cache hit calls [done] at once on the caller's thread, before `load` returns.
        cache.get(uri)?.let { done(uri, it); return }
        // No callback here, so whatever the caller already shows stays.
        if (uri in missing) return
        // Only the application context is captured, so the background job holds no Activity.
        val app = ctx.applicationContext
        PhoneState.io.execute {
            // Any failure in opening or decoding counts as no photo and lands in `missing`.
            val bmp = runCatching {
                app.contentResolver.openInputStream(Uri.parse(uri))
                    ?.use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            // Runs on the worker thread; both LruCache and the concurrent set take writes from any
            // thread.
            if (bmp == null) missing.add(uri) else cache.put(uri, bmp)
            main.post { done(uri, bmp) }
        }
    }

    /** Forgets every cached photo and every "no photo" verdict. */
    fun clear() { cache.evictAll(); missing.clear() }
}
