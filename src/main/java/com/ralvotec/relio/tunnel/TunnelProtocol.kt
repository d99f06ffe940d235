package com.ralvotec.relio.tunnel

import org.json.JSONObject

/**
 * The wire format shared between the app and the shell tunnel engine: every token, path and
 * field name the two sides use lives here.
 */
object TunnelProtocol {

    /** Port range the listener is picked from. */
    const val PORT_MIN = 49_000
    const val PORT_SPAN = 2_000

    const val CMD_START = "start"
    const val CMD_STOP = "stop"
    const val CMD_STATUS = "status"
    const val CMD_QUIT = "quit"

    /** Result states the engine reports. */
    const val IDLE = "idle"
    const val PROBING = "probing"
    const val STARTING = "starting"
    const val ON = "on"
    const val STOPPING = "stopping"
    const val OFF = "off"
    const val FAILED = "failed"
    const val BLOCKED = "blocked"

    /** Reason codes. Short tokens, never sentences. */
    const val WHY_DIED = "died"
    const val WHY_SDK = "sdk"
    const val WHY_PERMISSION = "permission"
    const val WHY_HOTSPOT_GONE = "hotspot-gone"
    const val WHY_HOTSPOT_OFF = "hotspot-off"
    const val WHY_TETHERED = "tethered"
    const val WHY_NO_ROUTE = "no-route"
    const val WHY_HOTSPOT = "hotspot"
    const val WHY_TUN = "tun"
    const val WHY_UPSTREAM_CHANGED = "upstream-changed"
    const val WHY_UPSTREAM = "upstream"
    const val WHY_NO_VPN = "no-vpn"
    const val WHY_API = "api"
    const val WHY_BIND = "bind"
    const val WHY_FAILED = "failed"

    /** Engine's log file. */
    const val LOG = "/data/local/tmp/relio-tunnel.log"
    /**
     * The token is kept out of the command line: the launch shell reads it from stdin and writes
     * it to a per-port file, and the engine is only given that file's path.
     */
    const val TOKEN_PREFIX = "/data/local/tmp/relio-tunnel-"
    const val TOKEN_SUFFIX = ".token"

    /**
     * For example, port 49000 gives /data/local/tmp/relio-tunnel-49000.token.
     */
    fun tokenFile(port: Int): String = "$TOKEN_PREFIX$port$TOKEN_SUFFIX"

    /** Field on a start command carrying the start budget in milliseconds. */
    const val START_BUDGET_KEY = "budgetMs"

    /** Builds a `{"cmd":...}` command line. */
    fun command(cmd: String): String = JSONObject().put("cmd", cmd).toString()

    /** `start` always carries the budget the handler may take. */
    fun startCommand(budgetMs: Long): String =
        JSONObject().put("cmd", CMD_START).put(START_BUDGET_KEY, budgetMs).toString()

    /** The engine side of the field above. Null when it is missing or not positive. */
    fun startBudget(line: JSONObject): Long? {
        // A missing or unparseable field gives -1. That, 0, or any negative value all return null.
        val v = line.optLong(START_BUDGET_KEY, -1L)
        return if (v > 0) v else null
    }

    /**
     * The shell command that launches the engine.
     *
     * [apk] and [pkg] are validated before they are spliced in, so neither can inject shell syntax.
     */
    fun launchCommand(apk: String, pkg: String, port: Int): String {
        require(validPort(port)) { "bad port" }
        require(apk.matches(Regex("[A-Za-z0-9_./=+~-]+"))) { "bad path" }
        require(pkg.matches(Regex("[A-Za-z0-9_.]+"))) { "bad path" }
        val tokenFile = tokenFile(port)
        // Removes old token files, stores the token from stdin with owner-only permissions,
        // rotates the previous log and starts the engine detached from this shell.
        return "rm -f $TOKEN_PREFIX*$TOKEN_SUFFIX; (umask 077; IFS= read -r T; " +
            "echo \"\$T\" > $tokenFile); " +
            "mv -f $LOG $LOG.prev 2>/dev/null; " +
            "(setsid sh -c \"CLASSPATH=$apk exec app_process / $MAIN_CLASS serve $port " +
            "$tokenFile $pkg\" </dev/null >$LOG 2>&1 &); echo started"
    }

    /**
     * The upper end is exclusive, so valid ports are 49000 through 50999.
     */
    fun validPort(port: Int): Boolean = port in PORT_MIN until PORT_MIN + PORT_SPAN
    /**
     * Exactly 32 lowercase hex characters. Uppercase, other lengths and null are rejected.
     */
    fun validToken(token: String?): Boolean = token != null && token.matches(Regex("[0-9a-f]{32}"))

    const val MAIN_CLASS = "com.ralvotec.relio.tunnel.TunnelMain"

    /** One reply from the engine. Unknown fields are ignored, missing numeric fields fall
     * back to 0. */
    data class Report(
        val state: String,
        val why: String? = null,
        val probe: JSONObject? = null,
        val iface: String? = null,
        val upstream: String? = null,
        val vpn: Boolean = false,
        val tcp: Int = 0,
        val udp: Int = 0,
        val bytesIn: Long = 0,
        val bytesOut: Long = 0,
        val refusedNoVpn: Long = 0,
        val refusedRoute: Long = 0,
    ) {
        /**
         * Numeric fields are always written, even when 0. Null text fields are left out, so parse
         * reads them back as null. An empty `why` is written as "" and also comes back as null.
         */
        fun json(): JSONObject = JSONObject().apply {
            put("state", state)
            put("vpn", vpn)
            put("tcp", tcp)
            put("udp", udp)
            put("bytesIn", bytesIn)
            put("bytesOut", bytesOut)
            put("refusedNoVpn", refusedNoVpn)
            put("refusedRoute", refusedRoute)
            if (why != null) put("why", why)
            if (probe != null) put("probe", probe)
            if (iface != null) put("iface", iface)
            if (upstream != null) put("upstream", upstream)
        }

        companion object {
            /**
             * Parse one line into a [Report], or null if it is not a report.
             *
             * Never throws. The text fields are length-bounded, and `state` is matched against
             * the known set; anything unknown becomes [FAILED].
             */
            fun parse(line: String): Report? {
                val json = runCatching { JSONObject(line) }.getOrElse { return null }
                // A reply is recognized by carrying a non-empty state.
                val rawState = json.optString("state").ifEmpty { return null }
                return Report(
                    state = rawState.takeIf { it in states } ?: FAILED,
                    why = json.optString("why").ifEmpty { null }?.take(40),
                    probe = json.optJSONObject("probe"),
                    iface = json.optString("iface").ifEmpty { null }?.take(32),
                    upstream = json.optString("upstream").ifEmpty { null }?.take(32),
                    vpn = json.optBoolean("vpn"),
                    tcp = json.optInt("tcp"),
                    udp = json.optInt("udp"),
                    bytesIn = json.optLong("bytesIn"),
                    bytesOut = json.optLong("bytesOut"),
                    refusedNoVpn = json.optLong("refusedNoVpn"),
                    refusedRoute = json.optLong("refusedRoute"),
                )
            }

            /**
             * Every state constant must be listed here; a state missing from this set parses as
             * FAILED.
             */
            private val states = setOf(IDLE, PROBING, STARTING, ON, STOPPING, OFF, FAILED, BLOCKED)
        }
    }
}
