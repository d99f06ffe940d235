package com.ralvotec.relio

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import org.xmlpull.v1.XmlPullParser

/**
 * The app's UI language. The choice is stored in the setup preferences and mirrored to
 * the OS app-locale on API 33+; below that, contexts are re-based onto it by hand.
 */
object RelioLocale {

    /** `"system"` — follow the device rather than pinning a tag. */
    const val SYSTEM = "system"

    /** The app's shipped locales, read from `relio_locales`. */
    fun supported(ctx: Context): List<String> = try {
        val tags = ArrayList<String>()
        ctx.resources.getXml(app.tether.R.xml.relio_locales).use { xml ->
            while (xml.next() != XmlPullParser.END_DOCUMENT) {
                if (xml.eventType == XmlPullParser.START_TAG && xml.name == "locale") {
                    // Only the android:name attribute counts; locale elements without it are
                    // skipped.
                    xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name")
                        ?.let(tags::add)
                }
            }
        }
        // A file with no locale entries yields English only. A read or parse failure yields
        // English and Farsi.
        tags.ifEmpty { listOf("en") }
    } catch (_: Throwable) { listOf("en", "fa") }

    /** A language's own name for itself: "English", "فارسی". */
    fun nativeName(tag: String): String {
        val locale = java.util.Locale.forLanguageTag(tag)
        val name = locale.getDisplayName(locale)
        // Capitalises by the language's own rules, e.g. "español" becomes "Español".
        return name.replaceFirstChar { if (it.isLowerCase()) it.titlecase(locale) else it.toString() }
    }

    /** What the device itself reports, regardless of anything this app set. */
    fun systemTag(): String =
        Resources.getSystem().configuration.locales[0]?.toLanguageTag()
            ?: java.util.Locale.getDefault().toLanguageTag()

    fun stored(ctx: Context): String? = RelioSetup.prefs(ctx).getString("lang", null)

    /**
     * Stores the user's choice and, on API 33+, applies it as the app locale.
     *
     * [SYSTEM] clears the override and follows the device again.
     */
    fun choose(ctx: Context, tag: String) {
        // commit() writes synchronously, so the choice is stored before the OS locale is changed.
        RelioSetup.prefs(ctx).edit().putString("lang", tag).commit()
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                ctx.getSystemService(LocaleManager::class.java)!!.applicationLocales =
                    if (tag == SYSTEM) LocaleList.getEmptyLocaleList()
                    else LocaleList.forLanguageTags(tag)
                // Record which install this was applied on, so `sync` can tell a fresh
                // install from a reset made after applying.
                RelioSetup.prefs(ctx).edit().putLong("lang_applied_install", installTime(ctx)).apply()
            } catch (_: Throwable) { /* the next sync pass will heal it */ }
        }
    }

    /**
     * Heal drift between the OS app-locale and our stored choice (API 33+).
     */
    fun sync(ctx: Context) {
        // Below 33 there is no OS app-locale; localized and wrap apply the choice per context.
        if (Build.VERSION.SDK_INT < 33) return
        try {
            val prefs = RelioSetup.prefs(ctx)
            // No stored pick means nothing to heal, and the OS locale is left alone.
            val app = prefs.getString("lang", null) ?: return
            val lm = ctx.getSystemService(LocaleManager::class.java)!!
            val sys = lm.applicationLocales
            val install = installTime(ctx)

            // An empty OS list with SYSTEM stored already agrees, so nothing changes.
            if (sys.isEmpty) {
                // No app locale set but we stored a pick. Re-apply it if it wasn't applied
                // on this install yet; otherwise it was reset since, so adopt the reset.
                if (app != SYSTEM) {
                    // Reads as 0 when never recorded, and installTime also gives 0 when it fails.
                    // Then both are 0, so the pick is treated as reset and replaced by SYSTEM.
                    if (prefs.getLong("lang_applied_install", 0L) != install) {
                        lm.applicationLocales = LocaleList.forLanguageTags(app)
                        prefs.edit().putLong("lang_applied_install", install).apply()
                    } else {
                        prefs.edit().putString("lang", SYSTEM).apply()
                    }
                }
            } else {
                // The OS has its own choice: adopt it when it differs from ours.
                val tag = sys[0].toLanguageTag()
                // The OS choice wins: its first tag replaces the stored pick and is marked as
                // applied on this install.
                if (tag != app) {
                    prefs.edit().putString("lang", tag).putLong("lang_applied_install", install).apply()
                }
            }
        } catch (_: Throwable) { /* never block launch on a locale heuristic */ }
    }

    /** The current package's first-install time — the reinstall marker for [sync]. */
    private fun installTime(ctx: Context): Long = try {
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).firstInstallTime
    } catch (_: Throwable) { 0L }

    /**
     * A context pinned to the chosen UI language, for showing Relio's own dialogs.
     *
     *   • < 33       — customise the configuration locale so resource lookups read the
     *                  chosen language.
     *   • ≥ 33       — the OS [LocaleManager] already drives this context.
     *   • [SYSTEM]   — follow the device's own locales.
     */
    fun localized(ctx: Context): Context {
        if (Build.VERSION.SDK_INT >= 33) return ctx
        val tag = try { stored(ctx) } catch (_: Throwable) { null }

        // No stored pick, or SYSTEM, means the device's own locales.
        val locales = if (tag == null || tag == SYSTEM) Resources.getSystem().configuration.locales
            else LocaleList.forLanguageTags(tag)
        // Already matching: the same context is returned, not a new one.
        if (ctx.resources.configuration.locales == locales) return ctx
        val config = Configuration(ctx.resources.configuration)
        config.setLocales(locales)
        return ctx.createConfigurationContext(config)
    }

    /**
     * Re-base an activity's context onto our chosen language (below API 33), so strings
     * resolved against it come out in that language.
     *
     * ≥ 33 returns [base] untouched: the OS applies app-locales to the activity's base
     * context itself.
     */
    fun wrap(base: Context): Context {
        if (Build.VERSION.SDK_INT >= 33) return base
        // A failure reading the choice leaves base unchanged.
        val tag = try {
            base.getSharedPreferences("setup", Context.MODE_PRIVATE).getString("lang", null)
        } catch (_: Throwable) { null }
        // Unlike localized, SYSTEM returns base as it is rather than re-basing onto the device
        // locales.
        if (tag == null || tag == SYSTEM) return base
        val config = Configuration(base.resources.configuration)
        config.setLocales(LocaleList.forLanguageTags(tag))
        return base.createConfigurationContext(config)
    }
}
