package app.tether.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.telecom.CallAudioState
import android.text.format.DateUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView

import app.tether.R
import app.tether.TetherApp
import app.tether.core.CallInfo
import app.tether.telecom.CallRegistry
import app.tether.telecom.CallScreen

import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.RelioActionSheet
import com.ralvotec.relio.RelioAlert
import com.ralvotec.relio.RelioLocale
import com.ralvotec.relio.phone.CallReplies

/**
 * The in-call screen: the call [CallScreen] puts in front, the second call under it, and the
 * controls that act on them through [CallRegistry].
 *
 * Extras: `keypad` opens with the keypad shown; `auto` marks a start by the ring alert, which
 * closes again once nothing rings and the call is not on this phone; action `answer` with `cid`
 * answers that call.
 */
class CallActivity : Activity() {
    private lateinit var app: TetherApp
    private val main = Handler(Looper.getMainLooper())

    private lateinit var second: TextView
    private lateinit var who: TextView
    private lateinit var status: TextView
    private lateinit var sims: LinearLayout
    private lateinit var typed: TextView
    private lateinit var keys: GridLayout
    private lateinit var controls: LinearLayout
    private lateinit var answers: LinearLayout

    private var keypad = false
    private var auto = false
    private var proximity: PowerManager.WakeLock? = null
    /** Set once no call is left to show: the screen closes shortly. */
    private var ending = false
    /** The state of the controls as last built, so a tick only rebuilds them on a change. */
    private var shown: String? = null

