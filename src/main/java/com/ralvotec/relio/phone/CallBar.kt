package com.ralvotec.relio.phone

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView

import app.tether.R
import app.tether.telecom.CallRegistry

import com.ralvotec.relio.CallWatch
import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.settings.HealthText

/**
 * The slim bar that shows while a call is going on: tap it to return to
 * the call screen.
 */
class CallBar(private val activity: Activity) {
    val view: TextView = PhoneUi.label(activity, "", 15f, false).apply {
        setTypeface(PhoneViews.medium())
        setTextColor(0xffffffff.toInt())
        gravity = Gravity.CENTER
        setBackgroundColor(activity.getColor(R.color.relio_green))
        visibility = View.GONE
        isFocusable = true
        setOnClickListener { CallWatch.openCallScreen(activity) }
        PhoneViews.role(this, Button::class.java.name)
    }
    private val main = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        // While started, this reposts itself every second, so the elapsed time stays current. Only
        // stop() ends the chain.
        override fun run() { update(); main.postDelayed(this, 1_000) }
    }

    fun update() {
        // Every call that has not ended counts.
        val calls = CallRegistry.list().filter { it.state != "ended" }
        view.visibility = if (calls.isEmpty()) View.GONE else View.VISIBLE
        if (calls.isEmpty()) return
        // The first call with a known start time sets the clock. The others are ignored.
        val since = calls.firstNotNullOfOrNull { it.since }
        // Shows how long the call has been going, when that is known.
        val text = if (since != null) activity.getString(
            R.string.st_return_to_call,
            HealthText.clock(activity, System.currentTimeMillis() - since),
        ) else activity.getString(R.string.st_return_to_call_plain)
        // The text is only set when it changed.
        if (view.text.toString() != text) view.text = text
    }

    fun start() {
        // Removing first means a repeated start() never runs two chains that would tick twice a
        // second.
        main.removeCallbacks(tick)
        main.post(tick)
    }

    fun stop() = main.removeCallbacks(tick)
}
