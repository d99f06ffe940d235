/*
 * Keeps one process-wide CallAudioVerdicts store and describes the network a call runs on, so that
 * verdicts can be keyed by phone build, network domain and line. get opens the store lazily on
 * relio.db, falling back to an in-memory store if that fails, and migrates legacy preference keys
 * once, when that single instance is created. netOf gathers call details, the subscription and
 * telephony readings, then passes them to of, which builds the VerdictKey and a readable network
 * name. Callers should go through get rather than building a CallAudioVerdicts themselves, or
 * migration never runs.
 */
package com.ralvotec.relio

import android.content.Context
import android.os.Build
import android.telecom.Call
import android.telecom.PhoneAccountHandle
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.util.Log

import app.tether.link.LinkLog

object RelioCallVerdicts {

    private const val TAG = "Tether"

    private const val EXTRA_CALL_NETWORK_TYPE = "android.telecom.extra.CALL_NETWORK_TYPE"

    private const val LEGACY_REDIRECT = "mic_redirect:"
    private const val LEGACY_MUTE = "uplink_mute:"
    private const val LEGACY_BLOCKED = "audio_blocked_fingerprint"
    private const val LEGACY_ZERO_CALLS = "audio_zero_calls"

    @Volatile
    private var instance: CallAudioVerdicts? = null

    /**
     * Double-checked locking on the volatile field, so only one store is ever opened; the
     * application context is kept so the cached store does not hold the caller's context.
     */
    fun get(ctx: Context): CallAudioVerdicts = instance ?: synchronized(this) { instance ?: open(ctx.applicationContext).also { instance = it } }

    private fun open(ctx: Context): CallAudioVerdicts {
        val opened = runCatching { CallAudioVerdicts(CallAudioVerdictsDatabase(RelioDb.get(ctx))) }
        opened.exceptionOrNull()?.let { e ->
            Log.w(TAG, "call audio verdicts: relio.db not opened (${e.javaClass.simpleName}); kept in memory")
        }
        // Migration still runs into the memory store, so legacy keys are removed even when the
        // verdicts are not persisted.
        val v = opened.getOrElse { CallAudioVerdicts(MemoryVerdictStore()) }
        runCatching { migrate(ctx, v) }.exceptionOrNull()?.let { e ->
            Log.w(TAG, "call audio verdicts: migration failed (${e.javaClass.simpleName})")
        }
        return v
    }

    // Moves verdicts kept in old preference keys into the verdict store and drops the old keys.
    private fun migrate(ctx: Context, v: CallAudioVerdicts) {
        val app = RelioState.prefs(ctx, "app")
        // Every key with either prefix is removed afterwards, yet only the pair suffixed with the
        // current Build.MODEL is read and handed to migrateLegacy.
        val legacyKeys = app.all.keys.filter { it.startsWith(LEGACY_REDIRECT) || it.startsWith(LEGACY_MUTE) }
        if (legacyKeys.isNotEmpty()) {
            val key = VerdictKey.legacy(Build.MODEL, Build.FINGERPRINT)
            val n = v.migrateLegacy(
                key,
                app.getString(LEGACY_REDIRECT + Build.MODEL, null),
                app.getString(LEGACY_MUTE + Build.MODEL, null)
            )
            app.edit().apply { legacyKeys.forEach { remove(it) } }.apply()
            LinkLog.add(
                "call audio: $n call-audio verdict(s) remembered for this phone moved to RELIO's " +
                    "database (their network was not recorded: calls on a known network check the modes again)"
            )
        }
        val helper = RelioState.prefs(ctx, "helper")
        if (helper.contains(LEGACY_BLOCKED) || helper.contains(LEGACY_ZERO_CALLS)) {
            helper.edit().remove(LEGACY_BLOCKED).remove(LEGACY_ZERO_CALLS).apply()
            LinkLog.add(
                "call audio: an earlier \"no call audio on this phone\" was cleared: " +
                    "a far end's silence no longer stops bridging; a phone that cannot record calls " +
                    "at all is found again in its next call"
            )
        }
    }

