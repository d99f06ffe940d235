/*
 * Picks one of three settings pages from the launching intent's extras, and requests the
 * permissions a test needs on the running SDK.
 */
package com.ralvotec.relio

import android.os.Build
import com.ralvotec.relio.settings.DiagnosticModePage
import com.ralvotec.relio.settings.LearnPage
import com.ralvotec.relio.settings.SettingsActions
import com.ralvotec.relio.settings.SettingsHost
import com.ralvotec.relio.settings.SettingsPage
import com.ralvotec.relio.settings.SetupHelpPage

/**
 * Hosts the diagnostic-mode page, the shared learn page, or the setup help page,
 * chosen by the launching intent's extras.
 */
class DiagnosticModeActivity : PageActivity() {

    companion object {
        const val EXTRA_DIAGNOSTIC = "com.example.relio.extra.DIAGNOSTIC"
        const val EXTRA_LEARN = "com.example.relio.extra.LEARN"
    }

    /**
     * The diagnostic flag is checked first, so it wins when both extras are set; a learn value
     * other than "shared", or no extras at all, falls through to setup help.
     */
    override fun root(): SettingsPage = when {
        intent.getBooleanExtra(EXTRA_DIAGNOSTIC, false) -> DiagnosticModePage(this)
        intent.getStringExtra(EXTRA_LEARN) == "shared" -> LearnPage(this, "shared")
        else -> SetupHelpPage(this)
    }

    override fun requestMissingPermissions() {
        // On SDK 33 and up this asks for six permissions, notifications included; below that,
        // five.
        SettingsActions.requestPermissions(this, DiagnosticFlow.testPermissions(Build.VERSION.SDK_INT))
    }

    override val overSetup: Boolean get() = true
}
