package com.ralvotec.relio.settings

import android.app.Activity
import android.widget.LinearLayout

import app.tether.R
import app.tether.TetherApp

import com.ralvotec.relio.DiagnosticBundle
import com.ralvotec.relio.RelioCallReports
import com.ralvotec.relio.RelioDiagBundles
import com.ralvotec.relio.RelioLogRing
import com.ralvotec.relio.RelioTerms
import com.ralvotec.relio.callsound.AudioProfilesSync
import com.ralvotec.relio.callsound.FindProblem

/**
 * Asks the server to find the problem behind a report: sends it, polls for the answer, and
 * keeps the case in the diagnostics database's meta store under [meta].
 *
 * The work runs on its own threads; the activity gets told to repaint through [changed],
 * which is called on its UI thread.
 */
internal class FindProblemAsk(
    private val activity: Activity,
    private val app: TetherApp,
    private val about: String,
    private val meta: String,
    private val changed: () -> Unit,
) {
    /**
     * Written by the worker threads and read on the UI thread, hence volatile.
     */
    @Volatile var saved: FindProblem.Saved? = null; private set
    @Volatile var line: Int = 0; private set
    @Volatile var working: Boolean = false; private set
    /** Whether the panel is on screen; a wait stops polling once it is not. */
    @Volatile var shown: Boolean = false

    /** Relay endpoints for the hotline and for profiles. */
    private fun askDoor(): AudioProfilesSync.RelayHttp = AudioProfilesSync.RelayHttp("ask/")
    private fun profileDoor(): AudioProfilesSync.RelayHttp = AudioProfilesSync.RelayHttp("profile/")

    private fun store(v: FindProblem.Saved?) = runCatching {
        RelioDiagBundles.db(app).run {
            if (v == null) deleteMeta(meta) else setMeta(meta, v.json())
        }
    }

    private fun tell() = activity.runOnUiThread { runCatching { changed() } }

    private fun say(id: Int) { line = id; tell() }

    private fun finish(id: Int, v: FindProblem.Saved?) {
        working = false; line = id
        if (v != null) saved = v
        tell()
    }

    /** The remembered case, read off the main thread, then handed to [then]. */
    fun load(then: (FindProblem.Saved?) -> Unit) {
        if (working) return
        Thread({
            val v = runCatching { FindProblem.Saved.parse(RelioDiagBundles.db(app).meta(meta)) }.getOrNull()
            // A question started meanwhile wins over this older reading.
            activity.runOnUiThread {
                // Checked again here because start() or await() may have begun while the database
                // was being read.
                if (working) return@runOnUiThread
                saved = v
                runCatching { then(v) }
                runCatching { changed() }
            }
        }, "ask-read").apply { priority = Thread.MIN_PRIORITY }.start()
    }

    /** Send the report and ask; does nothing while working or when sharing is not allowed. */
    fun start() {
        if (working || !RelioTerms.mayShare(app)) return
        // Set before the thread starts, so a second tap meanwhile returns early.
        working = true; line = R.string.ask_preparing; tell()
        // The locale is read on the calling thread, before the worker starts.
        val phoneLang = runCatching {
            activity.resources.configuration.locales[0].toLanguageTag()
        }.getOrNull()
        val wanted = FindProblem.lang(phoneLang)
        Thread({
            runCatching {
                // Not during a call.
                if (RelioCallReports.busy(app)) return@runCatching finish(R.string.dg_in_call, null)
                RelioLogRing.add("Relio", "find the problem: asked ($about, $wanted)")
                val prepared = RelioDiagBundles.prepareManual(app)
                    ?: return@runCatching finish(R.string.dg_failed, null)
                say(R.string.ask_sending)
                val sent = RelioDiagBundles.post(prepared.body)
                if (sent !in 200..299) {
                    RelioLogRing.add("Relio", "find the problem: the report was not taken ($sent)")
                    // A status of -1 is shown as no network; any other status outside 200..299 is
                    // shown as not now.
                    return@runCatching finish(if (sent == -1) R.string.ask_no_network
                                              else R.string.ask_not_now, null)
                }
                val key = AudioProfilesSync.ChipKey(app)
                val attestId = AudioProfilesSync.install(app)
                // Signed with the chip key through the profile and ask relays.
                val ticket = try {
                    FindProblem.start(profileDoor(), askDoor(), key, attestId,
                        prepared.case, wanted, about)
                } catch (c: FindProblem.Refused) {
                    // One retry after a forced attestation refresh.
                    if (c.code != "attest") throw c
                    AudioProfilesSync.refresh(app, { false }, true)
                    FindProblem.start(profileDoor(), askDoor(), key, attestId,
                        prepared.case, wanted, about)
                }
                val v = FindProblem.Saved(prepared.case, ticket, "waiting", null, null,
                    System.currentTimeMillis())
                // Stored before polling, so a case left waiting when the panel closes can be
                // resumed through await().
                store(v); saved = v
                say(R.string.ask_looking)
                RelioLogRing.add("Relio", "find the problem: case " +
                    DiagnosticBundle.caseCode(prepared.case) + " is with the server")
                poll(v, WAIT_FREE_MS)
            }.onFailure { e ->
                val code = (e as? FindProblem.Refused)?.code ?: e.javaClass.simpleName
                RelioLogRing.add("Relio", "find the problem: not asked ($code)")
                // Refusal codes starting with "http--" and non-refusal exceptions read as no
                // network; other unlisted refusals read as not now.
                finish(when (code) {
                    "attest", "unlocked", "not-relio", "software", "signature", "model" ->
                        R.string.ask_not_this_phone
                    "limit", "busy" -> R.string.ask_not_now
                    else -> if (e is FindProblem.Refused &&
                        !code.startsWith("http--")) R.string.ask_not_now
                        else R.string.ask_no_network
                }, null)
            }
        }, "ask").start()
    }

    /** Resume waiting for the answer to a saved case. */
    fun await(v: FindProblem.Saved, forMs: Long) {
        if (working) return
        working = true; line = R.string.ask_looking; tell()
        Thread({ runCatching { poll(v, forMs) }.onFailure { finish(0, null) } },
            "ask-await").start()
    }

    /** Watch the case until the server answers, gives up, or the wait closes. */
    private fun poll(v: FindProblem.Saved, forMs: Long) {
        // Each read waits POLL_MS first; with 150 000 ms that is at most about 38 reads, fewer
        // since each request takes time.
        val deadline = System.currentTimeMillis() + forMs
        // Counts refusals other than "unknown" across the whole wait; answers in between do not
        // reset it.
        var gone = 0
        do {
            Thread.sleep(POLL_MS)
            val r = try {
                FindProblem.result(askDoor(), v.case, v.ticket)
            } catch (c: FindProblem.Refused) {
                // An unknown case or the sixth refusal ends the wait; otherwise read again.
                if (c.code == "unknown" || ++gone >= 6) {
                    store(null); finish(R.string.ask_not_now, v.copy(state = "failed"))
                    return
                }
                // A null result keeps the loop going, as does any state other than "done" or
                // "failed".
                null
            }
            if (r != null && r.state == "done") {
                val done = v.copy(state = "done", answer = r.answer)
                store(done)
                RelioLogRing.add("Relio", "find the problem: answered (${r.answer?.cause})")
                finish(0, done)
                return
            }
            if (r?.state == "failed") {
                store(null)
                RelioLogRing.add("Relio", "find the problem: the server could not look")
                finish(R.string.ask_not_now, v.copy(state = "failed"))
                return
            }
        } while (System.currentTimeMillis() < deadline && shown)
        finish(R.string.ask_later, null) // case stays on file, a later look can pick it up
    }

    /** Records whether an answered case helped, once, and tells the server. */
    fun helped(yes: Boolean) {
        // Only a done case not yet rated; later calls do nothing.
        val v = saved?.takeIf { it.state == "done" && it.helped == null } ?: return
        // The choice is shown at once; saving it and telling the server happen afterwards on a
        // worker thread.
        val done = v.copy(helped = yes); saved = done; tell()
        Thread({
            store(done)
            runCatching { FindProblem.helped(askDoor(), v.case, v.ticket, yes) }
            RelioLogRing.add("Relio", "find the problem: helped ${if (yes) "yes" else "no"}")
        }, "ask-helped").start()
    }

    companion object {
        /** Renders answer [a] into [box] (cleared first): title, explanation, numbered steps,
         *  and a button under each step whose action has a label. */
        fun draw(
            page: SettingsPage,
            box: LinearLayout,
            a: FindProblem.Answer,
            label: (String) -> String?,
            open: (String) -> Unit,
        ) {
            // Cleared so a redraw does not stack a second copy of the answer.
            box.removeAllViews()
            page.ui.paragraph(box, a.title).let {
                it.setTypeface(it.typeface, android.graphics.Typeface.BOLD)
                // No bottom padding, so the title sits close to the explanation.
                it.setPaddingRelative(it.paddingStart, it.paddingTop, it.paddingEnd, 0)
            }
            page.ui.paragraph(box, a.explanation)
            a.steps.forEachIndexed { i, step ->
                page.ui.paragraph(box, page.s(R.string.ask_step, i + 1, step.text))
                val action = step.action
                if (action != null) {
                    // An action with no label gets no button; its step text still shows.
                    label(action)?.let { text ->
                        page.ui.textButtonRow(box, text) { open(action) }
                    }
                }
            }
            page.ui.tidyDividers(box)
        }

        private const val POLL_MS = 4_000L
        private const val WAIT_FREE_MS = 150_000L
    }
}
