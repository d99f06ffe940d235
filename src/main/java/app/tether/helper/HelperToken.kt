package app.tether.helper

import java.io.File

/**
 * The secret that lets the app talk to the helper at all: 32 lowercase hex digits,
 * handed over through a per-port file that is deleted as soon as it is read.
 */
object HelperToken {

    /** Where the token files live by default. */
    const val DIR = "/data/local/tmp"

    /**
     * Anchored: exactly 32 lowercase hex digits, so uppercase letters or inner spaces fail.
     */
    private val TOKEN = Regex("^[0-9a-f]{32}$")

    /** The token file for [port]. */
    fun path(port: Int, dir: String = DIR): String = "$dir/relio-helper-$port.token"

    fun valid(token: String?): Boolean = token != null && TOKEN.matches(token)

    /** Shell fragment: drop every stale token file, then deposit the token (read from
     *  stdin) in this port's file, readable by its owner only. */
    fun fromStdin(port: Int, dir: String = DIR): String =
        "rm -f $dir/relio-helper-*.token; " +
        "(umask 077; IFS= read -r T; echo \"\$T\" > ${path(port, dir)}); "

    /** Take the token and delete the file. null on any flaw -- never a guess. */
    fun take(file: File): String? {
        val t = runCatching { file.readText().trim() }.getOrNull()
        // The file is deleted even when its content is invalid or unreadable, so it is never read
        // twice.
        runCatching { file.delete() }
        return if (valid(t)) t else null
    }

    /** The token for serve time. Only a token file path under /data/local/tmp is
     *  accepted -- the token itself is never taken as an argument. */
    fun forServe(arg: String): String {
        // Only this prefix and suffix with no ".." pass; anything else throws
        // IllegalArgumentException.
        require(arg.startsWith("/data/local/tmp/relio-helper-") &&
            arg.endsWith(".token") && ".." !in arg) {
            "the helper token is read from its file, never an argument"
        }
        // An empty, invalid or unreadable file throws IllegalStateException instead of returning a
        // token.
        return take(File(arg)) ?: error("no helper token in $arg")
    }
}
