package app.tether.helper

/** The built-in injection order per audio family, and the classes the app gives each method. */
object MethodOrder {

    /** What the evidence says of a method here, best first. */
    enum class Klass(val wire: String) {
        PROVEN("proven"),
        PLAYED("played"),
        LIKELY("likely"),
        UNTRIED("untried"),
        FAILED("failed"),
    }

    /** The vendor's own methods of a family. */
    private fun vendor(family: AudioFamily): List<String> = when (family) {
        AudioFamily.MEDIATEK -> listOf("mtk_bgs")
        AudioFamily.QUALCOMM -> listOf("qcom_incall")
        AudioFamily.SAMSUNG_QUALCOMM -> listOf("qcom_incall", "samsung_tx")
        AudioFamily.UNISOC -> listOf("unisoc_mix")
        AudioFamily.SAMSUNG_EXYNOS, AudioFamily.SAMSUNG_OTHER -> listOf("samsung_tx")
        AudioFamily.OTHER -> emptyList()
    }

    /**
     * The built-in order: direct from Android 12, the interception API from Android 13, Telephony Tx,
     * the vendor's methods, the last resorts, and the call-forward methods, which are tested first.
     */
    fun table(family: AudioFamily, sdk: Int): List<String> = buildList {
        if (sdk >= 31) add("direct")
        if (sdk >= 33) add("intercept")
        add("telephony_tx")
        addAll(vendor(family))
        if (sdk >= 33) add("redirect_track")
        add("voice_tx")
        addAll(UplinkRoutes.LAST_RESORT)
        addAll(CallFwd.METHODS)
    }

    /**
     * The methods the helper offers ([off]) in the order the app would use them: those of [ordered] in
     * its order, then the rest by their class, untried where none is known.
     */
    fun resolve(off: List<String>, classes: Map<String, Klass>, ordered: List<String>): List<String> =
        (ordered.filter { it in off } +
            off.filter { it !in ordered }.sortedBy { classes[it] ?: Klass.UNTRIED }).distinct()
}
