package com.ralvotec.relio

import app.tether.core.ReportScrubber

/**
 * Scrubs identifiers from diagnostic log lines: masked digits, URIs, Wi-Fi names, device
 * serials, configured names, MAC addresses, dates and times, name-like fields and app package ids.
 *
 * A line that still looks sensitive after scrubbing is replaced by [WITHHELD].
 * Lines are capped at [MAX_LINE] code points.
 */
class DiagScrubber(names: Collection<String> = emptyList(), keep: Collection<String> = emptyList()) {

    private val base = ReportScrubber(names, keep)

    /** Scrub statistics, updated by [line] and [lines]. */
    class Counts {
        var scrubbed = 0   // lines changed by scrubbing
        var trimmed = 0    // lines cut to [MAX_LINE]
        var withheld = 0   // lines dropped wholesale by the allowlist
    }

    fun line(line: String, counts: Counts? = null): String {
        // The prefix matched by REL is kept as is; only the rest is scrubbed.
        val prefix = REL.find(line)?.value.orEmpty()
        val body = line.substring(prefix.length)
        val cleaned = body
            .let(::unmasked)                                // collapse bullet-masked digits
            .replace(HASH, "#obj")
            .replace(URI, "<uri>")
            .replace(WIFI, "<wifi>")
            .replace(SERIAL) { "${it.groupValues[1]}${it.groupValues[2]}" }
            .let { grouped(it) }
            .let { base.scrub(it) }                         // configured names
            .replace(PARTIAL_MAC, "<mac>")
            .replace(MAC, "<mac>")
            .replace(DATE_TIME, "<time>")
            .replace(CLOCK, "<time>")
            .replace(DATE, "<date>")
            .replace(MONTH_DATE, "<date>")
            .replace(SHORT_CLOCK, "<time>")
            .replace(TZ, "<tz>")
            .replace(YEAR_AFTER, "$1")
            .replace(AT, "")
            .replace(NAME_FIELD) { "${it.groupValues[1]}=<name>" }
            .replace(DEVICE_NAME) { "${it.groupValues[1]}=<name>" }
            .replace(PACKAGE) { pkg(it.value) }
            .replace(NON_LATIN, "<name>")
            .replace(DIGITS, "<number>")
        if (cleaned != body) counts?.let { it.scrubbed++ }

        // Allowlist: if anything sensitive *survived* the denylist above (a format we
        // didn't anticipate), drop the WHOLE line rather than leak it.
        if (forbidden(cleaned)) {
            counts?.let { it.withheld++ }; return WITHHELD
        }
        // Cap the whole line, prefix included.
        val result = cut(prefix + cleaned)
        if (result.length != prefix.length + cleaned.length) counts?.let { it.trimmed++ }
        return result
    }

    fun lines(lines: List<String>, counts: Counts? = null): List<String> = lines.map { line(it, counts) }

