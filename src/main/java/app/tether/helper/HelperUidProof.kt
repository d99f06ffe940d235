package app.tether.helper

import android.net.Uri
import java.util.concurrent.TimeUnit

/**
 * Hands a proof to RELIO's own provider (`<pkg>.helper-proof`, method `proof`):
 * directly through a ContentResolver while that works, otherwise through
 * `/system/bin/content call`.
 */
object HelperUidProof {

    /** The authority of the package's proof provider. */
    fun authority(pkg: String): String = "$pkg.helper-proof"

    /** The authority is built from this value, so only a package-format name passes. */
    private val PACKAGE = Regex("""^[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z][A-Za-z0-9_]*)+$""")
    /**
     * At most 200 characters and at least two dot-separated segments: "a.b" passes, "ab" fails.
     */
    fun validPackage(pkg: String?): Boolean = pkg != null && pkg.length <= 200 && PACKAGE.matches(pkg)

    /** Cap on the `content` fallback. */
    const val CONTENT_MS = 6_000L

    /** Whether the provider is still called directly; cleared after its first failure. */
    @Volatile private var direct = true

    fun deliver(pkg: String, proof: ByteArray): Boolean {
        // The proof travels as hex text in the call's String arg.
        val hex = HelperAuth.hex(proof)
        val uri = "content://${authority(pkg)}"
        if (direct) {
            try {
                // Success means only that the call returned without throwing; the returned Bundle
                // is not inspected.
                ShellEnv.context.contentResolver.call(Uri.parse(uri), METHOD, hex, null)
                return true
            } catch (t: Throwable) {
                // After one failure every later delivery in this process goes through the
                // subprocess.
                direct = false                          // decided once, never retried
                ShellEnv.log("uid proof: RELIO's provider could not be called directly " +
                             "(${t.javaClass.simpleName}): through `content` from now on")
            }
        }
        return try {
            val p = ProcessBuilder("/system/bin/content", "call", "--uri", uri,
                "--method", METHOD, "--arg", hex)
                .redirectErrorStream(true).start()
            // A hung `content` is killed after CONTENT_MS (6 s) and counts as not delivered.
            if (!p.waitFor(CONTENT_MS, TimeUnit.MILLISECONDS)) {
                p.destroyForcibly()
                ShellEnv.log("uid proof: `content` did not finish within " +
                             "${CONTENT_MS / 1000} s")
                return false
            }
            // stderr is merged in, so error text printed by `content` is visible to the checks
            // below.
            val out = p.inputStream.bufferedReader().readText()
            // refused when `content` exits non-zero or prints an exception or error
            (p.exitValue() == 0 && "Exception" !in out && "Error" !in out).also { ok ->
                if (!ok) ShellEnv.log("uid proof: `content` was refused: ${out.trim().take(160)}")
            }
        } catch (t: Throwable) {
            ShellEnv.log("uid proof: `content` failed: ${t.javaClass.simpleName}")
            false
        }
    }

    const val METHOD = "proof"
}
