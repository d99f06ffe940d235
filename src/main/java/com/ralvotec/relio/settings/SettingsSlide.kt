package com.ralvotec.relio.settings

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.os.Build

import app.tether.R

/**
 * Slide transitions between settings activities.
 */
object SettingsSlide {

    /**
     * This extra marks activities started by open(), so back() only plays the pop animation for
     * them.
     */
    private const val PUSHED = "com.ralvotec.relio.slide"

    /** Starts [i] marked as slide-pushed and plays the push transition. */
    @JvmStatic
    fun open(a: Activity, i: Intent) {
        a.startActivity(i.putExtra(PUSHED, true))
        push(a)
    }

    /**
     * Plays the pop transition if this activity was opened with [open].
     */
    @JvmStatic
    fun back(a: Activity) {
        // Any exception while reading the extras counts as not pushed.
        if (runCatching { a.intent?.getBooleanExtra(PUSHED, false) }.getOrNull() == true) {
            pop(a)
        }
    }

    fun push(a: Activity) {
        // When animator durations are turned off, the system default transition is left alone.
        if (!ValueAnimator.areAnimatorsEnabled()) return
        a.overridePendingTransition(R.anim.relio_push_in, R.anim.relio_push_out)
    }

    fun pop(a: Activity) {
        if (!ValueAnimator.areAnimatorsEnabled()) return
        // On API 34 and newer the close transition is also registered. overridePendingTransition
        // still runs on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            a.overrideActivityTransition(
                Activity.OVERRIDE_TRANSITION_CLOSE,
                R.anim.relio_pop_in,
                R.anim.relio_pop_out,
            )
        }
        a.overridePendingTransition(R.anim.relio_pop_in, R.anim.relio_pop_out)
    }
}
