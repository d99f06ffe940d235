package com.ralvotec.relio.tunnel

import app.tether.helper.HelperUidProof
import app.tether.helper.ShellEnv
import java.io.File
import kotlin.system.exitProcess
import org.json.JSONObject

/** CLI entry: `serve <port> <token_file> <pkg>` -> socket protocol forever.
 *
 *  The session token is read from the tunnel's own token file, which this side deletes as
 *  soon as it reads it. The token is never an argv argument.
 *  There is no token-less mode: `serve` fails unless a valid token file exists.
 */
internal object TunnelMain {

    @JvmStatic
    fun main(args: Array<String>) {
        // getOrNull keeps a short argv from throwing, so every bad shape ends at the single usage
        // exit below.
        val port = args.getOrNull(1)?.toIntOrNull()
        val path = args.getOrNull(2)
        val pkg = args.getOrNull(3)
        if (args.size != 4 || args[0] != "serve" || port == null ||
            !TunnelProtocol.validPort(port) || path == null || pkg == null ||
            !HelperUidProof.validPackage(pkg)
        ) {
            TunnelLog.log("usage: serve <port 49000\u201350999> <token file> <package>")
            exitProcess(2)
        }
        // Reached only after the arguments validate, so a bad invocation leaves the token file
        // untouched.
        val token = takeToken(path, port)
        if (token == null) {
            // Fail closed: no valid token -> no socket at all.
            TunnelLog.log(
                "no valid token in $path: not starting (the token is read from the tunnel's " +
                    "own file, never an argument)"
            )
            exitProcess(2)
        }
        // Exit code 2 means bad input or no token; 1 means a failure while setting up or serving,
        // ShellEnv.init included.
        try {
            ShellEnv.init()
            TunnelServer(port, token, pkg).serveForever()
        } catch (t: Throwable) {
            TunnelLog.log("fatal: " + t.stackTraceToString())
            exitProcess(1)
        }
    }

    /**
     * True iff [port] is valid and [path] is exactly the token file
     * [TunnelProtocol.tokenFile] computes for it.
     */
    internal fun tokenFileAllowed(path: String, port: Int): Boolean =
        TunnelProtocol.validPort(port) && path == TunnelProtocol.tokenFile(port)

    /**
     * Read a session token from the tunnel's own file, then delete the file, whether or
     * not the token parses. Returns the token, or null if none is valid.
     */
    private fun takeToken(path: String, port: Int): String? {
        // Only the exact computed path is accepted; any other path is neither read nor deleted.
        if (!tokenFileAllowed(path, port)) return null
        val file = File(path)
        // trim drops a trailing newline or spaces before validation.
        val token = runCatching { file.readText().trim() }.getOrNull()
        // Deleted even if the read failed or the content is invalid, so one attempt consumes the
        // file.
        runCatching { file.delete() }
        return token?.takeIf { TunnelProtocol.validToken(it) }
    }

    /** What a peer asked of us: the verb, and the budget for the session (only `start` carries one). */
    data class Command(val cmd: String?, val budgetMs: Long?)

    /**
     * Parse one framed request line. A line that is not a JSON object yields a null verb
     * (and no budget); an empty `cmd` is also a null verb.
     */
    internal fun command(line: String): Command {
        val obj = try {
            JSONObject(line)
        } catch (_: Exception) {
            return Command(null, null)
        }
        /**
         * optString gives "" for a missing key; that and an empty value both become a null verb.
         */
        val cmd = obj.optString("cmd").ifEmpty { null }
        val budget = if (cmd == "start") TunnelProtocol.startBudget(obj) else null
        return Command(cmd, budget)
    }
}
