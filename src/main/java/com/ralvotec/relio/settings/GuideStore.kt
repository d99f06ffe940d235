package com.ralvotec.relio.settings

import android.content.Context
import app.tether.R

/**
 * Loads and caches the bundled guide for the app's language.
 *
 * The guide JSON lives in `assets/guides/`, one file per language, and the
 * most recently loaded guide is cached for the process.
 */
object GuideStore {

    @Volatile private var cached: Pair<String, Guide>? = null
    private val lock = Any()

    /** The guide language, read from the app's string resources. */
    fun language(ctx: Context): String = ctx.getString(R.string.gd_lang)

    /**
     * Whether the bundled guide can be offered at all: true when the English
     * guide is present in the assets; any error counts as unavailable.
     */
    fun available(ctx: Context): Boolean = runCatching {
        // Only the English file is checked, not the current language.
        ctx.assets.list("guides")?.contains("en.json") == true
    }.getOrDefault(false)

    /** The guide for the current language, or null when it cannot be loaded. */
    fun current(ctx: Context): Guide? = load(ctx.applicationContext, language(ctx))

    private fun load(ctx: Context, lang: String): Guide? {
        cached?.let { (l, g) -> if (l == lang) return g }
        synchronized(lock) {
            // Check again under the lock, so that a thread which waited does not load the same
            // language a second time.
            cached?.let { (l, g) -> if (l == lang) return g }
            val guide = Guide.load(lang) { name ->
                ctx.assets.open("guides/$name.json").use {
                    it.readBytes().toString(Charsets.UTF_8)
                }
            }
            // A failed load is not cached, so a later call tries again.
            if (guide != null) cached = lang to guide
            return guide
        }
    }

    /**
     * Loads the guide on a background daemon thread so a later [current] call
     * finds it cached. Failures are ignored.
     */
    fun prefetch(ctx: Context) {
        val lang = language(ctx)
        // Loading is skipped when the current language is already cached.
        if (cached?.first == lang) return
        val app = ctx.applicationContext
        // The daemon flag keeps the thread from holding the process open; runCatching swallows
        // failures such as a missing asset.
        Thread({ runCatching { load(app, lang) } }, "relio-guide").apply { isDaemon = true }.start()
    }
}
