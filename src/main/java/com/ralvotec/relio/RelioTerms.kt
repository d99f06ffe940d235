package com.ralvotec.relio

import android.content.Context
import app.tether.TetherApp

/**
 * Relio mode's single source of the Terms-of-Service acceptance: the stored fact, the derived
 * state, and the one accept path.
 */
object RelioTerms {
    const val PREF = "terms_accepted"

    fun accepted(ctx: Context): Boolean = RelioSetup.prefs(ctx).getBoolean(PREF, false)

    /** Fail closed: any failure while reading the state is NOT_YET. */
    fun state(ctx: Context): TermsRules.State = runCatching {
        val didAccept = accepted(ctx)
        val app = ctx.applicationContext as? TetherApp
        // A device counts as fresh only when the terms are not accepted. Outside a TetherApp
        // context, it falls back to whether the first run was ever completed.
        val fresh = !didAccept && (app?.let { RelioSetup.firstRunNeeded(it) } ?: !RelioSetup.firstRunDone(ctx))
        TermsRules.state(didAccept, fresh)
    }.getOrDefault(TermsRules.State.NOT_YET)

    fun mayShare(ctx: Context): Boolean = TermsRules.mayShare(state(ctx))

    fun mayProbe(ctx: Context): Boolean = TermsRules.mayProbe(state(ctx))

    /** The only writer of the acceptance: stores it once, then turns on what acceptance
     *  admits. Does nothing when already accepted. */
    fun accept(app: app.tether.TetherApp, how: String) {
        // The hooks below therefore run only on the first acceptance.
        if (accepted(app)) return
        // Stored synchronously before the hooks run, so any later read of the state sees it
        // accepted.
        RelioSetup.prefs(app).edit().putBoolean(PREF, true).commit()
        RelioLogRing.add("Setup", "terms accepted ($how)")
        RelioDiagBundles.accepted(app)
        RelioCallReports.accepted(app)
        RelioPrefsExtension.changed()
    }

    /** Whether either diagnostics channel is on. */
    fun helping(
        app: app.tether.TetherApp,
    ): Boolean = RelioDiagBundles.enabled(app.prefs) || RelioCallReports.enabled(app.prefs)

    /** The mode toggle: flip BOTH at once. */
    fun setHelping(app: app.tether.TetherApp, on: Boolean) {
        // Setting both keeps helping() in line with the toggle; otherwise one channel left on
        // would still report true.
        RelioDiagBundles.setEnabled(app, on)
        RelioCallReports.setEnabled(app, on)
    }
}
