package com.ralvotec.relio

import org.json.JSONArray
import org.json.JSONObject

/** Durable checkpoint of the active call bridge, serialized as JSON so it can
 *  be read back by a later process.
 *  @property outageSince start of the outage: the link-loss time when
 *  recorded (capped at savedAt), savedAt otherwise. */
data class CallBridgeCheckpoint(
    val ownerKey: String,
    val client: String?,
    val codec: String,
    val rate: Int,
    val graceSeconds: Int,
    val savedAt: Long,
    val calls: List<Call>,
    val linkLostAt: Long = 0L,
    /** Optional 32-hex join-trace token; [diagStartWall] is its wall-clock start. */
    val diagCase: String? = null,
    val diagStartWall: Long = 0L,
) {
    data class Call(val cid: String, val number: String, val createdAt: Long)

    /** Earlier of the recorded link loss and savedAt, or savedAt when no link
     *  loss was recorded. */
    val outageSince: Long get() = if (linkLostAt > 0) minOf(linkLostAt, savedAt) else savedAt

    fun json(): String = JSONObject()
        .put("owner", ownerKey).put("client", client ?: JSONObject.NULL)
        .put("codec", codec).put("rate", rate).put("grace", graceSeconds)
        .put("savedAt", savedAt).put("linkLostAt", linkLostAt)
        .put("calls", JSONArray(calls.map {
            // Parse reads these same short keys, so rename them in both places.
            JSONObject().put("cid", it.cid).put("num", it.number).put("created", it.createdAt)
        }))
        .apply {
            // The diag fields are written only together with a token, and parse drops any token
            // that is not 32 lowercase hex characters.
            if (diagCase != null) put("diagCase", diagCase).put("diagStart", diagStartWall)
        }
        .toString()

    companion object {
        const val REFRESH_MS = 3_000L

        /** Any parse failure, or a checkpoint without owner, rate or calls,
         *  reads as "no checkpoint". */
        fun parse(s: String?): CallBridgeCheckpoint? = runCatching {
            // This return leaves parse directly, so null input yields null.
            if (s == null) return null
            val o = JSONObject(s)
            // A missing calls array becomes empty, and the takeIf below then rejects the
            // checkpoint.
            val arr = o.optJSONArray("calls") ?: JSONArray()
            // A missing savedAt reads as 0, so stale is true for any positive bootWall.
            CallBridgeCheckpoint(
                ownerKey = o.getString("owner"),
                client = if (o.isNull("client")) null else o.optString("client").ifEmpty { null },
                codec = o.getString("codec"),
                rate = o.getInt("rate"),
                graceSeconds = CallGrace.clamp(o.optInt("grace", CallGrace.DEFAULT_SECONDS)),
                savedAt = o.optLong("savedAt"),
                calls = (0 until arr.length()).map {
                    // A call without cid throws, which voids the whole checkpoint; num and created
                    // fall back to empty and 0.
                    arr.getJSONObject(it).let { c ->
                        Call(c.getString("cid"), c.optString("num"), c.optLong("created"))
                    }
                },
                linkLostAt = o.optLong("linkLostAt", 0L),
                // Only a well-formed token is kept; anything else becomes null.
                diagCase = o.optString("diagCase").takeIf { it.matches(Regex("^[0-9a-f]{32}$")) },
                diagStartWall = o.optLong("diagStart", 0L),
            )
        }.getOrNull()?.takeIf { it.ownerKey.isNotEmpty() && it.rate > 0 && it.calls.isNotEmpty() }

        /** True when the checkpoint was saved before [bootWall], the wall-clock
         *  time of the current boot. */
        fun stale(c: CallBridgeCheckpoint, bootWall: Long): Boolean = c.savedAt < bootWall
    }

    /** Persistence for the checkpoint. */
    interface Store {
        fun read(): CallBridgeCheckpoint?
        fun write(c: CallBridgeCheckpoint)
        fun clear()
    }

    /** In-memory store. */
    class Memory(var value: CallBridgeCheckpoint? = null) : Store {
        @Synchronized override fun read() = value
        @Synchronized override fun write(c: CallBridgeCheckpoint) { value = c }
        @Synchronized override fun clear() { value = null }
    }
}
