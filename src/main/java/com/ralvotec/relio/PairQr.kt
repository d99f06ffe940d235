package com.ralvotec.relio

import java.security.SecureRandom

/**
 * Names, passwords and the QR text for pairing by code.
 */
object PairQr {
    /** Lowercase letters and digits without i, l, o, 0 and 1. */
    const val ALPHABET = "abcdefghjkmnpqrstuvwxyz23456789"

    /** The shape of a name made by [name]. */
    private val name = Regex("^relio-[$ALPHABET]{6}$")

    /** The only characters allowed in the QR text's name and password. */
    private val safe = Regex("^[a-z0-9-]+$")

    /** A six-character name and a twelve-character password. */
    fun name(random: SecureRandom): String = "relio-" + pick(6, random)
    fun password(random: SecureRandom): String = pick(12, random)

    fun text(name: String, password: String): String {
        // ';' and ':' separate the fields in this text, so only a-z, 0-9 and '-' are let through.
        require(safe.matches(name) && safe.matches(password)) { "not safe in a QR" }
        return "WIFI:T:ADB;S:$name;P:$password;;"
    }

    /** The offer name in a service name, with a trailing " (n)" removed, or null if it is not one. */
    fun base(service: String): String? {
        // Strips a " (n)" of one to three digits, so "relio-abc234 (2)" becomes "relio-abc234".
        val bare = service.replace(Regex(" \\(\\d{1,3}\\)$"), "")
        return if (name.matches(bare)) bare else null
    }

    /** Whether the service name starts with "studio-". */
    fun foreign(service: String): Boolean = service.startsWith("studio-")

    /**
     * Each character is drawn on its own from the 31 in ALPHABET.
     */
    private fun pick(length: Int, random: SecureRandom): String =
        (1..length).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
}
