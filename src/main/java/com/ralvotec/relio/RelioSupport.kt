package com.ralvotec.relio

import android.content.Context
import app.tether.BuildConfig

/**
 * Support chat state and its relay credentials.
 */
object RelioSupport {
    const val STORE = "support"

    const val SECRET = "secret"
    const val STARTED = "started"
    const val DRAFT = "draft"
    const val ATTEMPT_ID = "attempt_id"
    const val ATTEMPT_BODY = "attempt_body"

    /**
     * Keeps SupportState off SharedPreferences, so any backing map of strings and booleans can
     * serve.
     */
    interface Store {
        fun string(key: String): String?
        fun bool(key: String): Boolean
        fun commit(values: Map<String, Any?>): Boolean
    }

    /** Support state backed by the [STORE] prefs. */
    fun state(ctx: Context): SupportState = SupportState(prefsStore(ctx))

    /** The Support chat service base URL. */
    val base: String get() = BuildConfig.RELIO_SUPPORT_RELAY

    private fun prefsStore(ctx: Context): Store {
        // Going through RelioState.prefs reports changes to the mirror. "secret" is filtered out
        // of snapshots by RelioStateSecrets.
        val p = RelioState.prefs(ctx, STORE)
        return object : Store {
            // A missing key reads as null, or as false for bool().
            override fun string(key: String): String? = p.getString(key, null)
            override fun bool(key: String): Boolean = p.getBoolean(key, false)
            override fun commit(values: Map<String, Any?>): Boolean {
                val editor = p.edit()
                // Null removes the key, and values other than Boolean are stored as strings. Reads
                // therefore only see strings and booleans.
                values.forEach { (key, value) ->
                    when (value) {
                        null -> editor.remove(key)
                        is Boolean -> editor.putBoolean(key, value)
                        else -> editor.putString(key, value.toString())
                    }
                }
                // Synchronous write; the result reports whether it reached disk.
                return editor.commit()
            }
        }
    }

    /** The relay credentials derived from the support secret: `room` = relay identifier,
     *  `proof` = proof of the secret, `secretHex` = the secret in hex. */
    class Credentials internal constructor(
        val secret: ByteArray,
        val started: Boolean,
    ) {
        /**
         * All three values are derived once, at construction, from the same secret bytes.
         */
        val secretHex: String = SupportRelay.hex(secret)
        val room: String = SupportRelay.room(secret)
        val proof: String = SupportRelay.proof(secret)

        fun relay(base: String): SupportRelay = SupportRelay(secret, base)
    }
}
