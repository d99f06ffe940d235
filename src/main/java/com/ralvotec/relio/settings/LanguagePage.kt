package com.ralvotec.relio.settings

import android.content.Context
import android.os.Build
import app.tether.R
import com.ralvotec.relio.RelioLocale
import com.ralvotec.relio.RelioPrefsExtension
import com.ralvotec.relio.SettingsUi

// App language: a single-select list of the supported languages plus "same as phone".
class LanguagePage(host: SettingsHost) : SettingsPage(host) {

    companion object {
        /** The current app language as shown in a summary line. */
        fun valueOf(ctx: Context): String {
            val tag = storedLanguage(ctx)
            // "system" is the stored value for following the phone's language.
            return if (tag == "system") ctx.getString(R.string.st_same_as_phone)
                   else RelioLocale.nativeName(tag)
        }

        // Offered languages, in display order.
        val ORDER = listOf("en", "ar", "tr", "es", "de", "fr", "it", "ur", "zh-Hans", "fa")
    }

    override val key = "language"
    override fun title(): String = s(R.string.st_language)

    private val rows = ArrayList<Pair<String, SettingsUi.Row>>()

    override fun build() {
        val g = ui.section(null)
        rows += "system" to ui.choiceRow(g, s(R.string.st_same_as_phone), false) {
            choose("system")
        }
        // Tags the device does not support are skipped, and ORDER is kept for the rest.
        ORDER.filter { it in RelioLocale.supported(activity) }.forEach { tag ->
            rows += tag to ui.choiceRow(g, RelioLocale.nativeName(tag), false) { choose(tag) }
        }
        footer(s(R.string.st_lang_footer))
        // Every choice, including "same as phone", is locked during a call.
        rows.forEach { callLocked += it.second }
    }

    private fun choose(tag: String) {
        // Choosing the stored language does nothing, which also avoids a needless recreate on
        // older APIs.
        if (inCall() || tag == storedLanguage(activity)) return
        RelioLocale.choose(activity, tag)
        RelioPrefsExtension.changed()
        // Below API 33 the activity is recreated to apply the new language.
        if (Build.VERSION.SDK_INT < 33) activity.recreate()
    }

    override fun update() {
        super.update()
        val current = storedLanguage(activity)
        // At most one row is selected. A stored tag not offered here leaves none selected.
        rows.forEach { (tag, row) -> row.selected(tag == current) }
    }
}
