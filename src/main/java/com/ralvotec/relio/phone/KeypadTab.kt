package com.ralvotec.relio.phone

import android.app.Activity
import android.content.ClipboardManager
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.tether.R
import app.tether.TetherApp
import app.tether.telecom.CallRegistry
import com.ralvotec.relio.EmergencyDial
import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.RelioActionSheet
import com.ralvotec.relio.RelioAlert

/**
 * The Keypad tab: the number being typed with the contacts it matches, the twelve keys, and the
 * call button with the delete key beside it. Long-pressing 0 types "+", long-pressing 1 calls
 * voicemail, and long-pressing the number offers to paste one.
 */
class KeypadTab(private val activity: Activity) {

    private val app = activity.application as TetherApp
    private val contacts = ContactSource.get(activity)

    /** Only what a dialer would dial, as [PhoneText.dialable] keeps it. */
    private var typed = ""
    private var book = ContactBook.EMPTY
    private var lines: List<SimLine> = emptyList()
    private var shown = false
    private var ticket = 0
    private val reload: () -> Unit = { load() }

    private val column = PhoneUi.column(activity).apply { gravity = Gravity.CENTER_HORIZONTAL }

    // Scrolls only where the screen is too short for the whole pad.
    private val root = ScrollView(activity).apply {
        isFillViewport = true
        addView(column, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    private val number = PhoneUi.label(activity, "", 34f, false).apply {
        setTextColor(activity.getColor(R.color.relio_label))
        gravity = Gravity.CENTER
        maxLines = 1
        // Digits keep their order in any interface language, and a long number shrinks to fit.
        textDirection = View.TEXT_DIRECTION_LTR
        setAutoSizeTextTypeUniformWithConfiguration(18, 34, 1, TypedValue.COMPLEX_UNIT_SP)
        setOnLongClickListener { pasteMenu(); true }
    }

    private val addNumber = PhoneUi.label(activity, activity.getString(R.string.pa_add_number), 15f, false).apply {
        setTextColor(activity.getColor(R.color.relio_tint))
        gravity = Gravity.CENTER
        setPadding(dp(12f), dp(6f), dp(12f), dp(6f))
        isFocusable = true
        setOnClickListener { addMenu() }
        PhoneViews.role(this, Button::class.java.name)
    }

    private val matches = PhoneUi.column(activity).apply { gravity = Gravity.CENTER_HORIZONTAL }

    private val call = ImageView(activity).apply {
        background = PhoneViews.ripple(activity, oval(activity.getColor(R.color.relio_green)), oval(0xFF000000.toInt()))
        setImageDrawable(PhoneUi.Glyph("phone", 0xFFFFFFFF.toInt()))
        val pad = dp(20f)
        setPadding(pad, pad, pad, pad)
        isFocusable = true
        setOnClickListener { call() }
        PhoneViews.role(this, Button::class.java.name)
    }

    private val delete = PhoneViews.rowButton(activity, R.drawable.relio_phone_backspace,
        activity.getString(R.string.relio_delete_digit)) {
        typed = typed.dropLast(1)
        refresh()
    }.apply {
        // A long press clears the whole number.
        setOnLongClickListener { typed = ""; refresh(); true }
    }

    val view: View get() = root

    init {
        column.addView(View(activity), LinearLayout.LayoutParams(0, 0, 1f))
        column.addView(number, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52f)).apply {
            marginStart = dp(24f); marginEnd = dp(24f)
        })
        column.addView(addNumber, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(32f)))
        column.addView(matches, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(84f)))
        for (keys in listOf("123", "456", "789", "*0#")) {
            val row = LinearLayout(activity).apply { gravity = Gravity.CENTER }
            for (c in keys) row.addView(key(c), LinearLayout.LayoutParams(dp(76f), dp(76f)).apply {
                marginStart = dp(14f); marginEnd = dp(14f)
            })
            column.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(14f) })
        }
        // The call button sits under 0, the delete key under #.
        val bottom = LinearLayout(activity).apply { gravity = Gravity.CENTER }
        bottom.addView(View(activity), LinearLayout.LayoutParams(dp(76f), dp(76f)).apply {
            marginStart = dp(14f); marginEnd = dp(14f)
        })
        bottom.addView(call, LinearLayout.LayoutParams(dp(76f), dp(76f)).apply { marginStart = dp(14f); marginEnd = dp(14f) })
        bottom.addView(FrameLayout(activity).apply {
            addView(delete, FrameLayout.LayoutParams(dp(52f), dp(52f), Gravity.CENTER))
        }, LinearLayout.LayoutParams(dp(76f), dp(76f)).apply { marginStart = dp(14f); marginEnd = dp(14f) })
        column.addView(bottom, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(16f) })
        refresh()
    }

    private fun dp(v: Float) = PhoneViews.dp(activity, v)

    private fun oval(color: Int) = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(color)
    }

    /** One round key: its digit over its letters, or over the voicemail glyph or "+" that its long press gives. */
    private fun key(c: Char): View {
        val letters = LETTERS[c]
        val cell = PhoneUi.column(activity).apply {
            gravity = Gravity.CENTER
            background = PhoneViews.ripple(activity, oval(activity.getColor(R.color.relio_fill_tertiary)),
                oval(0xFF000000.toInt()))
            isFocusable = true
            setOnClickListener { press(c) }
        }
        cell.addView(PhoneUi.label(activity, c.toString(), if (c == '*') 38f else 32f, false).apply {
            setTextColor(activity.getColor(R.color.relio_label))
            gravity = Gravity.CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        })
        when (c) {
            '1' -> cell.addView(ImageView(activity).apply {
                setImageDrawable(PhoneViews.glyph(activity, R.drawable.relio_phone_voicemail,
                    activity.getColor(R.color.relio_label)))
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(18f), dp(12f)))
            else -> (letters ?: if (c == '0') "+" else null)?.let {
                cell.addView(PhoneUi.label(activity, it, 10f, false).apply {
                    typeface = PhoneViews.medium()
                    letterSpacing = 0.15f
                    setTextColor(activity.getColor(R.color.relio_label))
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                })
            }
        }
        cell.contentDescription = when (c) {
            '1' -> PhoneViews.spoken(activity, listOf(text(R.string.pa_key_one), text(R.string.pa_key_voicemail)))
            '0' -> PhoneViews.spoken(activity, listOf(text(R.string.pa_key_zero), text(R.string.pa_key_plus)))
            '*' -> text(R.string.pa_key_star)
            '#' -> text(R.string.pa_key_pound)
            else -> PhoneViews.spoken(activity, listOf(c.toString(), letters))
        }
        PhoneViews.role(cell, Button::class.java.name)
        if (c == '0') cell.setOnLongClickListener { press('+'); true }
        if (c == '1') cell.setOnLongClickListener { voicemail(); true }
        return cell
    }

    private fun text(id: Int): String = activity.getString(id)

    private fun press(c: Char) {
        // dialable() is what keeps a '+' only where a dialer takes one.
        typed = PhoneText.dialable(typed + c)
        refresh()
    }

    /** Loads [s] as the typed number, keeping only what a dialer dials. */
    fun setNumber(s: String) {
        typed = PhoneText.dialable(s)
        refresh()
    }

    private fun refresh() {
        number.text = typed
        delete.visibility = if (typed.isEmpty()) View.INVISIBLE else View.VISIBLE
        addNumber.visibility = if (typed.isEmpty() || book.find(typed) != null) View.INVISIBLE else View.VISIBLE
        matches.removeAllViews()
        for ((entry, n) in book.keypadMatches(typed)) matches.addView(match(entry, n))
        val emergency = typed.isNotEmpty() && EmergencyDial.isEmergency(typed, EmergencyDial.check(activity))
        val busy = CallRegistry.list().any { it.state != "ended" }
        call.contentDescription = text(when {
            emergency -> R.string.pa_emergency_call
            busy -> R.string.pa_add_call
            else -> R.string.relio_call
        })
    }

    /** A contact the typing matches: a tap takes its number. */
    private fun match(e: ContactEntry, n: ContactNumber): TextView =
        PhoneUi.label(activity, "${e.name} · ${NumberKinds.kind(activity, n)}", 15f, false).apply {
            setTextColor(activity.getColor(R.color.relio_label))
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(dp(16f), dp(4f), dp(16f), dp(4f))
            isFocusable = true
            contentDescription = PhoneViews.spoken(activity, listOf(e.name, NumberKinds.kind(activity, n), n.number))
            setOnClickListener { setNumber(n.number) }
            PhoneViews.role(this, Button::class.java.name)
        }

    private fun call() {
        val to = typed
        if (to.isEmpty()) return
        // With several SIMs the user picks the line, as the Calls tab offers it.
        if (lines.size > 1) RelioActionSheet.show(activity, PhoneViews.ltr(to), null, text(R.string.relio_cancel),
            *lines.map { line ->
                RelioAlert.Button(activity.getString(R.string.dial_on_sim,
                    SimLines.title(line) { n -> activity.getString(R.string.st_sim_n, n) }), 0) {
                    PhoneNav.dial(activity, to, line.sub)
                }
            }.toTypedArray())
        else PhoneNav.dial(activity, to, null)
    }

    /** The SIM's voicemail number, when the phone gives one. */
    private fun voicemail() {
        val vm = runCatching { activity.getSystemService(TelephonyManager::class.java)?.voiceMailNumber }.getOrNull()
        if (!vm.isNullOrBlank()) PhoneNav.dial(activity, vm, null)
    }

    private fun pasteMenu() {
        RelioActionSheet.show(activity, null, null, text(R.string.relio_cancel),
            RelioAlert.Button(text(R.string.pa_paste), 0) { paste() })
    }

    private fun paste() {
        val clip = activity.getSystemService(ClipboardManager::class.java)?.primaryClip
        val s = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(activity)?.toString().orEmpty()
        if (PhoneText.looksDialable(s)) setNumber(s)
        else PhoneUi.alert(activity, text(R.string.pa_paste), text(R.string.pa_paste_no_number))
    }

    private fun addMenu() {
        val to = typed
        RelioActionSheet.show(activity, PhoneViews.ltr(to), null, text(R.string.relio_cancel),
            RelioAlert.Button(text(R.string.pa_create_contact), 0) { PhoneNav.addToContacts(activity, to, false) },
            RelioAlert.Button(text(R.string.pa_add_to_existing), 0) { PhoneNav.addToContacts(activity, to, true) })
    }

    /** The contact book for the matches and the SIM lines for the call button, off the main thread. */
    private fun load() {
        val t = ++ticket
        PhoneState.load({ contacts.load() to SimLines.read(app) }) { (b, l) ->
            if (t != ticket || activity.isFinishing) return@load
            book = b
            lines = l
            refresh()
        }
    }

    /** Bottom room kept clear of the floating tab bar. */
    fun clearance(px: Int) {
        column.setPadding(column.paddingLeft, column.paddingTop, column.paddingRight, px)
    }

    fun onShown() {
        if (!shown) {
            shown = true
            contacts.addListener(reload)
        }
        load()
    }

    fun onHidden() {
        if (shown) {
            shown = false
            contacts.removeListener(reload)
        }
    }

    fun save(out: Bundle) {
        out.putString(STATE_NUMBER, typed)
    }

    fun restore(saved: Bundle?) {
        typed = saved?.getString(STATE_NUMBER) ?: return
        refresh()
    }

    private companion object {
        const val STATE_NUMBER = "relio_keypad_number"

        /** The letters printed under each key. */
        val LETTERS = mapOf('2' to "ABC", '3' to "DEF", '4' to "GHI", '5' to "JKL",
            '6' to "MNO", '7' to "PQRS", '8' to "TUV", '9' to "WXYZ")
    }
}
