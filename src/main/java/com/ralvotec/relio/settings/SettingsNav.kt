/*
 * Keeps a stack of SettingsPage views inside one FrameLayout and animates pushing pages in and
 * popping them out. push, pop and popToRoot change the stack, add or remove views, call
 * onShown/onHidden, then call updateBack, so a back callback is registered only while more than
 * one page is stacked. Each new transition first ends the animator held in running, so the stack
 * and the views settle before the next change. On API 34+, back-gesture progress moves the top two
 * views directly, and invoking back passes the fraction already reached to pop.
 */
package com.ralvotec.relio.settings

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.os.Build
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.window.BackEvent
import android.window.OnBackAnimationCallback
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Push/pop navigation: the root page stays behind, every new page slides in
 * from the layout direction's end side and slides back out the same way.
 * System back drags the top page out with a preview (predictive back on 34+).
 */
class SettingsNav(
    private val activity: Activity,
    private val container: FrameLayout,
) {
    private val stack = ArrayList<SettingsPage>()
    private val curve = PathInterpolator(0.32f, 0.72f, 0f, 1f)
    /**
     * Identity set of pages whose close is already posted. Identity is used so that pages that
     * compare equal are still tracked separately.
     */
    private val closing = Collections.newSetFromMap(IdentityHashMap<SettingsPage, Boolean>())
    private var registered: OnBackInvokedCallback? = null
    /**
     * Latest back-gesture fraction, from 0 to 1. It is reset when a gesture starts, is cancelled
     * or is invoked.
     */
    private var lastProgress = 0f
    /**
     * The push or pop animator now running. Its end listener sets this back to null.
     */
    internal var running: Animator? = null
    var clearance: Int = 0
        set(value) {
            if (field != value) {
                field = value
                // Only pages on the stack at this moment receive the new value.
                stack.forEach { it.clearance(value) }
            }
        }

    val top: SettingsPage? get() = stack.lastOrNull()
    val depth: Int get() = stack.size
    /**
     * Keys run from the root to the top. restore expects this order and skips the first key.
     */
    fun keys(): ArrayList<String> = ArrayList(stack.map { it.key })

    private val rtl get() = container.layoutDirection == View.LAYOUT_DIRECTION_RTL
    private val animate get() = ValueAnimator.areAnimatorsEnabled()

    /** Rebuild the stack (minus the root) from saved keys; stops at the first page that is not needed. */
    fun restore(keys: List<String>, factory: (String) -> SettingsPage?) {
        // The root comes from setRoot, so the first key is dropped. A null factory result skips
        // only that key. A page that is not needed ends the loop and drops every later key.
        for (key in keys.drop(1)) {
            val page = factory(key) ?: continue
            if (!page.needed()) break
            push(page, animated = false)
        }
    }

    /**
     * Pop the page if it is still on top. Deferred via post; calls for a page
     * that is already pending are ignored.
     */
    fun close(page: SettingsPage) {
        // add returns false when a pop for this page is already pending.
        if (!closing.add(page)) return
        container.post {
            closing.remove(page)
            // If another page was pushed in the meantime, this page is no longer on top and
            // nothing is popped.
            if (top === page) pop()
        }
    }

    fun setRoot(page: SettingsPage) {
        container.removeAllViews()
        stack.clear()
        stack += page
        container.addView(page.create(), FrameLayout.LayoutParams(-1, -1))
        page.onShown()
        updateBack()
    }

    fun push(page: SettingsPage, animated: Boolean = true) {
        // Settle any running animation first.
        running?.end()
        val current = top
        // Page not needed: refresh the current top instead of pushing.
        if (current != null && !page.needed()) {
            current.update()
            return
        }
        stack += page
        val view = page.create()
        container.addView(view, FrameLayout.LayoutParams(-1, -1))
        current?.onHidden()
        page.onShown()
        updateBack()
        if (!animated || current == null) {
            // The covered page is hidden at once, because no animation will run to hide it later.
            current?.view?.visibility = View.INVISIBLE
            return
        }
        if (!animate) { current.view.visibility = View.INVISIBLE; return }
        val dir = if (rtl) -1f else 1f
        // The new page starts one full width off toward the end side: +1080 in LTR or -1080 in RTL
        // when the width is 1080.
        view.translationX = width * dir
        ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 350
            interpolator = curve
            addUpdateListener {
                val p = it.animatedValue as Float
                view.translationX = width * dir * p
                // Parallax: at p=0.5 with width 1080 in LTR, the new page is at 540 and the page
                // underneath is at -162.
                current.view.translationX = -dir * width * 0.3f * (1f - p)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    view.translationX = 0f
                    current.view.translationX = 0f
                    current.view.visibility = View.INVISIBLE
                    running = null
                }
            })
            start()
            // Set after start, so the next push or pop calling end() jumps this animation to its
            // end listener.
            running = this
        }
    }

    fun pop(from: Float = 0f): Boolean {
        // The root is never popped. false lets the caller handle back some other way.
        if (stack.size <= 1) return false
        running?.end() // land the previous push/pop first
        val leaving = stack.removeAt(stack.lastIndex)
        val under = stack.last()
        // Stops a running cancelProgress settle so it does not fight the new animation.
        leaving.view.animate().cancel()
        under.view.animate().cancel()
        under.view.visibility = View.VISIBLE
        under.update()
        leaving.onHidden()
        under.onShown()
        updateBack()
        val view = leaving.view
        val dir = if (rtl) -1f else 1f
        if (!animate) {
            container.removeView(view)
            under.view.translationX = 0f
            return true
        }
        ValueAnimator.ofFloat(from, 1f).apply {
            // The duration shrinks with the distance left, with a floor of 120 ms. from=0.45 gives
            // 192 ms, and from=0.9 gives 35 ms, raised to 120.
            duration = (350 * (1f - from)).toLong().coerceAtLeast(120)
            interpolator = curve
            addUpdateListener {
                val p = it.animatedValue as Float
                view.translationX = dir * width * p
                under.view.translationX = -dir * width * 0.3f * (1f - p)
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    container.removeView(view)
                    under.view.translationX = 0f
                    running = null
                }
            })
            start()
            running = this
        }
        return true
    }

    /** Jump back to the root page. */
    fun popToRoot() {
        // Drops every page between the root and the top without animation, then pop animates the
        // last page out. With only the root present, pop returns false.
        while (stack.size > 2) {
            val v = stack.removeAt(stack.lastIndex)
            container.removeView(v.view)
            v.onHidden()
        }
        // Pages covered by a push were made INVISIBLE, so this page is shown again before it
        // slides.
        top?.view?.visibility = View.VISIBLE
        pop()
    }

    /**
     * Uses the display width until the container has been laid out.
     */
    private val width get() = if (container.width > 0) container.width else activity.resources.displayMetrics.widthPixels

    private fun progress(p: Float) {
        if (stack.size <= 1) return
        val dir = if (rtl) -1f else 1f
        val top = stack.last()
        val under = stack[stack.size - 2]
        under.view.visibility = View.VISIBLE
        // Interactive drag tracks the finger (no ease).
        top.view.translationX = dir * width * p * 0.9f
        // At p=1 the top page is at 0.9 of the width and the page underneath at -0.03 of it.
        // onBackInvoked passes 0.9×p to pop, which continues from the same spot.
        under.view.translationX = -dir * width * 0.3f * (1f - p * 0.9f)
    }

    private fun cancelProgress() {
        if (stack.size <= 1) return
        val top = stack.last()
        val under = stack[stack.size - 2]
        // Slides both pages back with view animators and hides the page underneath only once it is
        // covered again.
        top.view.animate().translationX(0f).setDuration(200).start()
        under.view.animate().translationX(0f).setDuration(200).withEndAction {
            under.view.visibility = View.INVISIBLE
        }.start()
    }

    private fun updateBack() {
        if (Build.VERSION.SDK_INT < 33) return
        // With only the root left, the callback is unregistered so back reaches the activity's
        // other handlers.
        val wantCallback = stack.size > 1
        val dispatcher = activity.onBackInvokedDispatcher
        if (wantCallback && registered == null) {
            val cb = if (Build.VERSION.SDK_INT >= 34) object : OnBackAnimationCallback {
                override fun onBackStarted(backEvent: BackEvent) { lastProgress = 0f }
                override fun onBackProgressed(backEvent: BackEvent) {
                    lastProgress = backEvent.progress
                    progress(backEvent.progress)
                }
                override fun onBackCancelled() {
                    lastProgress = 0f
                    cancelProgress()
                }
                override fun onBackInvoked() {
                    val carry = lastProgress * 0.9f
                    lastProgress = 0f
                    pop(carry)
                }
            } else OnBackInvokedCallback { pop() }
            dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, cb)
            registered = cb
        } else if (!wantCallback && registered != null) {
            dispatcher.unregisterOnBackInvokedCallback(registered!!)
            registered = null
        }
    }

    fun release() {
        // Unregisters whatever callback is held, whatever the current depth.
        if (Build.VERSION.SDK_INT >= 33) registered?.let { activity.onBackInvokedDispatcher.unregisterOnBackInvokedCallback(it) }
        registered = null
    }
}
