package app.tether.helper

/** The uplink injection methods this build knows. */
object InjectMethods {
    /** Every method, in the canonical order. */
    val ALL: List<String> = listOf(
        "direct", "intercept", "telephony_tx", "voice_tx", "policy_mix", "redirect_track",
        "qcom_incall", "samsung_tx", "mtk_bgs", "unisoc_mix") + CallFwd.METHODS

    /** Methods opened in real calls only once a field test passed them or the order adapted to them. */
    val NEW: Set<String> = setOf("samsung_tx", "mtk_bgs", "unisoc_mix") + CallFwd.METHODS

    /** Methods on vendor parameters that older helpers did not build. */
    val UNBUILT_IN_OLDER_HELPERS: Set<String> = setOf("samsung_tx", "mtk_bgs", "unisoc_mix")

    /** Methods on the interception API, whose track the redirect modes carry. */
    private val REDIRECT = setOf("intercept", "redirect_track")

    fun known(method: String): Boolean = method in ALL

    fun redirectCapable(inject: String?): Boolean = inject in REDIRECT

    /** Rank among last-resort methods, lowest first: the canonical order, unknown methods last. */
    fun lastResortRank(method: String): Int = ALL.indexOf(method).let { if (it < 0) ALL.size else it }
}
