package app.tether.telecom

import android.os.Build
import android.telecom.Call

/** True when this call is outgoing. */
fun Call.isOutgoing(): Boolean =
    details.callDirection == Call.Details.DIRECTION_OUTGOING

/** The call state: from the details on SDK 31+, from the deprecated getter below that. */
@Suppress("DEPRECATION")
fun Call.stateCompat(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) details.state else state

/**
 * Resolve which call a callback for [cid] refers to: the call bound to [cid];
 * otherwise null if [cid] already ended, else the only call (null when there
 * are none or several).
 */
fun <C> chooseCall(
    cid: String,
    calls: Map<String, C>,
    ended: Set<String>,
): C? {
    calls[cid]?.let { return it }
    // An ended cid never falls back, so a late callback can't reach another call. The fallback
    // applies only when exactly one call exists.
    return if (cid in ended) null else calls.values.singleOrNull()
}