    fun netOf(
        ctx: Context,
        call: Call?,
        fallbackSub: Int? = null,
        ownType: Int = 0,
        subOf: (PhoneAccountHandle) -> Int?
    ): Net {
        // Each telecom or telephony read is wrapped in runCatching, so a missing permission or
        // unsupported call yields a default value instead of an exception.
        val details = runCatching { call?.details }.getOrNull()
        val wifi = runCatching { details?.hasProperty(Call.Details.PROPERTY_WIFI) == true }
            .getOrDefault(false)
        val acct = details?.let { handle -> runCatching { subOf(handle.accountHandle) }.getOrNull() }
        val tmSys = runCatching { SubscriptionManager.getDefaultVoiceSubscriptionId() }
            .getOrNull()?.takeIf { it != SubscriptionManager.INVALID_SUBSCRIPTION_ID }
        // Call account first, then the caller's fallback, then the system default voice
        // subscription; e.g. (null, 2, 1) gives 2.
        val sub = subFor(acct, fallbackSub, tmSys)
        val tm = runCatching {
            val base = ctx.getSystemService(TelephonyManager::class.java)!!
            if (sub != null) base.createForSubscriptionId(sub) else base
        }.getOrNull()
        val otherSide = runCatching { details?.extras?.getInt(EXTRA_CALL_NETWORK_TYPE, 0) ?: 0 }
            .getOrDefault(0)
        // A network type in the call extras overrides ownType, and a negative ownType counts as
        // unknown: otherSide 0 and ownType -1 give own 0.
        val own = if (otherSide > 0) otherSide else ownType.coerceAtLeast(0)
        // The line's voice network type is read only when the call's own type is unknown, and idle
        // stays 0 otherwise.
        val idle = if (own > 0) 0 else runCatching { tm?.voiceNetworkType ?: 0 }.getOrDefault(0)
        val carrier = runCatching { tm?.simCarrierId }.getOrNull()
        val mccmnc = runCatching { tm?.simOperator }.getOrNull().orEmpty()
        val slot = if (sub != null) runCatching { SubscriptionManager.getSlotIndex(sub) }.getOrNull() ?: -1 else -1
        val dir = runCatching {
            when (details?.callDirection) {
                Call.Details.DIRECTION_INCOMING -> "in"
                Call.Details.DIRECTION_OUTGOING -> "out"
                else -> ""
            }
        }.getOrDefault("")
        // Extras that are not part of the verdict key are added through copy, so they never affect
        // which verdict is looked up.
        return of(own, idle, wifi, carrier, sub).copy(mccmnc = mccmnc, slot = slot, dir = dir)
    }

    fun of(own: Int, idle: Int, wifi: Boolean, carrier: Int?, sub: Int?): Net {
        // With own 0, wifi false and a positive idle, rat is idle, the name gets " (line, idle)"
        // and the domain counts as known only if CallNetwork.domain(rat) is "cs".
        val rat = if (own > 0) own else idle
        return Net(
            key = VerdictKey(
                Build.MODEL.orEmpty(),
                Build.FINGERPRINT.orEmpty(),
                CallNetwork.domain(rat, wifi, own > 0 || wifi),
                CallNetwork.line(carrier, sub)
            ),
            rat = CallNetwork.ratName(rat, wifi) +
                if (own <= 0 && !wifi && rat > 0) " (line, idle)" else "",
            domainKnown = own > 0 || wifi || CallNetwork.domain(rat) == "cs"
        )
    }

    fun subFor(fromCall: Int?, fallbackSub: Int?, defaultVoice: Int?): Int? =
        fromCall ?: fallbackSub ?: defaultVoice

    data class Net(
        val key: VerdictKey,
        val rat: String,
        val mccmnc: String = "",
        val slot: Int = -1,
        val dir: String = "",
        val domainKnown: Boolean = true
    )
}
