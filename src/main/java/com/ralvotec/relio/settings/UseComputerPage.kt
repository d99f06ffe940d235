package com.ralvotec.relio.settings

import android.view.View
import android.widget.TextView
import app.tether.R
import app.tether.adb.Adb
import app.tether.adb.ConnectOrder
import com.ralvotec.relio.SettingsUi

/** Use with a computer: the ADB over TCP state row, the how-to paragraph, an Enable button
 *  that is locked during calls, then footers with the dynamic debugging notes. */
internal class UseComputerPage(host: SettingsHost) : SettingsPage(host) {

  override val key = "computer"
  override fun title() = s(R.string.st_d_use_computer)
  private lateinit var state: SettingsUi.Row
  private lateinit var enable: SettingsUi.Row
  private lateinit var callFooter: TextView
  private lateinit var note: TextView
  private var busy = false

  override fun build() {
    ui.section(null).also { b -> state = ui.valueRow(b, s(R.string.st_d_use_computer), null, null) }
    ui.section(null).also { b -> ui.paragraph(b, s(R.string.adb_tcp_howto)) }
    ui.section(null).also { b ->
      enable = ui.textButtonRow(b, s(R.string.action_enable)) { if (!inCall()) enable() }
      callLocked += enable }
    callFooter = footer(s(R.string.st_available_after_call))
    footer(s(R.string.st_d_computer_footer))
    // Stays empty until update() fills it.
    note = footer("")
  }

  companion object {
    /** the dynamic notes: the legacy TCP note when open, the USB prompt note with the key
        fingerprint (or without a key), and the audio dump warning — lines joined by \n */
    fun debuggingNote(p: SettingsPage): String {
      val lines = mutableListOf<String>()
      if (Adb.tcpOpen(p.activity)) lines +=
        p.s(R.string.rl_tcp_open_note, p.app.prefs.getInt("adb_legacy_port", ConnectOrder.DEFAULT_LEGACY_PORT))
      val fp = Adb.keyFingerprint(p.activity)
      // A null fingerprint selects the no-key wording.
      lines += (fp?.let { p.s(R.string.rl_usb_prompt_note, it) }
        ?: p.s(R.string.rl_usb_prompt_note_nokey))
      if (p.app.hub.helper.audioDumpOn()) lines += p.s(R.string.rl_audio_dump_on)
      return lines.joinToString("\n")
    }

    /**
     * The state row's value: the legacy TCP port when it is open, otherwise
     * s(R.string.adb_tcp_off).
     */
    fun value(p: SettingsPage): String {
      val port = p.app.prefs.getInt("adb_legacy_port", ConnectOrder.DEFAULT_LEGACY_PORT)
      return if (Adb.tcpOpen(p.activity)) p.s(R.string.rl_tcp_open_value, port)
      else p.s(R.string.adb_tcp_off)
    }
  }

  private fun enable() {
    // Busy blocks a second worker on repeated taps. It is cleared on every outcome below.
    if (busy) return; busy = true; enable.busy(true)
    // Written before connecting, and left true even if the connection fails.
    app.prefs.edit().putBoolean("adb_legacy", true).apply()
    Thread {
      Adb.reset()
      // Any throwable counts as failure.
      val ok = try { Adb.get(activity).ensureConnected() } catch (t: Throwable) { false }
      if (ok) {
        // A failed bootstrap is ignored. Pairing is still recorded.
        runCatching { Adb.bootstrap(activity) }
        app.prefs.edit().putBoolean("adb_paired", true).apply()
        app.hub.helper.ensureRunning()
        app.hub.refresh()
      }
      // View state and the host are only touched on the UI thread.
      activity.runOnUiThread { busy = false; enable.busy(false); host.changed() }
    }.start()
  }

  override fun update() {
    super.update()
    state.value(value(this))
    callFooter.visibility = if (inCall()) View.VISIBLE else View.GONE
    note.text = debuggingNote(this)
  }
}
