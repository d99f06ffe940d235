package app.tether.core

/**
 * Strips identifying tokens from diagnostic text before it becomes a report:
 * device / user names, e-mail addresses, MAC and IP addresses, phone numbers,
 * UUIDs and secret-looking tokens. Identifier fingerprints are taken out first
 * and put back unchanged at the end.
 */
class ReportScrubber(names: Collection<String> = emptyList(), keep: Collection<String> = emptyList()) {

    // User-specific device names, longest first so a full name wins over a
    // shorter substring, matched case-insensitively. Generic names and the
    // ones in `keep` are left alone.
    private val names: List<Regex> = names
        .map { it.trim() }
        .filter { it.length >= 2 }
        .filter { n -> GENERIC.none { it.equals(n, true) } && keep.none { it.trim().equals(n, true) } }
        .distinct()
        .sortedByDescending { it.length }
        .map { Regex("(?<![\\p{L}\\p{N}])" + Regex.escape(it) + "(?![\\p{L}\\p{N}])", RegexOption.IGNORE_CASE) }

    fun scrub(text: String): String {
        if (text.isEmpty()) return text
        var t = text

        // Identifier fingerprints are collected from the raw text before
        // anything else can touch them and swapped back in at the very end.
        val fingerprints = mutableListOf<String>()
        t = FINGERPRINT.replace(t) { m ->
            fingerprints += m.value
            "\uE000" + (fingerprints.size - 1) + "\uE001"
        }

        // Device / user names → <name>.
        for (re in names) t = re.replace(t, NAME)

        // Email.
        t = EMAIL.replace(t, "<email>")

        // MAC → only the last two octets, colon-separated.
        t = MAC.replace(t) { m ->
            "xx:xx:xx:xx:" + m.value.takeLast(5).replace('-', ':')
        }

        // Long colon-hex — before IPv6/IPv4.
        t = LONG_COLON_HEX.replace(t, "<secret>")

        // UUIDs.
        t = UUID.replace(t, "<uuid>")

        // IPv6 (compressed or full).
        t = IPV6.replace(t) { m -> if (isIpv6(m.value)) "<ip>" else m.value }

        // IPv4 — entries of LOCAL_IPS stay; others whose parts all parse to
        // at most 255 are replaced.
        t = IPV4.replace(t) { m ->
            val v = m.value
            if (v in LOCAL_IPS) v
            else if (v.split('.').all { (it.toIntOrNull() ?: 999) <= 255 }) "<ip>" else v
        }

        // Phone numbers behind a tel:/sms:/mms:/sip: scheme or a
        // number=/address=/phone=/msisdn= style key. Group 1 (tag and
        // separator) is kept; the digits are replaced by `<number>`.
        t = TAGGED_NUMBER.replace(t) { m -> "${m.groupValues[1]}<number>" }
        // International numbers (a leading `+`) with 7–15 digits; a trailing
        // `)` that closes nothing inside the match is kept.
        t = INTERNATIONAL.replace(t) { m ->
            val d = digits(m.value)
            if (d in 7..15) "<number>${trailing(m.value)}" else m.value
        }
        // Long contiguous digit runs.
        t = LONG_DIGITS.replace(t, "<number>")
        // Local / national numbers (no +) with 9–12 digits.
        t = LOCAL.replace(t) { m -> if (digits(m.value) in 9..12) "<number>" else m.value }

        // Secret-looking tokens.
        t = SECRET.replace(t) { m -> if (looksSecret(m.value)) "<secret>" else m.value }

        // Swap the collected fingerprints back in (after SECRET, so they
        // can't be rewritten as a `<secret>`).
        if (fingerprints.isNotEmpty()) {
            t = PLACEHOLDER.replace(t) { m ->
                fingerprints.getOrNull(m.groupValues[1].toInt()) ?: ""
            }
        }
        return t
    }

    fun scrubLines(lines: List<String>): List<String> = lines.map { scrub(it) }