    companion object {
        const val MAX_LINE = 400

        // The relative stamp DiagnosticBundle puts in front: "+12.345 ", "-1.500 " or "~ ".
        private val REL = Regex("^(?:[+-]\\d+\\.\\d{3}|~) ")

        // An object's identity hash after its class name, as in Handler@1a2b3c4.
        private val HASH = Regex("(?<=[\\w$>\\]])@[0-9a-f]{5,8}(?![\\w.-])")

        // tel:, sip:, sips:, sms:, smsto:, mms: and mailto: URIs.
        private val URI = Regex("\\b(?:tel|sips?|sms|smsto|mms|mailto):\\S*", RegexOption.IGNORE_CASE)

        // Wi-Fi identity after an SSID/BSSID key, with an optional quoted, bracketed or bare value.
        private val WIFI = Regex("\\b(?:b?ssid|wifiSsid|SSID)\\b\\s*[=:]?\\s*(?:\"[^\"]*\"|'[^']*'|<[^>]*>|[^\\s,;)}\\]]+)?", RegexOption.IGNORE_CASE)

        // Bullet marks followed by up to six visible digits (ASCII or Arabic-Indic).
        private val MASKED_DIGITS = Regex("[\u2022\u25cf\u2219]+[\\s-]*[0-9\u06f0-\u06f9\u0660-\u0669]{1,6}(?![0-9\u06f0-\u06f9\u0660-\u0669])")

        /** Collapses each run of bullet-masked digits to exactly `••`. */
        fun unmasked(s: String): String =
            if ('\u2022' in s || '\u25cf' in s || '\u2219' in s) MASKED_DIGITS.replace(s, "\u2022\u2022") else s

        /** Number of digit characters in [s]. */
        private fun digitCount(s: String): Int {
            var n = 0
            for (c in s) if (c.isDigit()) n++
            return n
        }

        /**
         * Replaces [DASHED] matches holding 9–22 digits and [SPACED] matches holding 9–15 digits
         * with `<number>`; other matches are left as they are.
         */
        fun grouped(s: String): String {
            val a = DASHED.replace(s) { if (digitCount(it.value) in 9..22) "<number>" else it.value }
            return SPACED.replace(a) { if (digitCount(it.value) in 9..15) "<number>" else it.value }
        }

        /** Keeps names starting with one of [SYSTEM_PREFIXES], else `<app>`. */
        private fun pkg(s: String): String = if (SYSTEM_PREFIXES.any { s.startsWith(it) }) s else "<app>"

        /** Caps [s] at [max] code points. */
        fun cut(s: String, max: Int = MAX_LINE): String =
            if (s.codePointCount(0, s.length) <= max) s else s.substring(0, s.offsetByCodePoints(0, max))

        // placeholder for a line dropped by the allowlist
        const val WITHHELD = "<line withheld>"

        /**
         * True when [s] still contains a sensitive pattern the denylist
         * (plus [base]) did not redact; the on-device safety net.
         */
        fun forbidden(s: String): Boolean = when {
            grouped(s) != s -> true
            F_DIGITS.containsMatchIn(s)       -> true
            F_URI.containsMatchIn(s) || '@' in s -> true
            MAC.containsMatchIn(s)            -> true
            F_SSID.containsMatchIn(s)         -> true
            F_IPV4.findAll(s).any { m -> m.value != "0.0.0.0" && m.value != "127.0.0.1" && m.value.split('.').all { it.toInt() <= 255 } } -> true
            F_IPV6.findAll(s).any { ipv6(it.value) } -> true
            else -> false
        }

        private const val D = "[0-9\u06f0-\u06f9\u0660-\u0669]"

        /**
         * True when [v] looks like an IPv6 address: a compressed form with at least two
         * non-empty groups, or eight groups. `::` and `::1` are not counted.
         */
        private fun ipv6(v: String): Boolean {
            if (v == "::" || v == "::1") return false
            val g = v.split(':')
            // a group longer than 4 characters cannot be IPv6
            if (g.any { it.length > 4 }) return false
            // only short decimal groups: not treated as an address
            if (g.all { it.length < 3 && it.all(Char::isDigit) }) return false
            return ("::" in v && g.count(String::isNotEmpty) >= 2) || g.size == 8
        }

        private const val MONTHS = "(?:Jan(?:uary)?|Feb(?:ruary)?|Mar(?:ch)?|Apr(?:il)?|May|June?|July?|Aug(?:ust)?|Sep(?:t(?:ember)?)?|Oct(?:ober)?|Nov(?:ember)?|Dec(?:ember)?)\\b\\.?"

        // 2024-05-06, 2024/5/6, 06.05.2024, 6/5/24.
        private const val YMD = "\\d{4}[-/.]\\d{1,2}[-/.]\\d{1,2}|\\d{1,2}[-/.]\\d{1,2}[-/.]\\d{4}|\\d{1,2}/\\d{1,2}/\\d{2}"

        private val DATE = Regex("(?<![\\p{N}.:/-])(?:$YMD)(?!\\p{N}|[-/.:]\\d)")

        // Mar 5, March 5th, 2024, 5 Mar 2024.
        private const val MD = "\\b$MONTHS\\s+\\d{1,2}(?:st|nd|rd|th)?\\b(?:,?\\s+\\d{4}\\b)?|\\b\\d{1,2}\\s+$MONTHS(?:\\s+\\d{4}\\b)?"

        private val MONTH_DATE = Regex(MD)

        // A date (logcat's 05-06 too) and a time: 2024-05-06T12:34:56.789, 05-06 12:34:56.789, May 6 12:34.
        private val DATE_TIME = Regex("(?<![\\p{N}.:/-])(?:$YMD|\\d{2}-\\d{2}|$MD)(?:T|,?\\s+)\\d{1,2}:\\d{2}(?::\\d{2}(?:[.,]\\d{1,9})?)?(?!\\p{N}|:\\d)")

        private val CLOCK = Regex("(?<![\\p{N}:.])\\d{1,2}:\\d{2}:\\d{2}(?:[.,]\\d{1,9})?(?:\\s?[AaPp][Mm]\\b)?(?!\\p{N}|:\\d)")

        private val SHORT_CLOCK = Regex("(?<![\\p{N}:.])\\d{1,2}:\\d{2}(?:\\s?[AaPp][Mm]\\b)?(?!\\p{N}|:\\d)")

        // UTC/GMT offsets, Region/City names, and a zone or offset right after a redacted time.
        private val TZ = Regex("\\b(?:UTC|GMT)(?:[+-]\\d{1,2}(?::?\\d{2})?)?(?![\\w+-])|(?<=<time>)(?:[+-]\\d{2}:?\\d{2}|Z)\\b|(?<=<time> )(?:[A-Z]{1,4}T|[+-]\\d{2}:?\\d{2})\\b|\\b(?:Africa|America|Antarctica|Arctic|Asia|Atlantic|Australia|Europe|Indian|Pacific|Etc)/[A-Za-z_+-]+(?:/[A-Za-z_]+)?")

        // A bare year right after a redacted date, time or zone; the placeholder is kept.
        private val YEAR_AFTER = Regex("(<(?:date|time|tz)>)\\s+(?:19|20)\\d{2}\\b")

        // What is left of an `@` mention once e-mails and identity hashes are gone.
        private val AT = Regex("@[^\\s,;)}\\]]*")

        // A name-like key followed by `=` or `:` and a value that is `<name>`, quoted, or
        // unquoted up to the next `key=`/`key:`, a delimiter or the end of the line.
        private val NAME_FIELD = Regex("\\b(name|displayName|callerDisplayName|label|alias|deviceName|device_name|bluetooth_name|friendlyName|contact|caller)\\s*[=:]\\s*(?:<name>|\"[^\"]*\"|'[^']*'|[^,;)}\\]\\s\"'][^,;)}\\]]*?(?=\\s+\\w+[=:]|[,;)}\\]]|$))", RegexOption.IGNORE_CASE)

        // A device/peer/headset/remote key whose value starts with a letter and is not an
        // all-caps constant, a hex code or an existing placeholder; the value runs up to the
        // next delimiter, `key=`/`key:` or the end of the line.
        private val DEVICE_NAME = Regex("\\b(device|peer|headset|remote)\\s*[=:]\\s*(?![A-Z0-9_]+\\b|0x|<)[A-Za-z][^,;)}\\]]*?(?=\\s*[,;)}\\]]|\\s+\\w+[=:]|$)")

        // A dotted name starting in lower case: a package, class or system property.
        private val PACKAGE = Regex("\\b[a-z][a-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_$]*)+")
        private val SYSTEM_PREFIXES = listOf(
            // AOSP core + framework
            "android.", "androidx.", "com.android.", "com.google.android.",
            "java.", "javax.", "kotlin.", "kotlinx.", "dalvik.", "libcore.",
            // JDK and bundled libraries
            "sun.", "jdk.", "org.json.",
            // System properties, SoCs and OEMs
            "vendor.", "ro.", "persist.", "sys.", "debug.", "init.", "ril.",
            "media.", "audio.", "hardware.", "com.qualcomm.", "com.qti.",
            "org.codeaurora.", "qcom.", "com.mediatek.", "mediatek.", "com.mtk.",
            "com.sec.", "com.samsung.", "com.miui.", "com.xiaomi.", "miui.", "com.vivo.",
            "com.oplus.", "com.coloros.", "com.oneplus.", "com.heytap.",
            "com.huawei.", "com.hihonor.", "com.transsion.", "com.nothing.", "com.motorola.",
            "com.unisoc.", "com.sprd.", "app.tether.",
            "com.example.relio", "x.com.example.relio.", "x.tether.",
        )

        private val NON_LATIN = Regex("[\\p{L}&&[^\\p{IsLatin}]][\\p{L}\\p{M}&&[^\\p{IsLatin}]]*")

        private val DIGITS = Regex("$D{7,}")

        // A device identifier key (IMEI, IMSI, ICCID, MEID, ESN, serial) followed by a value of
        // six or more letters/digits; the key and separator are kept.
        private val SERIAL = Regex("\\b(imei|imsi|iccid|meid|esn|serial(?:no|number)?)\\b(\\s*[:=#]?\\s*)[A-Za-z0-9\u06f0-\u06f9\u0660-\u0669][A-Za-z0-9\u06f0-\u06f9\u0660-\u0669-]{5,}", RegexOption.IGNORE_CASE)

        private val DASHED = Regex("(?<![\\p{L}\\p{N}_-])$D{1,8}(?:-$D{1,8}){1,7}(?![\\p{L}\\p{N}_]|-\\p{N})")

        private val SPACED = Regex("(?<![\\p{L}\\p{N}_])$D{1,6}(?: $D{1,6}){1,7}(?![\\p{L}\\p{N}_])")
        private val F_DIGITS = Regex("$D{7,}")
        private val F_URI = Regex("\\b(?:tel|sips?|sms|smsto|mms|mailto)\\s*(?::|%3a)", RegexOption.IGNORE_CASE)
        private val F_IPV4 = Regex("(?<![0-9.])[0-9]{1,3}(?:\\.[0-9]{1,3}){3}(?![0-9]|\\.[0-9])")
        private val F_IPV6 = Regex("(?<![0-9A-Fa-f:.])(?:[0-9A-Fa-f]{0,4}:){2,7}[0-9A-Fa-f]{0,4}(?![0-9A-Fa-f:]|\\.[0-9])")
        // Any leftover mention of "ssid".
        private val F_SSID = Regex("ssid", RegexOption.IGNORE_CASE)

        // The last two octets ReportScrubber leaves of a MAC.
        private val PARTIAL_MAC = Regex("xx:xx:xx:xx:[0-9A-Fa-f]{2}:[0-9A-Fa-f]{2}")

        private val MAC = Regex("(?<![0-9A-Fa-f:-])[0-9A-Fa-f]{2}(?:[:-][0-9A-Fa-f]{2}){5}(?![0-9A-Fa-f]|[:-][0-9A-Fa-f])")
    }
}
