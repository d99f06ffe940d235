package com.ralvotec.relio.callsound

import app.tether.TetherApp
import com.ralvotec.relio.RelioCallVerdicts
import com.ralvotec.relio.RelioDiagBundles
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object HoldTest {

  private class Runner(
    private val app: TetherApp,
    private val sim: CallSoundTest.Sim,
    private val consentAt: Long,
    private val st: HoldState,
    private val pick: CallSoundTest.SimPick?,
    private val micRun: MicCheckRun) : Thread(), CallSoundTest.Owner {

    /**
     * Volatile because this runner is its own thread and these fields may be written from another.
     */
    @Volatile
    private var aborted: CallSoundTestGate.Abort? = null
    private var answerBy: String? = null
    private var callStartedAt = 0L
    private var controlFailed = false
    private var controlTried = false
    private var dialedAt = 0L
    private var digits: Pair<String, HoldProbe.Digits>? = null
    private var down: HoldProbe.Down? = null
    private var downNote: Pair<String, String>? = null
    @Volatile
    private var endBy: String? = null
    private var net: RelioCallVerdicts.Net? = null
    @Volatile
    private var clock: HoldProbe.Clock? = null
    private val rounds: ArrayList<Round> = ArrayList()
    private var downCapture = ""
    private var micStill: Set<String>? = null

    /** One evidence row for the hold test; the seen time defaults to [at]. */
    private fun finishRow(
      at: Long,
      net: RelioCallVerdicts.Net,
      method: String,
      outcome: MethodEvidence.Outcome,
      layer: String,
      capture: String,
      seenAt: Long = at
    ): MethodEvidence.Evidence = MethodEvidence.Evidence(
      seenAt, net.key.model, net.key.fingerprint, net.key.line, net.mccmnc, net.slot, net.rat, net.key.domain,
      "out", method, layer, capture, outcome, outcome.strength, "hold-test", 1, versionCode(),
      callStartedAt, Listener.HOLD.wire
    )

    /** The method this phone keeps, when it differs from the one that passed. */
    private fun finishKeeps(net: RelioCallVerdicts.Net?, last: Map<String, Round>, outcome: String): String? {
      if (net == null) return null
      // Candidates are rounds judged NONE or MISROUTED. When nothing passed, every round that is
      // not UNCLEAR also counts.
      val kept = CallSoundMethods.keeps(app, net, last.values.filter { round ->
        round.verdict == FieldTest.Verdict.NONE || round.verdict == FieldTest.Verdict.MISROUTED ||
          (outcome == "none-passed" && round.verdict != FieldTest.Verdict.UNCLEAR)
      }.map { it.method }.toSet())
      // Null when keeps finds nothing or agrees with the method that passed, so only a differing
      // method is reported.
      if (kept != null && kept != st.passed) return kept
      return null
    }

    @Throws(JSONException::class)
    private fun finishRoutes(last: Map<String, Round>): JSONArray = JSONArray(rounds.map { round ->
      val row = (round.timeline ?: JSONObject()).put("method", round.method).put("verdict", round.verdict.wire)
        .put("outcome", round.outcome?.wire ?: JSONObject.NULL).put("layer", round.layer)
        .put("capture", round.capture).put("why", round.why.take(180))
      if (st.a11y) row.put("a11yToggle", true)
      // Identity, not equality: keeps and fault go only on the round that last ran for its method,
      // even when earlier rounds hold equal values.
      if (last[round.method] === round) {
        st.keeps?.let { row.put("keeps", it) }
        if (st.fault) row.put("fault", "not-played")
      }
      // The down-step note belongs only to the last round of its method.
      val note = downNote?.takeIf {
        // This last() cannot throw, because the round itself always matches its own method.
        it.first == round.method && rounds.last { r -> r.method == round.method } === round
      }
      if (note != null) {
        row.put("downNote", note.second)
        st.downWhy?.let { row.put("downWhy", it) }
      }
      row
    })

    @Throws(JSONException::class)
    private fun upload(result: String) {
      val net = net
      val a11yNote = if (st.a11y) listOf("holds from an accessibility action, not touch-timed") else emptyList()
      val results = rounds.mapIndexed { i, round ->
        // The down-step note belongs only to the last round of its method.
        val note = downNote?.takeIf {
          it.first == round.method && rounds.last { r -> r.method == round.method } === round
        }?.second
        FieldTest.Result(
          round.method, round.verdict, i, net?.mccmnc ?: sim.mccmnc, net?.rat ?: "", sim.slot, "out",
          FieldTest.Line.OWNER, round.layer, round.capture, round.routedType,
          p = round.score?.p ?: -1.0,
          outcome = round.outcome?.wire ?: "",
          notes = listOf(round.why.take(180)) + listOfNotNull(note) + a11yNote,
          timeline = round.timeline
        )
      }
      // Not-allowed entries start their index at results.size, so indices carry on after the
      // tested rounds.
      val all = results + AirPlan.notAllowed(helper.hello, results.size)
      val extra = JSONObject()
      clock?.let { extra.put("clockRttMs", it.rttMs).put("clockSpreadMs", it.spreadMs) }
      if (down != null) extra.put("downStep", "heard")
      if (downCapture.isNotEmpty()) extra.put("capture", downCapture)
      digits?.let { extra.put("digits", it.second.wire) }
      if (controlFailed) extra.put("controlHeld", true)
      val guess = CallSoundTest.guess()
      val fieldRun = FieldTest.Run(
        st.run, FieldTest.Line.OWNER, net?.mccmnc ?: sim.mccmnc, net?.rat ?: "", net?.key?.domain ?: "",
        sim.slot, result, aborted?.wire ?: "", if (dialedAt > 0L) 1 else 0,
        (now() - dialedAt.coerceAtLeast(consentAt)) / 1000, st.passed, guess.family, guess.basis, st.from,
        down?.heard, if (controlTried) !controlFailed else null, "hold", extra, sim.carrierId,
        pick?.count ?: -1, pick?.by, answerBy, endBy
      )
      val (report, rows) = FieldTest.part(fieldRun, micRun.report(all, !controlFailed, micStill, net))
      st.sharingOff = !RelioDiagBundles.enabled(app.prefs)
      st.case = RelioDiagBundles.fieldResult(app, report, rows)
    }

    /**
     * Any failure looking up the package gives version 0 rather than stopping the upload.
     */
    private fun versionCode(): Long = runCatching {
      app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
    }.getOrDefault(0L)
  }

  private class UpFrame(val pcm: ShortArray)

}
