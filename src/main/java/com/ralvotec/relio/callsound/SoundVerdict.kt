package com.ralvotec.relio.callsound

import app.tether.helper.CallFwd
import app.tether.helper.MethodOrder
import com.ralvotec.relio.RelioHealth
import com.ralvotec.relio.callsound.MethodEvidence.Sign
import org.json.JSONObject

// One struct for the user-facing call-sound verdict: make() turns the session state and the
// method evidence into a Status. Pure Kotlin, zero Android types: the gate bools arrive
// pre-evaluated in Input. Reads the EFFECTIVE ledger only (MethodEvidence.effective).
object SoundVerdict {

  /**
   * The wire strings are what json() writes, so renaming one changes the emitted output.
   */
  enum class Token(val wire: String) {
    WORKS("works"), LIKELY("likely"), UNTESTED("untested"), DOUBT("doubt"), ONE_WAY("one-way"),
    SETUP("setup"), STOPPED("stopped"), STARTING("starting"), UNAVAILABLE("unavailable"),
    TESTING("testing")
  }

  enum class Leg(val wire: String) { PROVEN("proven"), FAILED("failed"), UNKNOWN("unknown") }
  /** Which party heard the call. */
  enum class By(val wire: String) {
    PERSON("person"), IPHONE_MIC("iphone-mic"), ANDROID_MIC("android-mic"), NONE("none")
  }

  data class Running(val step: Int, val of: Int)

  /** Compact wire fields: the token plus `by`/`method`/`up`/`down`, so second-leg truth is part of
   *  the one struct. */
  data class Status(
    val token: Token,
    val why: String? = null,
    val at: Long? = null,
    val by: By? = null,
    val method: String? = null,
    val up: Leg? = null,
    val down: Leg? = null,
    val running: Running? = null
  ) {
    /** The wire fields as JSON. */
    fun json(): JSONObject {
      // A debugging setup code is shown as stopped.
      val shown = if (why == "call-sound-debugging") Token.STOPPED else token
      val o = JSONObject().put("token", shown.wire)
      why?.let { o.put("why", RelioHealth.onWire(it)) }
      at?.let { o.put("at", it) }
      by?.let { o.put("by", it.wire) }
      method?.let { o.put("method", it) }
      up?.let { o.put("up", it.wire) }
      down?.let { o.put("down", it.wire) }
      running?.let { o.put("running", JSONObject().put("step", it.step).put("of", it.of)) }
      return o
    }
  }

  /** Everything make() needs - NO Android type, NO service reference: the gates arrive as plain
   *  values. */
  data class Input(
    val state: String,
    // The state code; also carried as `why` on STOPPED and SETUP.
    val code: String? = null,
    val running: Running? = null,
    // The TESTING transient rides in its own field; by default it is set whenever `running` is.
    val testing: Boolean = running != null,
    val first: String? = null,
    val methods: List<String> = emptyList(),
    val context: MethodEvidence.Context? = null,
    val rows: List<MethodEvidence.Evidence> = emptyList(),
    val now: Long = 0,
    // The one exception to `state == starting => Starting`: a standby session must not render as
    // setup-in-progress.
    val standby: Boolean = false,
    // The PRE-EVALUATED gates, carried as bools so this file stays free of Android checks.
    val airGate: Boolean = false,
    val airIphoneGate: Boolean = false,
    val twinGate: Boolean = false,
    val fwdGate: Boolean = false
  )

  fun make(i: Input): Status {
    // The testing verdict wins everything.
    if (i.testing) return Status(Token.TESTING, running = i.running)
    /**
     * Unsupported outranks every state code, including stopped and setup codes.
     */
    if (i.state == "unsupported") return Status(Token.UNAVAILABLE)
    // A stopped session shows STOPPED only after testing and unsupported were ruled out above.
    if (i.code == "call-sound-stopped" || i.code == "call-sound-restart") {
      return Status(Token.STOPPED, why = i.code)
    }
    /**
     * "call-sound-usb-off" is not a setup problem once the state is "ready". That case falls
     * through to the starting check and then to the evidence.
     */
    if (i.code in SETUP_CODES && !(i.code == "call-sound-usb-off" && i.state == "ready")) {
      return Status(Token.SETUP, why = i.code)
    }
    // A pairing in flight reads Starting - except a STANDBY session's starting state.
    if (i.state == "pairing" || (i.state == "starting" && !i.standby)) return Status(Token.STARTING)
    return evidence(i)
  }