    /** Call changes may come from any thread; the screen is redrawn on the main one. */
    private val listener: (CallInfo) -> Unit = { main.post { render() } }
    private val ticker = object : Runnable {
        override fun run() { render(); if (!ending) main.postDelayed(this, 1000) }
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(RelioLocale.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as TetherApp
        val bg = 0xFF1C1C1E.toInt()
        window.statusBarColor = bg
        window.navigationBarColor = bg
        val column = PhoneUi.column(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(24f), dp(24f), dp(24f), dp(32f))
        }
        second = label("", 15f, false).also { column.addView(it) }
        who = label("", 32f, false).apply { setPadding(0, dp(24f), 0, dp(8f)) }.also { column.addView(it) }
        status = label("", 17f, false).also { column.addView(it) }
        sims = PhoneUi.column(this).also { column.addView(it, LinearLayout.LayoutParams(-1, -2)) }
        typed = label("", 28f, false).apply { setPadding(0, dp(16f), 0, 0) }.also { column.addView(it) }
        keys = GridLayout(this).apply { columnCount = 3 }.also { column.addView(it, LinearLayout.LayoutParams(-2, -2)) }
        for (k in "123456789*0#") keys.addView(round(k.toString(), 0xFF3A3A3C.toInt(), null, 52f) { tone(k) })
        // The controls and the answer buttons sit at the bottom.
        column.addView(View(this), LinearLayout.LayoutParams(1, 0, 1f))
        controls = PhoneUi.column(this).also { column.addView(it) }
        answers = PhoneUi.row(this).apply { gravity = Gravity.CENTER }
            .also { column.addView(it, LinearLayout.LayoutParams(-1, -2)) }
        val frame = FrameLayout(this).apply { setBackgroundColor(bg) }
        frame.addView(column, FrameLayout.LayoutParams(-1, -1))
        PhoneUi.insets(frame, false)
        setContentView(frame)
        if (savedInstanceState != null) keypad = savedInstanceState.getBoolean("keypad")
        else take(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        take(intent)
        render()
    }

    /** The senders' extras: the keypad, the ring alert and the notification's answer. */
    private fun take(intent: Intent) {
        if (intent.getBooleanExtra("keypad", false)) keypad = true
        auto = intent.getBooleanExtra("auto", false)
        if (intent.getStringExtra("action") == "answer") intent.getStringExtra("cid")?.let { act { CallRegistry.answer(it) } }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("keypad", keypad)
    }

    override fun onResume() {
        super.onResume()
        CallRegistry.addListener(listener)
        shown = null
        ending = false
        ticker.run()
    }

    override fun onPause() {
        CallRegistry.removeListener(listener)
        main.removeCallbacksAndMessages(null)
        proximity(false)
        super.onPause()
    }

    /** Draws the calls as they are now; with none left it says so and closes. */
    private fun render() {
        if (isFinishing || ending) return
        val calls = CallRegistry.list()
        val call = CallScreen.main(calls)
        val onPhone = runCatching { app.hub.callOnPhone() }.getOrDefault(true)
        // Opened by the ring alert, the screen leaves a call that went on elsewhere.
        if (call != null && auto && call.state != "ringing" && !onPhone) { finish(); return }
        if (call == null) {
            ending = true
            status.text = getString(R.string.call_ended)
            controls.removeAllViews(); answers.removeAllViews(); sims.removeAllViews()
            keys.visibility = View.GONE; typed.visibility = View.GONE
            proximity(false)
            main.postDelayed({ finish() }, 1500)
            return
        }
        val other = CallScreen.other(calls, call)
        val audio = CallRegistry.audioNow()
        proximity(CallScreen.proximity(onPhone, call.state, audio?.route))
        who.text = name(call)
        status.text = when {
            call.state == "ringing" -> getString(if (other != null) R.string.call_second else R.string.call_incoming)
            call.state == "holding" -> getString(R.string.call_holding)
            call.state == "active" && !onPhone -> getString(R.string.call_on_client)
            call.state == "active" -> call.since?.let { DateUtils.formatElapsedTime((System.currentTimeMillis() - it) / 1000) }
                ?: getString(R.string.call_active)
            else -> getString(R.string.call_outgoing)
        }
        second.text = other?.let { name(it) + " · " + getString(when (it.state) {
            "holding" -> R.string.call_holding
            "ringing" -> R.string.call_incoming
            else -> R.string.call_active
        }) }.orEmpty()
        second.visibility = if (other != null) View.VISIBLE else View.GONE
        val dialer = call.state != "ringing" && keypad
        keys.visibility = if (dialer) View.VISIBLE else View.GONE
        typed.visibility = keys.visibility
        // The buttons are built again only when what they offer changed.
        val needsSim = CallRegistry.needsAccount(call.cid)
        val now = listOf(call.cid, call.state, other?.cid, other?.state, call.hold, keypad, needsSim,
            audio?.route, audio?.mask, CallRegistry.isMuted()).joinToString()
        if (now == shown) return
        shown = now
        sims.removeAllViews()
        if (needsSim) {
            sims.addView(label(getString(R.string.call_choose_sim), 17f, false).apply { setPadding(0, dp(24f), 0, dp(8f)) })
            for (sim in app.sims.sims()) {
                val sub = sim.getInt("sub")
                val text = listOf(sim.optString("name"), sim.optString("carrier")).filter { it.isNotBlank() }.joinToString(" · ")
                sims.addView(pill(text, 0xFF3A3A3C.toInt()) { act { CallRegistry.selectAccount(call.cid, sub) } })
            }
        }
        controls.removeAllViews()
        answers.removeAllViews()
        if (call.state == "ringing") {
            answers.addView(round(getString(R.string.call_decline), PhoneUi.RED, "phone") { act { CallRegistry.reject(call.cid) } })
            if (CallReplies.offered(this, call.num)) answers.addView(round(getString(R.string.pa_reply), 0xFF3A3A3C.toInt(), "message") {
                CallReplies.choose(this, call)
            })
            for (a in CallScreen.answers(call, other)) answers.addView(when (a) {
                CallScreen.Answer.ANSWER -> round(getString(R.string.call_answer), PhoneUi.GREEN, "phone") { act { CallRegistry.answer(call.cid) } }
                // Android holds the active call itself when the second one is answered.
                CallScreen.Answer.HOLD_AND_ANSWER -> round(getString(R.string.call_hold_answer), PhoneUi.GREEN, "pause") { act { CallRegistry.answer(call.cid) } }
                CallScreen.Answer.END_AND_ANSWER -> round(getString(R.string.call_end_answer), PhoneUi.GREEN, "phone") { act { CallRegistry.endActiveAndAnswer(call.cid) } }
            })
            return
        }
        val line = PhoneUi.row(this).apply { gravity = Gravity.CENTER }
        val muted = CallRegistry.isMuted()
        line.addView(round(getString(R.string.call_mute), if (muted) PhoneUi.BLUE else 0xFF3A3A3C.toInt(), "mic") {
            CallRegistry.mute(!muted); render()
        })
        line.addView(round(getString(if (keypad) R.string.call_keypad_hide else R.string.call_keypad), 0xFF3A3A3C.toInt(), "keypad") {
            keypad = !keypad; render()
        })
        if (audio != null) line.addView(round(routeName(audio.route, audio.mask),
            if (audio.route == CallAudioState.ROUTE_SPEAKER) PhoneUi.BLUE else 0xFF3A3A3C.toInt(),
            if (audio.route == CallAudioState.ROUTE_BLUETOOTH) "bluetooth" else "speaker") { route(audio.route, audio.mask) })
        controls.addView(line)
        // The keypad takes the room of the second row.
        val more = PhoneUi.row(this).apply { gravity = Gravity.CENTER }
        if (CallScreen.canHold(call, other)) more.addView(round(getString(
            if (call.state == "holding") R.string.call_resume else R.string.call_hold),
            if (call.state == "holding") PhoneUi.BLUE else 0xFF3A3A3C.toInt(), "pause") {
            act { CallRegistry.hold(call.cid, call.state != "holding") }
        })
        // Taking the held call back holds the active one.
        if (other != null && CallScreen.canSwap(call, other)) more.addView(round(getString(R.string.call_swap), 0xFF3A3A3C.toInt(), "swap") {
            act { CallRegistry.hold(other.cid, false) }
        })
        if (more.childCount > 0 && !dialer) controls.addView(more)
        answers.addView(round(getString(R.string.call_end), PhoneUi.RED, "phone") { act { CallRegistry.end(call.cid) } })
    }

    /** The contact's name, else the number as the phone shows it. */
    private fun name(c: CallInfo): String =
        c.name ?: if (c.num.isEmpty()) getString(R.string.unknown_caller) else displayNumber(this, c.num)

    /** An action on a call taken on this phone: the hub hears of it first, then the screen is redrawn. */
    private fun act(action: () -> Boolean) {
        runCatching { app.hub.audio.localAction() }
        action()
        render()
    }

    private fun tone(digit: Char) {
        val call = CallScreen.main(CallRegistry.list()) ?: return
        if (CallRegistry.dtmf(call.cid, digit)) typed.append(digit.toString())
    }

    /** Two routes toggle; with more, a sheet offers them. */
    private fun route(current: Int, mask: Int) {
        if (!CallScreen.cycles(mask)) {
            CallRegistry.route(CallScreen.nextRoute(current, mask)); render(); return
        }
        RelioActionSheet.show(this, null, null, getString(R.string.relio_cancel),
            *CallScreen.routes(mask).map { r ->
                RelioAlert.Button(routeName(r, mask), 0) { CallRegistry.route(r); render() }
            }.toTypedArray())
    }

    private fun routeName(route: Int, mask: Int): String = getString(when {
        route and CallAudioState.ROUTE_SPEAKER != 0 -> R.string.speaker
        route and CallAudioState.ROUTE_BLUETOOTH != 0 -> R.string.call_route_bluetooth
        // The wired headset stands in for the earpiece while it is plugged in.
        route and mask and CallAudioState.ROUTE_WIRED_HEADSET != 0 -> R.string.call_route_headset
        else -> R.string.call_route_phone
    })

    /** Blanks the screen at the ear, as [CallScreen.proximity] decides. */
    private fun proximity(on: Boolean) {
        if (on == (proximity?.isHeld == true)) return
        if (on) {
            val pm = getSystemService(PowerManager::class.java) ?: return
            if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return
            proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "relio:call").also { it.acquire() }
        } else {
            proximity?.release()
            proximity = null
        }
    }

