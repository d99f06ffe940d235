package app.tether.link

/**
 * [TEST-MODE] Pure guards deciding which automation commands may run.
 */
object TestGuards {
    /** A number the automation may touch: "1000000000" plus one digit 1-9,
     *  with or without a leading '+'; whitespace is ignored. */
    private val testNumber = Regex("""\+?1000000000[1-9]""")
    /**
     * Must match the whole string: "+1 000 000 0005" passes once spaces go, "10000000000" fails.
     */
    fun isTestNumber(n: String) = testNumber.matches(n.filterNot(Char::isWhitespace))

    /** fake.call admission: allowed when no linked kind is an iPhone, or when
     *  an iPhone is explicitly allowed. */
    fun fakeCallAllowed(linkedKinds: Collection<String>, allow: String?): Boolean =
        "iphone" !in linkedKinds || allow == "iphone"

    // Call-control commands that target the phone's live call.
    val callControls = setOf("call.answer", "call.take", "call.reject",
                             "call.end", "call.hold", "call.dtmf", "selftest")

    // Switches net.set may change.
    private val netSwitches = setOf("data", "hotspot", "bt", "dataSub",
                                    "share", "airplane", "rat")

    /**
     * Which call-control commands may run on a dry-run line. Anything that is
     * not dry or not a call control passes.
     *  - answer: only when every active call is a test call and the caller is a test number,
     *  - take/selftest: only when every active call is a test call,
     *  - the rest: only when the caller is a test number.
     */
    fun callControlAllowed(
        dry: Boolean,
        t: String,
        activeAreTest: List<Boolean>,
        cidIsTest: Boolean,
    ): Boolean {
        // Every non-dry command and every non-call command passes.
        if (!dry || t !in callControls) return true
        // all{} is true on an empty list, so the isNotEmpty check stops "no active call" from
        // counting as all test.
        val allTest = activeAreTest.isNotEmpty() && activeAreTest.all { it }
        return when (t) {
            "call.answer" -> allTest && cidIsTest
            "call.take", "selftest" -> allTest
            else -> cidIsTest
        }
    }

    /** Whether a link receives broadcasts: it must be up and admitted, and
     *  either real, unrestricted, of the only allowed kind, or dry. */
    fun receivesBroadcasts(
        up: Boolean,
        admitted: Boolean,
        onlyKind: String?,
        kind: String,
        dry: Boolean,
        real: Boolean = false,
    ): Boolean = up && admitted && (real || onlyKind == null || kind == onlyKind || dry)

    /** The switch a non-dry net.set command may change, or null. */
    fun netSwitch(t: String, dry: Boolean, what: String?): String? =
        if (t == "net.set" && !dry && what in netSwitches) what else null

    /**
     * True only for an iPhone link with a valid address whose label is not "memory".
     */
    fun holdsLe(label: String, kind: String, addressValid: Boolean): Boolean =
        label != "memory" && kind == "iphone" && addressValid

    /**
     * && binds tighter: transportDry || (dryRun && admitted).
     */
    fun isDry(transportDry: Boolean, dryRun: Boolean, admitted: Boolean): Boolean =
        transportDry || dryRun && admitted

    /** How long an "only" setting stays active after it was set. */
    const val ONLY_MS = 30 * 60_000L
    /**
     * 30 × 60,000 = 1,800,000 ms; the test is strict, so the setting is already inactive at
     * exactly that age.
     */
    fun onlyActive(setAt: Long, now: Long) = now - setAt < ONLY_MS
}