  /** Whether this evidence proves the far end heard the call, given the pre-evaluated gates. */
  fun farEnd(ev: MethodEvidence.Evidence, i: Input): Boolean = when (ev.outcome) {
    MethodEvidence.Outcome.HOLD_HEARD, MethodEvidence.Outcome.DIGITS_HEARD,
    MethodEvidence.Outcome.OWNER_YES -> true
    MethodEvidence.Outcome.TWIN_HEARD -> i.twinGate
    // An air-heard row needs the gate for its listener. When its route is a call-forward method,
    // the forward gate must also hold.
    MethodEvidence.Outcome.AIR_HEARD ->
      (if (MethodEvidence.listenerOf(ev) == Listener.IPHONE_MIC) i.airIphoneGate else i.airGate) &&
        (i.fwdGate || !CallFwd.isMethod(ev.route))
    else -> false
  }

  // ---- the classifier, EFFECTIVE rows only --------------------------------------------------------

  private fun by(e: MethodEvidence.Evidence): By = when (e.outcome) {
    MethodEvidence.Outcome.HOLD_HEARD, MethodEvidence.Outcome.DIGITS_HEARD,
    MethodEvidence.Outcome.OWNER_YES, MethodEvidence.Outcome.OWNER_NO,
    MethodEvidence.Outcome.HOLD_NONE, MethodEvidence.Outcome.DIGITS_NONE -> By.PERSON
    MethodEvidence.Outcome.TWIN_HEARD -> By.ANDROID_MIC
    MethodEvidence.Outcome.AIR_HEARD ->
      if (MethodEvidence.listenerOf(e) == Listener.IPHONE_MIC) By.IPHONE_MIC else By.ANDROID_MIC
    else -> By.NONE
  }

  private const val CAPTURE = "capture:"
  // Codes that report a setup problem.
  private val SETUP_CODES = setOf(
    "call-sound-off", "call-sound-repair", "call-sound-wifi",
    "call-sound-debugging", "call-sound-network", "call-sound-key", "call-sound-usb-off"
  )

