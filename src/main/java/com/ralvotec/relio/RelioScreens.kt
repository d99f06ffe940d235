package com.ralvotec.relio

import android.app.Activity
import android.os.Build
import java.util.Collections
import java.util.WeakHashMap

/**
 * The open Relio screens in this process, a registry so a live toggle can
 * recreate them. Below API 33 a live light/dark or theme toggle recreates the
 * open screens so they pick up the current mode; from 33 on this is a no-op.
 */
object RelioScreens {
    /** Weak, so a finished screen neither stays open here nor is kept alive. */
    private val open: MutableSet<Activity> =
        Collections.newSetFromMap(WeakHashMap())

    @Synchronized
    fun add(activity: Activity) { open.add(activity) }

    @Synchronized
    fun remove(activity: Activity) { open.remove(activity) }

    @Synchronized
    fun recreateAll() {
        if (Build.VERSION.SDK_INT >= 33) return
        // Iterates a snapshot, so the set may change while screens recreate without breaking the
        // loop.
        for (screen in open.toList()) {
            // A weak entry may linger until collected, so finishing or destroyed screens are
            // skipped.
            if (!screen.isFinishing && !screen.isDestroyed) screen.recreate()
        }
    }
}
