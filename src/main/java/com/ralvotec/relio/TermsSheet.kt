package com.ralvotec.relio

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import app.tether.R
import app.tether.TetherApp
import com.ralvotec.relio.tutorial.TutorialRunner

/**
 * The terms on screen: the line that links the terms and the privacy policy, the diagnostics
 * choice under it, and the sheet that asks an existing install, or a sharing action, to accept.
 * The rules are TermsRules'; the acceptance is RelioTerms'.
 */
object TermsSheet {

    /** Set once the sheet was put up for an existing install in this process. */
    @Volatile private var shown = false

    /** Puts the sheet up once, for an install that predates the terms, when nothing else is going on. */
    fun showIfDue(activity: Activity) {
        if (activity.hasWindowFocus()) return dueNow(activity)
        // Resumed screens get focus a moment later; the sheet waits for it.
        val tree = activity.window.decorView.viewTreeObserver
        tree.addOnWindowFocusChangeListener(object : ViewTreeObserver.OnWindowFocusChangeListener {
            override fun onWindowFocusChanged(hasFocus: Boolean) {
                if (!hasFocus) return
                activity.window.decorView.viewTreeObserver.removeOnWindowFocusChangeListener(this)
                dueNow(activity)
            }
        })
    }

    private fun dueNow(activity: Activity) {
        val test = runCatching { SoundVerdictLive.running().first }.getOrDefault(false)
        if (!TermsRules.sheetDue(RelioTerms.state(activity), RelioSetup.inCall(), TutorialRunner.active,
                test, activity.hasWindowFocus() && !activity.isFinishing, shown)) return
        shown = true
        sheet(activity, null)
    }

    /** Runs [block] at once when the terms are accepted; else once they are, from the sheet. */
    fun whenAccepted(activity: Activity, block: () -> Unit) {
        if (RelioTerms.accepted(activity)) return block()
        sheet(activity, block)
    }

    private fun sheet(activity: Activity, then: (() -> Unit)?) {
        val app = activity.application as TetherApp
        val sheet = RelioSheet.show(activity, activity.getString(R.string.tm_sheet_title),
            activity.getString(R.string.st_not_now), null)
        sheet.content.addView(line(activity))
        val accept = PhoneUi.label(activity, activity.getString(R.string.onb_continue), 17f, false).apply {
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt())
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            background = PhoneUi.shape(PhoneUi.BLUE, 14f, activity)
            minHeight = PhoneUi.dp(activity, 52f)
            isClickable = true
            isFocusable = true
            setOnClickListener {
                RelioTerms.accept(app, "sheet")
                sheet.dialog.dismiss()
                then?.invoke()
            }
        }
        sheet.content.addView(accept, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = PhoneUi.dp(activity, 20f) })
    }

    /** The terms line, its two names opening the documents in the person's language. */
    fun line(activity: Activity): View {
        val (text, terms, privacy) = TermsRules.line(activity.getString(R.string.tm_accept),
            activity.getString(R.string.tm_terms), activity.getString(R.string.tm_privacy))
        val tag = RelioLocale.stored(activity)?.takeIf { it != RelioLocale.SYSTEM } ?: RelioLocale.systemTag()
        val supported = RelioLocale.supported(activity)
        val spans = SpannableString(text)
        for ((range, page) in listOf(terms to TermsRules.TERMS, privacy to TermsRules.PRIVACY)) {
            spans.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    runCatching {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(TermsRules.url(page, tag, supported))))
                    }
                }
            }, range.first, range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return PhoneUi.label(activity, "", 13f, false).apply {
            this.text = spans
            gravity = Gravity.CENTER
            setTextColor(PhoneUi.secondary(activity))
            setLinkTextColor(PhoneUi.BLUE)
            movementMethod = LinkMovementMethod.getInstance()
            setLineSpacing(0f, 1.15f)
        }
    }

    /** The diagnostics choice: both channels on or off together. */
    fun helpRow(ui: SettingsUi, app: TetherApp) {
        ui.switchRow(ui.section(null), null, 0, app.getString(R.string.tm_help), RelioTerms.helping(app)) {
            RelioTerms.setHelping(app, it)
        }.subtitle(app.getString(R.string.tm_help_note))
    }
}
