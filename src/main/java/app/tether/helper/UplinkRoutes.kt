package app.tether.helper

/**
 * Orders the uplink injection methods and reads the mixer paths that decide which of them
 * apply.
 */
object UplinkRoutes {
    /**
     * The name must end in a space or a quote, so longer names that merely start with
     * "afe-proxy-playback" do not match.
     */
    private val afeProxyPlayback = Regex("<path\\s+name\\s*=\\s*\"afe-proxy-playback[ \"]")
    /**
     * Matches underscores or hyphens, and the name followed by "2".
     */
    private val incallMusicUplink = Regex("<path\\s+name\\s*=\\s*\"incall[_-]music[_-]uplink[2 \"]")

    /** methods that are never tried first unless they already lead the order */
    val LAST_RESORT = setOf("policy_mix")

    /** The mixer paths name an in-call music uplink path but no afe-proxy playback path. */
    fun afeProxyMissing(mixerPaths: List<String>): Boolean {
        val live = mixerPaths.any { incallMusicUplink.containsMatchIn(it) }
        // Without an in-call music uplink path, nothing is reported missing.
        if (!live) return false
        return mixerPaths.none { afeProxyPlayback.containsMatchIn(it) }
    }

    /** The mixer paths name an in-call music uplink path. */
    fun inCallMusicUsecase(mixerPaths: List<String>): Boolean =
        mixerPaths.any { incallMusicUplink.containsMatchIn(it) }

    /** The injection order without "intercept" when it is known not to work. */
    fun injectOrder(methods: List<String>, interceptDead: Boolean): List<String> =
        if (interceptDead) methods - "intercept" else methods

    /** Puts a fixed method ahead of the others; "auto" or an unknown method keeps the order. */
    fun fixedOrAuto(fixed: String, methods: List<String>): List<String> =
        if (fixed == "auto" || fixed !in methods) methods else listOf(fixed) + (methods - fixed)

    /** The [later] methods that are in [base], other than [fixed], without duplicates. */
    fun demoted(
        base: List<String>, later: Collection<String>,
        confirmed: Collection<String>, fixed: String, redirectPossible: Boolean,
    ): List<String> = later.filter { it in base && it != fixed
        // "intercept" is only demoted when no redirect is possible or it is confirmed
        && (it != "intercept" || !redirectPossible || it in confirmed) }.distinct()

    /** Re-orders so [later] methods sit behind the rest ([order] otherwise kept), and a
     * [lastResort] method that does not lead the order goes behind those. */
    fun later(order: List<String>, later: Collection<String>,
              lastResort: Set<String> = LAST_RESORT): List<String> =
        order.withIndex()
            .sortedWith(compareBy<IndexedValue<String>>(
                { (i, m) -> when { m in later -> 1; m in lastResort && i > 0 -> 2; else -> 0 } },
                { it.index },
            ))
            .map { it.value }
}
