package app.tether.helper

/**
 * Decides whether mobile data is on, from the telephony answer or, failing that,
 * from the settings values.
 */
object DataState {
    /**
     * Settings key of the per-SIM mobile data flag, or null for a negative subscription id.
     */
    fun subKey(sub: Int): String? = if (sub >= 0) "mobile_data$sub" else null

    /**
     * The telephony answer wins; otherwise the per-SIM value, then the global one,
     * then false.
     */
    fun decide(telephony: Boolean?, perSub: String?, global: String?): Boolean {
        if (telephony != null) return telephony
        // Only "1" and "0", after trimming, count. An empty or other value falls through to the
        // next source rather than meaning off.
        return flag(perSub) ?: flag(global) ?: false
    }

    private fun flag(v: String?): Boolean? = when (v?.trim()) {
        "1" -> true
        "0" -> false
        else -> null
    }
}
