/*
 * Shows one stored sound attempt, found by its timestamp at. build() adds a header card and two
 * sections, all hidden, then reads the stored runs on a background thread and keeps the one whose
 * at matches. update() draws the header, readings and method table the first time the run is
 * present, or closes the page when no match was found or the read failed. The companion's legs()
 * and methods() take the page and target group as parameters and use none of this instance's
 * fields.
 */
package com.ralvotec.relio.settings

import android.view.View
import android.widget.LinearLayout
import app.tether.R
import com.ralvotec.relio.callsound.SoundResult

/**
 * One completed attempt, read back later: its two readings and the
 * per-method table.
 */
class SoundResultPage(host: SettingsHost, private val at: Long) : SettingsPage(host) {

  /**
   * The timestamp in the key gives each run its own page key.
   */
  override val key = "sound-result:$at"

  override fun title(): String = SoundText.dayAndTime(activity, at)

  override fun titleAnchor(): View = header.view

  private lateinit var header: HeaderCard
  private lateinit var legs: android.widget.LinearLayout
  private lateinit var methods: android.widget.LinearLayout
  private var methodsHeader: View? = null

  @Volatile
  private var run: SoundResult.Run? = null
  @Volatile
  private var gone = false
  /**
   * The run never changes once loaded, so drawing happens only once.
   */
  private var drawn = false

  override fun build() {
    header = HeaderCard(ui, {})
    ui.body.addView(header.view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT)
      .apply { topMargin = ui.dp(4f) })
    ui.afterGroup()

    legs = ui.section(null)
    methods = ui.section(s(R.string.cs_methods_group))
    methodsHeader = headerOf(methods)

    // Kept hidden until the run arrives, so no empty card shows.
    show(false, header.view, legs, methods, methodsHeader)

    Thread {
      // A failed read also yields null, which likewise marks the page gone.
      run = runCatching { SoundRuns.read(app).firstOrNull { it.at == at } }.getOrNull()
      // No run with this time any more: update() closes the page.
      gone = run == null
      activity.runOnUiThread { runCatching { host.changed() } }
    }.start()
  }

  override fun update() {
    super.update()
    if (gone) { close(); return }
    val r = run ?: return
    if (drawn) return
    drawn = true

    header.update(SoundText.header(ui, r))
    legs(this, legs, r)
    methods(this, methods, r)

    show(true, header.view, legs)
    // The method table and its header appear only when the run recorded any results.
    show(methods.childCount > 0, methods, methodsHeader)
  }

  companion object {
    /**
     * The two readings, not a single "worked", and how many methods were tried.
     *
     * [open], when given, runs on tapping the methods-tried row.
     */
    fun legs(p: SettingsPage, g: LinearLayout, r: SoundResult.Run, open: (() -> Unit)? = null) {
      val s = SoundText.result(r)
      g.removeAllViews()
      p.ui.valueRow(g, p.s(R.string.rd_they_hear_you), p.s(SoundText.word(s.up)), null)
      // The second reading is optional; its row is left out when down is null.
      s.down?.let { p.ui.valueRow(g, p.s(R.string.rd_you_hear_them), p.s(SoundText.word(it)), null) }
      // Shown only when s.of is above zero, filling the tried count and the total into the string;
      // open is wrapped as the row's Runnable, and null is passed when no open is given.
      if (s.of > 0) p.ui.valueRow(g, p.s(R.string.rd_methods_tried),
        p.s(R.string.rd_n_of_m, s.tried, s.of), open?.let { Runnable { it() } })
    }

    fun methods(p: SettingsPage, g: LinearLayout, r: SoundResult.Run) {
      g.removeAllViews()
      // One row per recorded result, in stored order.
      for (m in r.results) {
        p.ui.subtitleRow(g, null, 0, SoundText.method(p.activity, m.id),
          p.s(SoundText.method(m)), null)
      }
    }
  }
}