  private fun evidence(i: Input): Status {
    val context = i.context
    // Project and scope together: only counting rows (or a waiting row on the first route) from
    // this context take part.
    val effective = MethodEvidence.effective(i.rows).filter { ev ->
      (MethodEvidence.counts(ev) || (AirFwd.waits(ev) && ev.route == i.first)) && evidenceHere(context, i, ev)
    }
    // Routes with the "capture:" prefix are leg-2 evidence. They never name, prove or taint the
    // method route.
    val method = effective.filterNot { it.route.startsWith(CAPTURE) }
    val leg2 = effective.filter { it.route.startsWith(CAPTURE) }
    val leg2Positive = leg2.any { it.outcome.sign == Sign.POSITIVE }
    // A hold-test capture miss is never a leg-2 failure.
    val leg2Negative = leg2.any {
      // Any positive capture row makes leg 2 PROVEN even if capture misses also exist, because the
      // check on the next line tests positive first.
      it.outcome == MethodEvidence.Outcome.CAPTURE_NONE && it.source != "hold-test"
    }
    val leg2Up = if (leg2Positive) Leg.PROVEN else if (leg2Negative) Leg.FAILED else Leg.UNKNOWN
    // With no context, or when classify has no klass, a method counts as UNTRIED, never as FAILED.
    val klassOf: (String) -> MethodOrder.Klass = { m ->
      (if (context != null) MethodEvidence.classify(m, context, i.rows, i.now).klass else null)
        ?: MethodOrder.Klass.UNTRIED
    }

    // The given first route, else the newest far-end proven one, else the newest positive one.
    val route = i.first ?: method.filter { farEnd(it, i) }.maxByOrNull { it.at }?.route
      ?: method.filter { it.outcome.sign == Sign.POSITIVE }.maxByOrNull { it.at }?.route
    val letter = MethodLetters.of(route)
    // If route is null, no row matches it, so proof is null and only the doubt and likely paths
    // remain.
    val proof = method.filter { it.route == route && farEnd(it, i) }.maxByOrNull { it.at }
    // Tainters: any far-end NEGATIVE newer than the proof on the same route; without a proof also
    // an OWNER_NO on another route, unless a newer positive exists on this route.
    val low = method.filter { it.outcome.sign == Sign.NEGATIVE && it.outcome.farEnd }
    // Long.MIN_VALUE means that without a proof every far-end negative is newer. For example, with
    // a proof at 100 on route A, a negative at 120 on A taints it, but an OWNER_NO at 150 on route
    // B does not.
    val taint = low.filter { ev ->
      ev.at > (proof?.at ?: Long.MIN_VALUE) && (ev.route == route || (proof == null &&
        ev.outcome == MethodEvidence.Outcome.OWNER_NO &&
        method.none { it.route == route && it.outcome.sign == Sign.POSITIVE && it.at > ev.at }))
    }.maxByOrNull { it.at }

    // A proof with no newer tainter renders WORKS.
    if (proof != null && taint == null) {
      return Status(Token.WORKS, at = proof.at, by = by(proof), method = letter, up = Leg.PROVEN, down = leg2Up)
    }

    // Every method was tried on this chain and either classified FAILED or has a far-end negative.
    val tested = method.map { it.route }.toSet()
    // all() on an empty i.methods is true, so the non-empty check keeps allFailed false when no
    // methods are listed.
    val allFailed = i.methods.isNotEmpty() && i.methods.all { r ->
      r in tested && (klassOf(r) == MethodOrder.Klass.FAILED || low.any { it.route == r })
    }

    // Doubt, or one-way when every method failed, no far-end proof still stands and leg 2 is
    // proven.
    if (taint != null) {
      // A far-end proof on any route that has no newer negative on that same route blocks the
      // FAILED up leg.
      val known = method.any { farEnd(it, i) && low.none { l -> l.route == it.route && l.at > it.at } }
      // One-way is only claimed when leg 2 was actually heard; otherwise this reads as doubt.
      if (allFailed && !known && leg2Up == Leg.PROVEN) {
        return Status(
          Token.ONE_WAY, at = taint.at, method = letter,
          up = Leg.FAILED, down = leg2Up
        )
      }
      val upr = if (allFailed && !known) Leg.FAILED else Leg.UNKNOWN
      return Status(
        Token.DOUBT, at = taint.at, by = by(taint), method = letter,
        up = upr, down = leg2Up
      )
    }

    val positives = method.filter { it.outcome.sign == Sign.POSITIVE }
    // With no positive on the chosen route, the strongest positive on any route is used. Equal
    // strengths go to the newest.
    val likely = (method.filter { it.route == route && it.outcome.sign == Sign.POSITIVE }.ifEmpty { positives })
      .maxWithOrNull(compareBy({ it.strength }, { it.at }))
    if (likely != null) {
      // A heard row on the route names the transducer in preference to the strongest positive.
      val pair = method.filter { it.route == route &&
        (it.outcome == MethodEvidence.Outcome.AIR_HEARD || it.outcome == MethodEvidence.Outcome.TWIN_HEARD) }
        .maxByOrNull { it.at }
      val ev = pair ?: likely
      // A person-heard or unnamed source is reported as NONE, so `by` on LIKELY only ever names a
      // microphone.
      val who = by(ev).takeUnless { it == By.NONE || it == By.PERSON } ?: By.NONE
      // Strength 2+ that is not waiting proves the up leg.
      val up = if (ev.strength >= 2 && !AirFwd.waits(ev)) Leg.PROVEN else Leg.UNKNOWN
      return Status(
        Token.LIKELY, at = ev.at, by = who, method = letter, up = up, down = leg2Up
      )
    }

    // Qualifying negatives with every method classified FAILED and leg 2 proven: one-way.
    val chainT = method.filter { it.outcome.sign == Sign.NEGATIVE && it.outcome.qualifies }
    // The non-empty check matters because all() would pass on an empty method list.
    if (chainT.isNotEmpty() && i.methods.isNotEmpty() &&
      i.methods.all { klassOf(it) == MethodOrder.Klass.FAILED } && leg2Up == Leg.PROVEN
    ) {
      return Status(
        Token.ONE_WAY, at = chainT.maxOf { it.at }, method = letter,
        up = Leg.FAILED, down = leg2Up
      )
    }

    // Untested: an UNKNOWN leg 2 renders as no facts.
    return Status(
      Token.UNTESTED, method = letter,
      up = if (leg2Up != Leg.UNKNOWN) Leg.UNKNOWN else null,
      down = if (leg2Up != Leg.UNKNOWN) leg2Up else null
    )
  }

  /** Admits current rows at the SAME or NEAR level, and FIRMWARE-level rows only when they are
   *  positive with strength 3 or more. */
  private fun evidenceHere(context: MethodEvidence.Context?, i: Input, ev: MethodEvidence.Evidence): Boolean {
    // Without a context nothing is admitted.
    if (context == null) return false
    val level = MethodEvidence.level(ev, context)
    if (!MethodEvidence.current(ev, context, i.now)) return false
    return level == MethodEvidence.Level.SAME || level == MethodEvidence.Level.NEAR ||
      (level == MethodEvidence.Level.FIRMWARE && ev.outcome.sign == Sign.POSITIVE && ev.strength >= 3)
  }
}
