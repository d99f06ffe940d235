package com.ralvotec.relio.phone

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * The MMS pictures the thread shows above their text: a small, byte-capped cache so decoded
 * bitmaps stay a few megabytes wherever you scroll. Everything loads asynchronously.
 */
object MmsPictures {

    /** Most bytes of a picture part read for decoding. */
    const val MAX_BYTES = 8 * 1024 * 1024

    private val cache = object : LruCache<String, Bitmap>(12 * 1024) { // ~12 MB, sized in KB
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }

    // Files that failed to decode are remembered so scrolling back past them stays free.
    private val missing = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    private val main = Handler(Looper.getMainLooper())

    // Aspect per part, recorded once that part has decoded anywhere, so another appearance of the same
    // picture reserves its true height from the very first pass.
    private val ratios = ConcurrentHashMap<Long, Float>()
    fun ratio(part: Long): Float? = ratios[part]

    // Coalesce: one decode per picture and edge however many bubbles ask.
    private val waiting = ConcurrentHashMap<String, MutableList<(Bitmap?) -> Unit>>()

    fun cached(part: Long, edge: Int): Bitmap? = cache.get("$part/$edge")

    /**
     * Puts the picture on the callback when it is ready: the cached bitmap synchronously when present, the
     * decoded one otherwise, null when the file cannot be decoded. [edge] bounds the decoded side so a
     * dense wall of photos never decodes at camera resolutions.
     */
    fun load(ctx: Context, part: Long, edge: Int, done: (Bitmap?) -> Unit) {
        // Keyed by part and edge, so the same picture asked for at two edges is decoded and cached
        // separately.
        val key = "$part/$edge"
        cache.get(key)?.let { done(it); return }
        if (missing.contains(key)) { done(null); return }
        // The check and the insert share one lock, so only the first caller for a key starts a
        // decode; later callers just queue their callback.
        synchronized(waiting) {
            val list = waiting[key]
            if (list != null) { list.add(done); return }
            waiting[key] = mutableListOf(done)
        }
        // The background work holds the application context, never the caller's activity.
        val app = ctx.applicationContext
        PhoneState.io.execute {
            val bitmap = runCatching {
                val bytes = MessageSource.get(app).partBytes(part, MAX_BYTES
                ) ?: return@runCatching null
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
                var sample = 1
                // Halve while the halved long side still reaches edge, e.g. 4000x3000 at edge 1000
                // gives sample 4 and a 1000x750 bitmap; the long side stays at least edge unless
                // the source is smaller.
                while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= edge) sample *= 2
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
            }.getOrNull()
            // Recorded before the waiting list is removed, so a caller arriving afterwards hits
            // the cache or the missing set rather than starting a second decode.
            if (bitmap == null) missing.add(key)
            else {
                cache.put(key, bitmap)
                // Clamped, e.g. a 4:1 panorama (0.25) reserves 0.5.
                ratios[part] = (bitmap.height.toFloat() / bitmap.width).coerceIn(0.50f, 1.25f)
            }
            val pending = synchronized(waiting) { waiting.remove(key) } ?: emptyList()
            // Callbacks run on the main thread; each is guarded so one that throws does not skip
            // the rest.
            main.post { pending.forEach { runCatching { it(bitmap) } } }
        }
    }

    /** Separate full-screen view: the picture, centred; a tap dismisses. */
    fun showFull(a: Activity, part: Long, spoken: String) {
        val dialog = Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val view = ImageView(a).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            setBackgroundColor(Color.BLACK)
            contentDescription = spoken
            setOnClickListener { dialog.dismiss() }
        }
        dialog.setContentView(view)
        // Shown before loading so a cached bitmap, delivered synchronously, already passes the
        // isShowing check.
        dialog.show()
        load(a, part, 2048) { bitmap ->
            if (!dialog.isShowing) return@load
            if (bitmap != null) view.setImageBitmap(bitmap) else dialog.dismiss()
        }
    }
}