    private fun dp(v: Float) = PhoneUi.dp(this, v)

    private fun label(text: String, size: Float, bold: Boolean) = PhoneUi.label(this, text, size, bold).apply {
        setTextColor(0xFFFFFFFF.toInt())
        gravity = Gravity.CENTER
    }

    /** A round button with its word under it. */
    private fun round(text: String, color: Int, glyph: String?, sizeDp: Float = 68f, action: () -> Unit): View {
        val cell = PhoneUi.column(this).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(10f), dp(8f), dp(10f), dp(8f))
        }
        val size = dp(sizeDp)
        if (glyph != null) {
            cell.addView(PhoneUi.iconButton(this, glyph, 0xFFFFFFFF.toInt(), color) { action() }.apply {
                contentDescription = text
            }, LinearLayout.LayoutParams(size, size))
            cell.addView(label(text, 13f, false).apply { setPadding(0, dp(6f), 0, 0) })
        } else {
            cell.addView(label(text, 28f, false).apply {
                background = PhoneUi.shape(color, 40f, this@CallActivity)
                setOnClickListener { action() }
            }, LinearLayout.LayoutParams(size, size))
        }
        return cell
    }

    private fun pill(text: String, color: Int, action: () -> Unit) = label(text, 17f, false).apply {
        background = PhoneUi.shape(color, 12f, this@CallActivity)
        setPadding(dp(16f), dp(12f), dp(16f), dp(12f))
        setOnClickListener { action() }
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8f) }
    }
}
