/*
 * Turns a route key string into a new settings page for the given host, or null when nothing
 * matches. Plain keys and a few aliases map straight to page classes. Prefixed keys carry an
 * argument after the colon, which is parsed and handed to the page's constructor. KEYS lists only
 * plain keys, so aliases and prefixed forms are absent from it.
 */
package com.ralvotec.relio.settings

/**
 * Maps settings route keys to their pages.
 */
object SettingsRoutes {

    /** Keys of the settings pages that have a fixed route. */
    val KEYS = listOf(
        "iphone", "finish", "fsi", "calls", "texts", "call-sound", "mic", "voice",
        "sound-details", "sound-results", "sound-methods", "sound-more", "sound-line",
        "test-sim", "adv-sound", "internet", "contacts", "permissions", "ussd",
        "xiaomi", "privacy", "actions", "language", "help", "tutorials", "guides",
        "advanced", "diagnostic-mode", "adv-connection", "adv-setup", "log", "computer",
        "crash", "about", "update", "setup-help",
    )

    /**
     * Branches are tried top to bottom and the first match wins. Each call builds a fresh page
     * instance, so callers must not expect the same object back for the same key.
     */
    fun page(host: SettingsHost, key: String): SettingsPage? = when {
        // "connection" is an alias here. The exact "iphone" test comes before the "iphone:" prefix
        // test, so a bare "iphone" never reaches IphonePage.
        key == "iphone" || key == "connection" -> PhonePage(host)
        key.startsWith("iphone:") -> IphonePage(host, key.substringAfter("iphone:"))
        key == "finish" -> FinishSetupPage(host)
        key == "fsi" -> FsiPage(host)
        key == "calls" -> CallsRingingPage(host)
        key == "texts" -> TextsPage(host)
        key == "call-sound" -> CallSoundPage(host)
        key == "mic" -> MicPage(host)
        key == "voice" -> VoicePage(host)
        key == "sound-details" -> SoundDetailsPage(host)
        key == "sound-results" -> SoundResultsPage(host)
        // For example, "sound-result:42" gives SoundResultPage(host, 42L). A non-numeric suffix
        // such as "sound-result:x" gives null, and no later branch is tried.
        key.startsWith("sound-result:") -> key.substringAfter("sound-result:").toLongOrNull()?.let {
            SoundResultPage(host, it)
        }
        key == "sound-methods" -> SoundMethodsPage(host)
        key == "sound-more" -> MoreTestsPage(host)
        key == "sound-line" -> LineTestPage(host)
        key == "test-sim" -> TestSimPage(host)
        key == "adv-sound" -> SoundTechnicalPage(host)
        key == "internet" -> InternetPage(host)
        key == "contacts" -> ContactsPage(host)
        key == "permissions" || key == "setup" -> PermissionsPage(host)
        key == "ussd" -> UssdPage(host)
        key == "xiaomi" -> XiaomiPage(host)
        key == "privacy" -> PrivacyPage(host)
        key == "actions" -> TransparencyPage(host)
        key == "language" -> LanguagePage(host)
        key == "help" || key == "problems" -> HelpPage(host)
        // "help:3" opens article 3. "help:0", "help:6" or "help:abc" all give null, because only 1
        // through 5 pass.
        key.startsWith("help:") -> key.substringAfter("help:").toIntOrNull()
            ?.takeIf { it in 1..5 }?.let { HelpArticlePage(host, it) }
        // Both the bare and the prefixed forms are passed whole to GuidePage.page, which decides
        // the page itself.
        key == "guides" || key.startsWith("guides:") -> GuidePage.page(host, key)
        key == "tutorials" || key.startsWith("tutorials:") -> TutorialPage.page(host, key)
        // The text after "report:" is passed through without any checking.
        key.startsWith("report:") -> SendReportPage(host, key.substringAfter("report:"))
        key.startsWith("learn:") -> LearnPage(host, key.substringAfter("learn:"))
        key == "advanced" || key == "diagnostics" -> AdvancedPage(host)
        key == "diagnostic-mode" || key == "phone-check" -> DiagnosticModePage(host)
        key == "adv-connection" -> ConnectionTechnicalPage(host)
        key == "adv-setup" -> SetupTechnicalPage(host)
        key == "log" -> ConnectionLogPage(host)
        key == "computer" -> UseComputerPage(host)
        key == "crash" -> CrashReportPage(host)
        key == "about" || key == "general" -> AboutPage(host)
        key == "update" -> SoftwareUpdatePage(host)
        key == "setup-help" -> SetupHelpPage(host)
        else -> null
    }
}
