/*
 * Lets the user pick a topic, build a diagnostic bundle, optionally inspect it, and queue it for
 * sending, then tracks the reports that result. Bundle work and report reads run on background
 * threads and return to the UI thread, where the preparing, sending and retrying flags gate the
 * buttons. Each result ends in host.changed(), so update() redraws everything from the shared
 * fields. After a send, read() polls every second while the page is shown, until the sent report
 * is listed and every report has settled. The footer, the open-report list, and the copy and retry
 * rows all follow whichever case current() picks.
 */
package com.ralvotec.relio.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import app.tether.R

import com.ralvotec.relio.DiagQueue
import com.ralvotec.relio.DiagnosticBundle
import com.ralvotec.relio.RelioCallReports
import com.ralvotec.relio.RelioDiagBundles
import com.ralvotec.relio.RelioLogRing
import com.ralvotec.relio.ReportState
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.TermsSheet

class SendReportPage(host: SettingsHost, private val from: String = OTHER) :
  SettingsPage(host) {

  companion object {
    const val OTHER = "other"
    const val SOUND = "sound"

    private const val PREVIEW_CHARS = 60_000
    private const val READ_MS: Long = 1_000

    /**
     * Insertion order fixes the order of the topic rows built in build().
     */
    val TOPICS: LinkedHashMap<String, Int> = linkedMapOf(
      SOUND to R.string.st_call_sound,
      "calls" to R.string.mn_calls_ringing,
      "texts" to R.string.st_pg_texts,
      "connection" to R.string.st_connection,
      "files" to R.string.mn_photos_files,
      "internet" to R.string.rd_internet_vpn,
      OTHER to R.string.rd_something_else,
    )
  }

  /**
   * An unknown from value falls back to OTHER.
   */
  private var topic = if (from in TOPICS) from else OTHER

  /**
   * Each topic key is paired with its row, so update() can mark the selected one.
   */
  private val topics = ArrayList<Pair<String, SettingsUi.Row>>()

  private var openRows: List<Pair<String, SettingsUi.Row>> = emptyList()

  private lateinit var send: SettingsUi.Row

  private var preparing = false
  private var sending = false

  private var retrying = false

  /**
   * Case this page queued. While it is non-null, the topic and action sections stay hidden; take()
   * clears it when that report fails and offers no retry.
   */
  private var sent: String? = null

  /**
   * Case the user tapped in the open list; current() honours it only while that report is still
   * open.
   */
  private var chosen: String? = null

  private var prepared: RelioDiagBundles.Prepared? = null

  /**
   * String resource of the last prepare or send error, shown first in the footer.
   */
  private var failed: Int? = null

  private lateinit var parts: LinearLayout

  private var revealed = false
  private lateinit var preview: LinearLayout
  private lateinit var see: SettingsUi.Row
  private lateinit var foot: TextView

  private lateinit var about: LinearLayout
  private var aboutHeader: View? = null

  private lateinit var actions: LinearLayout
  private lateinit var open: LinearLayout
  private var openHeader: View? = null
  private lateinit var done: LinearLayout
  private lateinit var again: SettingsUi.Row
  private lateinit var copy: SettingsUi.Row
  private var shown = false
  private val main = Handler(Looper.getMainLooper())
  /**
   * reading stops fetches from overlapping; look is the delayed poll that onHidden() cancels.
   */
  private var reading = false
  private val look = Runnable { read() }

  private var reports: List<ReportState.Report> = emptyList()

  override val key = "report:$from"

  override fun title() = s(R.string.rd_send_report)

  override fun build() {
    about = ui.section(s(R.string.rd_report_about))
    aboutHeader = headerOf(about)
    // Switching topic drops the prepared bundle, since prepare() logs the topic before building,
    // so the next see or send builds a fresh one. Taps during work, or on the current topic, are
    // ignored.
    for (v in TOPICS.keys) topics += v to ui.choiceRow(about, s(TOPICS.getValue(v)), false) {
      if (preparing || sending || v == topic) return@choiceRow
      topic = v
      prepared = null
      failed = null
      revealed = false
      parts.removeAllViews()
      preview.removeAllViews()
      host.changed()
    }
    actions = ui.section(null)
    see = ui.textButtonRow(actions, s(R.string.rd_see_what_is_sent)) {
      // The first tap builds the bundle and reveals it only if building succeeds; later taps just
      // toggle the preview.
      if (prepared == null) prepare { revealed = true } else {
        revealed = !revealed
        host.changed()
      }
    }
    send = ui.textButtonRow(actions, s(R.string.dg_send)) {
      // Sending waits for the terms to be accepted, and builds the bundle first when none is
      // ready.
      TermsSheet.whenAccepted(activity) {
        if (prepared == null) prepare { send() } else send()
      }
    }
    foot = footer("")
    foot.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
    parts = ui.section(null)
    preview = ui.section(null)
    show(false, parts, preview)
    open = ui.section(s(R.string.dg_open_title))
    openHeader = headerOf(open)
    show(false, open, openHeader)
    done = ui.section(null)
    copy = ui.textButtonRow(done, s(R.string.action_copy)) {
      // Copies the case code of current(). Nothing happens without a case, and a clipboard failure
      // is swallowed, leaving the label unchanged.
      val case = current()?.let(DiagnosticBundle::caseCode) ?: return@textButtonRow
      runCatching {
        activity.getSystemService(ClipboardManager::class.java)!!
          .setPrimaryClip(ClipData.newPlainText("RELIO case code", case))
        copy.title(s(R.string.copied))
        // Puts the label back after 1.5 s.
        main.postDelayed({ copy.title(s(R.string.action_copy)) }, 1_500)
      }
    }
    again = ui.textButtonRow(done, s(R.string.st_try_again)) { tryAgain() }
    again.visible(false)
    show(false, done)
  }

  /**
   * Order of preference: a chosen report that is still open, then the case this page sent (even
   * before it is listed), then ReportState.current's pick.
   */
  private fun current(): String? = reports.firstOrNull { it.case == chosen && it.state.open }?.case
    ?: sent ?: ReportState.current(reports, null)?.case

  private fun state(case: String?) = reports.firstOrNull { it.case == case }?.state
  override fun onShown() {
    shown = true
    read()
  }

  override fun onHidden() {
    shown = false
    // Stops polling while hidden; onShown() reads again.
    main.removeCallbacks(look)
  }

  private fun read() {
    // Dropping any pending poll first means a direct call restarts the one-second cadence instead
    // of adding a second loop.
    main.removeCallbacks(look)
    if (reading) return
    reading = true
    Thread({
      val found = RelioDiagBundles.reports(app)
      activity.runOnUiThread {
        reading = false
        // A null result keeps the previous list.
        found?.let(::take)
        host.changed()

        if (!shown) return@runOnUiThread
        // Keep polling while a just-sent report is not listed yet or any report is still moving.
        val tended = sent
        // Example: sent is A but A is not listed yet, so state is null and polling continues. Once
        // A is listed and every report is settled, polling stops.
        if ((tended == null || state(tended) != null) && reports.all { ReportState.settled(it.state) }) return@runOnUiThread
        main.postDelayed(look, READ_MS)
      }
    }, "report-state").apply { priority = Thread.MIN_PRIORITY }.start()
  }

  private fun take(found: List<ReportState.Report>) {
    reports = found
    // A sent report that failed with no retry offered resets the page, so a new bundle can be
    // built and sent.
    state(sent)?.takeIf { it.stage == ReportState.Stage.FAILED && !it.again }?.let {
      sent = null
      prepared = null
      revealed = false
      parts.removeAllViews()
      preview.removeAllViews()
    }
  }

  private fun tryAgain() {
    val case = current() ?: return
    // Retrying needs a current case, no other work running, and not being in a call.
    if (retrying || sending || preparing || inCall()) return
    retrying = true
    host.changed()
    Thread({
      runCatching { RelioDiagBundles.sendAgain(app, case) }
      val found = RelioDiagBundles.reports(app)
      activity.runOnUiThread {
        retrying = false
        found?.let(::take)
        // read() afterwards restarts polling, since take() alone schedules nothing.
        read()
        host.changed()
      }
    }, "report-again").start()
  }

  private fun prepare(then: () -> Unit) {
    if (preparing) return
    preparing = true
    failed = null
    host.changed()
    val subject = topic
    Thread({
      // If the busy check throws, it counts as busy, so nothing is built.
      val busy = runCatching { RelioCallReports.busy(app) }.getOrDefault(true)
      if (!busy) runCatching { RelioLogRing.add("Relio", "report topic: $subject") }
      val built = if (busy) null else runCatching { RelioDiagBundles.prepareManual(app) }.getOrNull()
      activity.runOnUiThread {
        preparing = false
        prepared = built
        // Busy yields dg_in_call. Any other null result, including a prepareManual that threw,
        // yields dg_failed.
        failed = if (built != null) null else if (busy) R.string.dg_in_call else R.string.dg_failed
        built?.let {
          drawParts(it)
          // then runs only after a successful build.
          then()
        }
        host.changed()
      }
    }, "report-prepare").apply { priority = Thread.MIN_PRIORITY }.start()
  }

  private fun send() {
    val bundle = prepared ?: return
    if (sending) return
    sending = true
    host.changed()
    Thread({
      val added = runCatching { RelioDiagBundles.send(app, bundle) }.getOrNull()
      activity.runOnUiThread {
        sending = false
        // A duplicate counts as success. An exception gives null, which, like any outcome other
        // than NO_ROOM, shows the generic failure.
        when (added) {
          DiagQueue.Added.QUEUED, DiagQueue.Added.DUPLICATE -> {
            sent = bundle.case
            chosen = null
            send.performHapticFeedback(HapticFeedbackConstants.CONFIRM)
          }

          else -> failed = if (added == DiagQueue.Added.NO_ROOM) R.string.dg_no_room else R.string.dg_failed
        }
        // Starts polling so the new report's progress appears.
        read()
        host.changed()
      }
    }, "report-send").start()
  }

  private fun drawParts(p: RelioDiagBundles.Prepared) {
    // UTF-8 size of the given top-level entries of the bundle.
    fun size(vararg keys: String): Int = keys.sumOf { p.json.opt(it)?.toString()?.toByteArray()?.size ?: 0 }

    parts.removeAllViews()
    // Groups top-level keys into four labelled parts; a part with zero bytes gets no row.
    for ((label, n) in listOf(
      s(R.string.dg_part_phone) to size("device", "audio", "bt", "wifi", "tel", "power", "relio", "exits", "queue"),
      s(R.string.dg_part_iphone) to size("client"),
      s(R.string.dg_part_call) to size("call", "report", "quality", "flinger"),
      s(R.string.dg_part_logs, DiagnosticBundle.textLines(p.json).size) to size("text"),
    )) {
      // Rounds up to whole kilobytes, never below 1: n=1 gives 1, n=1024 gives 1, n=1025 gives 2.
      if (n > 0) ui.valueRow(parts, label, s(R.string.dg_kb, maxOf(1, (n + 1023) / 1024)), null)
    }
    preview.removeAllViews()
    // Indented by one space and cut to PREVIEW_CHARS; only the preview text is cut, not the
    // bundle.
    val readable = p.json.toString(1)
    ui.paragraph(preview, readable.take(PREVIEW_CHARS)).apply {
      textSize = 10f
      typeface = Typeface.MONOSPACE
      setTextIsSelectable(true)
      setTextColor(ui.secondary)
      // Forced left-to-right so the JSON keeps its layout in right-to-left locales.
      textDirection = View.TEXT_DIRECTION_LTR
    }
  }

  override fun update() {
    super.update()
    for ((v, row) in topics) row.selected(v == topic)
    val shipped = sent != null
    val caseNo = current()
    val was = state(caseNo)
    // Once sent, the topic and action sections hide, and the status lines below are dropped.
    show(!shipped, about, aboutHeader, actions)
    drawOpen()
    show(caseNo != null, done)
    // The retry row shows while the current report offers a retry or a retry is running.
    again.visible(was?.again == true || retrying)
    again.enabled(!retrying && !sending && !preparing && !inCall())
    again.busy(retrying)
    ui.tidyDividers(done)
    val tabs = !shipped && revealed && prepared != null
    show(tabs, parts, preview)
    see.enabled(!preparing && !sending)
    send.enabled(!preparing && !sending && !inCall())
    send.busy(preparing || sending)
    val on = RelioDiagBundles.enabled(app.prefs)
    val report = reports.firstOrNull()
    // The local sent shadows the field, hence this.sent. It describes the shipped report, or
    // otherwise the first listed report as dg_last.
    val sent = if (shipped) words(this.sent!!, state(this.sent)) else
      report?.let { (s(R.string.dg_last, words(it.case, it.state))) }
    // A further line names current() only when it differs from both, such as a chosen older open
    // report.
    val standing = caseNo?.takeIf { it != this.sent && it != report?.case }
    val older = standing?.let { (s(R.string.dg_earlier, words(it, was))) }
    val typed = listOfNotNull(sent, older)

    val status = if (shipped) emptyList() else when {
      failed != null -> listOf(s(failed!!))
      inCall() -> listOf(s(R.string.dg_in_call))
      preparing -> listOf(s(R.string.dg_preparing))
      else -> listOfNotNull(prepared?.let { s(R.string.dg_size, maxOf(1, (it.body.size + 1023) / 1024)) }
        ?: s(R.string.rd_report_never),
        if (!on) s(R.string.rd_report_off) else null)
    }
    val lines = (status + typed).joinToString("\n")
    // Rewrites the footer only when its text changes, so each poll does not reset the live region.
    if (foot.text.toString() != lines) foot.text = lines
  }

  private fun drawOpen() {
    val unfinished = reports.filter { it.state.open }.map { it.case }
    // A list is only worth showing when there is more than the report just sent to choose from.
    val rows = if (unfinished.size > 1 ||
      ((sent != null && unfinished.any { it != sent }))) unfinished else emptyList<String>()
    // Rows are rebuilt only when the list of open cases changes, not on every update.
    if (rows != openRows.map { it.first }) {
      open.removeAllViews()
      openRows = rows.map { v -> v to ui.choiceRow(open, "\u2068${DiagnosticBundle.caseCode(v)}\u2069", false) { chosen = v; host.changed() } }
    }
    val owned = current()
    for ((v, row) in openRows) row.selected(v == owned)
    show(rows.isNotEmpty(), open, openHeader)
  }

  private fun words(case: String, state: ReportState.State?): String {
    // Bidi isolates keep the case code intact inside right-to-left text.
    val ref = "\u2068${DiagnosticBundle.caseCode(case)}\u2069"
    return when (state?.stage) {

      ReportState.Stage.SENDING -> s(R.string.dg_sending, ref)

      ReportState.Stage.SENT -> s(R.string.dg_sent, ref)

      ReportState.Stage.WAITING -> s(R.string.dg_waiting, ref)

      ReportState.Stage.CALL -> s(R.string.dg_waiting_call, ref)
      // A positive code means the report was refused, and the code is shown.
      ReportState.Stage.FAILED -> if (state!!.code > 0) s(R.string.dg_refused, ref, state.code)
      else s(R.string.dg_not_sent, ref)

      // A case not yet listed reads as sending.
      null -> s(R.string.dg_sending, ref)
    }
  }
}
