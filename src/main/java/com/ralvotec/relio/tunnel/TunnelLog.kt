package com.ralvotec.relio.tunnel

import android.os.SystemClock
import app.tether.helper.HelperLog

/** stderr log tagged `[relio-tunnel]`, prefixed with the helper's log prefix (empty if that fails). */
internal object TunnelLog {
    fun log(msg: String) {
        // Building the prefix must not cost the message, so any failure falls back to an empty
        // prefix.
        val pfx = runCatching {
            HelperLog.prefix(
                System.currentTimeMillis(), SystemClock.elapsedRealtime(),
                HelperLog.boot, android.os.Process.myPid(), HelperLog.adbd,
            )
        }.getOrDefault("")
        System.err.println("[relio-tunnel] " + pfx + msg)
    }
}
