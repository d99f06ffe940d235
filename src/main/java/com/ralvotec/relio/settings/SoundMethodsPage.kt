/*
 * Shows each sound delivery method on the device with the standing it has earned, plus an
 * automatic choice and a button that clears a pinned method. build() lays out the sections and
 * starts a background thread that fills rows from read(), then asks the host to refresh on the UI
 * thread. update() reflects the pin stored in prefs and redraws the method list only when its
 * signature changes. rows is volatile because it is written on that thread and read in update();
 * while it is still null, update() stops after the automatic row and back section.
 */
package com.ralvotec.relio.settings

import android.view.View
import android.widget.LinearLayout
import app.tether.R
import app.tether.TetherApp
import app.tether.helper.MethodOrder
import com.ralvotec.relio.SettingsUi
import com.ralvotec.relio.SoundVerdictLive
import com.ralvotec.relio.callsound.CallSoundMethods
import com.ralvotec.relio.callsound.MethodLetters

/**
 * The transports Relio can use to deliver a sound, and what each one has earned
 * here. The list is read off the main thread.
 */
class SoundMethodsPage(host: SettingsHost) : SettingsPage(host) {

  override val key = "sound-methods"

  override fun title(): String = s(R.string.rd_method_row)

  private lateinit var auto: SettingsUi.Row
  private lateinit var back: android.widget.LinearLayout
  private lateinit var group: android.widget.LinearLayout
  private var groupHeader: View? = null

  @Volatile
  private var rows: List<Pair<String, MethodOrder.Klass>>? = null
  /**
   * Signature of the last drawn list; no signature can equal the initial empty value, because the
   * pin is always appended as text, even when null.
   */
  private var drawn = ""

  override fun build() {
    auto = ui.choiceRow(ui.section(null), s(R.string.rd_automatic), true, null)
    footer(s(R.string.rd_method_footer))

    back = ui.section(null)
    callLocked += ui.textButtonRow(back, s(R.string.rd_back_to_automatic)) {
      // Tapping during a call does nothing.
      if (inCall()) return@textButtonRow
      // With the key removed, pinned() returns null, so the page shows automatic again.
      app.prefs.edit().remove(PIN).apply()
      SoundVerdictLive.changed(app)
      host.changed()
    }

    group = ui.section(s(R.string.cs_methods_group))
    groupHeader = headerOf(group)
    footer(s(R.string.rd_methods_footer))

    Thread {
      // Any failure while reading becomes an empty list, so the group is hidden rather than left
      // waiting.
      rows = runCatching { read(app) }.getOrElse { emptyList() }
      // Views may only be touched on the UI thread, so the refresh is posted there; exceptions
      // from it are swallowed.
      activity.runOnUiThread { runCatching { host.changed() } }
    }.start()
  }

  override fun update() {
    super.update()
    val pin = pinned(this)
    auto.selected(pin == null)
    auto.subtitle(s(R.string.rd_recommended))

    show(pin != null, back)

    // Until the background read finishes, the method group stays as build() left it.
    val r = rows ?: return
    show(r.isNotEmpty(), group, groupHeader)

    // Redraw only when the methods, their verdicts or the pin changed.
    val sig = r.joinToString { "${it.first}=${it.second}" } + pin
    if (sig == drawn) return
    drawn = sig
    // Rows are rebuilt from scratch: an indexOf of -1 maps to 99, so unknown methods follow every
    // listed one and, because sortedBy is stable, keep their read order; the pinned method is
    // labelled as chosen by you instead of by its class.
    group.removeAllViews()
    // Sorted in canonical MethodLetters.ORDER; unknown methods go last.
    for ((id, k) in r.sortedBy { (MethodLetters.ORDER.indexOf(it.first)).let { i -> if (i < 0) 99 else i } }) {
      (ui.subtitleRow(group, null, 0, SoundText.method(activity, id),
        s(if (id == pin) R.string.rd_chosen_by_you else state(k)), null))
    }
  }

  companion object {
    private const val PIN = "inject"

    /**
     * An absent key, "auto" or an empty string all mean no pin; anything else is the pinned method
     * id.
     */
    fun pinned(p: SettingsPage): String? =
      p.app.prefs.getString(PIN, "auto")?.takeIf { it != "auto" && it.isNotEmpty() }

    /**
     * Exhaustive over Klass, returning a string resource id for each class.
     */
    fun state(k: MethodOrder.Klass): Int = when (k) {
      MethodOrder.Klass.PROVEN -> R.string.rd_m_confirmed
      MethodOrder.Klass.PLAYED -> R.string.rd_m_played
      MethodOrder.Klass.UNTRIED -> R.string.ft_v_not_tried
      MethodOrder.Klass.LIKELY -> R.string.cs_class_unsettled
      MethodOrder.Klass.FAILED -> R.string.rd_m_failed
    }

    /** Every delivery method on this device, in the order Relio would use them. */
    fun read(app: TetherApp): List<Pair<String, MethodOrder.Klass>> {
      // Method names from the helper's hello JSON; a missing hello or array gives an empty list.
      val off = app.hub.helper.hello?.optJSONArray("injectMethods")
        ?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
      val phone = app.hub.audio.verdictNet()
      // The plan is built with the stored pin, or "auto" when unset; if it is null, classes and
      // order fall back to empty.
      val plan = CallSoundMethods.plan(app, phone, app.prefs.getString(PIN, "auto") ?: "auto", null)

      val classes = plan?.classes ?: emptyMap()
      val ordered = plan?.order ?: emptyList()

      // Without a list from the helper, the plan's order is used as is; otherwise that list is
      // resolved against the plan's classes and order.
      val listed = if (off.isEmpty()) ordered else MethodOrder.resolve(off, classes, ordered)
      // Methods the plan has no class for count as UNTRIED.
      return listed.map { it to (classes[it] ?: MethodOrder.Klass.UNTRIED) }
    }
  }
}
