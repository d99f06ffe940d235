package app.tether.link

import java.util.concurrent.ConcurrentHashMap

/**
 * What a tethered client's decoders reported, keyed by fingerprint and refreshed from every
 * report. Null keys and empty reports are ignored.
 */
class ClientCodecs {

    private val byKey = ConcurrentHashMap<String, List<String>>()

    fun remember(key: String?, codecs: List<String>) {
        // Empty reports keep the earlier list; a non-empty one replaces it whole, not merged.
        if (key != null && codecs.isNotEmpty()) byKey[key] = codecs
    }

    /**
     * ConcurrentHashMap rejects null keys, so null reads as unknown.
     */
    fun known(key: String?): List<String>? = if (key != null) byKey[key] else null

    companion object {
        /**
         * The re-announce rule: a codec is running, it differs from the wanted one, and the
         * wanted rate matches the rate the helper is capturing.
         */
        fun reannounce(running: String?, wanted: String, wantedRate: Int, helperRate: Int): Boolean =
            running != null && running != wanted && wantedRate == helperRate
    }
}