    companion object {
        /** The marker a device / user name is replaced with. */
        const val NAME = "<name>"

        private const val D = ""

        private const val SEP = ""

        // Common generic device strings kept as-is because they
        // carry no user identity.
        val GENERIC: List<String> = listOf(
            "iPhone", "", "Android", "Android phone", "Phone",
            "Tether", "Tether Client", "Cellular",
            "SIM", "Unknown", "null", "none",
            "Mac", "Galaxy", "Samsung", "Pixel", "",
            "android",
            "client", "phone",
        )

        private val LOCAL_IPS = setOf("127.0.0.1", "0.0.0.0")

        private val PLACEHOLDER = Regex("\uE000(\\d+)\uE001")
        // A build fingerprint: brand/product/device:release/id/incremental:type/tags.
        private val FINGERPRINT = Regex("(?<![\\w./:+-])[\\w.+-]+/[\\w.+-]+/[\\w.+-]+:[\\w.+-]+/[\\w.+-]+/[\\w.+-]+:[\\w.+-]+/[\\w.,+-]+")
        private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(?:\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}")
        private val MAC = Regex("(?<![0-9A-Fa-f:-])[0-9A-Fa-f]{2}(?:[:-][0-9A-Fa-f]{2}){5}(?![0-9A-Fa-f]|[:-][0-9A-Fa-f])")
        private val LONG_COLON_HEX = Regex("(?<![0-9A-Fa-f:])[0-9A-Fa-f]{2}(?::[0-9A-Fa-f]{2}){6,}(?![0-9A-Fa-f:])")
        private val IPV6 = Regex("(?<![0-9A-Fa-f:.])(?:[0-9A-Fa-f]{0,4}:){2,7}[0-9A-Fa-f]{0,4}(?:%[0-9A-Za-z_.]+)?(?![0-9A-Fa-f:]|\\.[0-9])")
        private val IPV4 = Regex("(?<![0-9.])[0-9]{1,3}(?:\\.[0-9]{1,3}){3}(?![0-9]|\\.[0-9])")

        // Group 1 is the scheme or key with its separator; at least five
        // digits (Western, Arabic-Indic or Extended Arabic-Indic) follow,
        // with up to two separator chars between them.
        private val TAGGED_NUMBER = Regex(
            "((?:tel|sms|smsto|mms|sip):|(?:number|num|address|phone|msisdn)[\"']?\\s*[=:]\\s*[\"']?)\\+?[0-9\u06f0-\u06f9\u0660-\u0669]" +
                "(?:[ \\-.()\u00a0\u2066-\u2069\u200e\u200f]{0,2}[0-9\u06f0-\u06f9\u0660-\u0669]){4,}",
            RegexOption.IGNORE_CASE
        )
        // A `+` and 7–17 digits, optionally followed by `)`. The
        // `(?<![\w+])` lookbehind skips a `+` that is part of a larger token.
        private val INTERNATIONAL = Regex(
            "(?<![\\w+])\\+[0-9\u06f0-\u06f9\u0660-\u0669](?:[ \\-.()\u00a0\u2066-\u2069\u200e\u200f]{0,2}" +
                "[0-9\u06f0-\u06f9\u0660-\u0669]){6,16}\\)?"
        )
        // 14–22 contiguous digits; the lookarounds keep the match from
        // landing inside a longer digit run.
        private val LONG_DIGITS = Regex(
            "(?<![0-9\u06f0-\u06f9\u0660-\u0669])[0-9\u06f0-\u06f9\u0660-\u0669]{14,22}(?![0-9\u06f0-\u06f9\u0660-\u0669])"
        )
        // Digit groups, an area code in brackets allowed, joined by single spaces or dashes.
        private val LOCAL = Regex(
            "(?<![\\w+.:/-])(?:\\([0-9\u06f0-\u06f9\u0660-\u0669]{2,5}\\) ?)?[0-9\u06f0-\u06f9\u0660-\u0669]{2,12}(?:[ -][0-9\u06f0-\u06f9\u0660-\u0669]{2,12}){0,4}(?![\\w.:/]|-[0-9\u06f0-\u06f9\u0660-\u0669])"
        )
        private val UUID = Regex("(?<![0-9A-Fa-f-])[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}(?![0-9A-Fa-f-])")
        // Runs of 16 or more token characters (no dots), starting with a letter or digit.
        private val SECRET = Regex("(?<![A-Za-z0-9_+=-])[A-Za-z0-9][A-Za-z0-9_+/=-]{15,}")

        /** Digits contained in [s]. */
        private fun digits(s: String): Int = s.count { it.isDigit() }

        /**
         * The trailing `)` a number match should keep: when the match ends
         * in `)` and holds more `)` than `(`, the last `)` closes something
         * outside the number.
         */
        private fun trailing(s: String): String {
            if (!s.endsWith(")")) return D
            val opens = s.count { it == '(' }
            val closes = s.count { it == ')' }
            return if (opens < closes) ")" else D
        }

        // IPv6-shape check on a candidate match.
        private fun isIpv6(s: String): Boolean {
            // Strip zone id.
            val core = s.substringBefore('%')
            if (core == "::" || core == "::1") return false
            val parts = core.split(':')
            if (parts.any { it.length > 4 }) return false
            // Parts of at most two decimal digits each are not an address.
            if (parts.all { it.length < 3 && it.all { c -> c.isDigit() } }) return false
            val compressed = core.contains("::")
            return if (compressed && parts.count { it.isNotEmpty() } >= 2) true
            else parts.size == 8
        }

        // A token needs both digits and letters; pure hex counts as secret,
        // path-like tokens with short segments don't, the rest by mix of
        // case and digits.
        private fun looksSecret(s: String): Boolean {
            val tok = s.trimEnd('=', '/', '-')
            val hasDigit = tok.any { it.isDigit() }
            val hasAlpha = tok.any { it.isLetter() }
            if (!hasDigit || !hasAlpha) return false
            val allHex = tok.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
            if (allHex) return true
            val slashes = tok.count { it == '/' }
            if (slashes >= 3 && tok.split('/').all { it.length in 1..20 }) return false
            val upper = tok.count { it.isUpperCase() }
            val lower = tok.count { it.isLowerCase() }
            val digits = tok.count { it.isDigit() }
            return (upper > 0 && lower > 0 && digits >= 2) || digits >= tok.length / 4
        }
    }
}
