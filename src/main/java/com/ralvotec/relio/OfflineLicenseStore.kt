/*
 * Stores and replays signed offline license state for one origin and pin. accept checks a server
 * response, turns away any older than the last one seen, and in a single transaction records an
 * observation per device and key while storing or deleting that device's grant envelope. read
 * later re-verifies the stored envelope against the latest observation and derives a trusted time
 * from the saved and current clock readings. From these it builds a status JSON, and any failure
 * deletes the grant and falls back to "unverified". Rows abstracts storage and Clock abstracts
 * time readings.
 */
package com.ralvotec.relio

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.SystemClock
import android.provider.Settings
import java.security.GeneralSecurityException
import org.json.JSONObject

internal class OfflineLicenseStore(
    private val rows: Rows,
    private val origin: String,
    private val pin: String,
    private val clock: Clock,
) {
    /**
     * Last accepted response for an origin, device and key: kind is "seen" when the response
     * carried a grant, otherwise the server state, and expires is only set for "expired".
     */
    data class Observation(val serverTime: Long, val kind: String, val expires: Long?)
    /**
     * Envelope text plus the wall time, elapsed time and boot count at acceptance; wallFloor
     * starts at the acceptance wall time and only read raises it.
     */
    data class Grant(
        val envelope: String,
        val wall: Long,
        val elapsed: Long,
        val boot: Int,
        val wallFloor: Long,
    )

    /**
     * Signals a response older than the stored observation; accept rethrows it without discarding
     * the stored grant.
     */
    class StaleResponse : GeneralSecurityException()

    interface Rows {
        fun observation(origin: String, device: String, key: String): Observation?
        fun putObservation(origin: String, device: String, key: String, value: Observation)
        fun grant(origin: String, device: String): Grant?
        fun putGrant(origin: String, device: String, value: Grant)
        fun deleteGrant(origin: String, device: String)
        fun setWallFloor(origin: String, device: String, floor: Long)
        /**
         * Writes inside block are meant to commit together; in Sqlite a throw from block rolls
         * them all back.
         */
        fun <T> transaction(block: () -> T): T
    }

    interface Clock {
        fun wall(): Long
        fun elapsed(): Long
        fun boot(): Int
    }

    class DeviceClock(context: Context) : Clock {
        private val resolver = context.applicationContext.contentResolver
        override fun wall(): Long = System.currentTimeMillis()
        override fun elapsed(): Long = SystemClock.elapsedRealtime()
        /**
         * Yields -1 when the setting is missing, and acceptResponse then deletes rather than
         * stores the grant.
         */
        override fun boot(): Int = Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT, -1)
    }

    /**
     * Any failure other than staleness also drops the device's stored grant, so a malformed or
     * unverifiable response never leaves an older grant in use.
     */
    fun accept(response: JSONObject, device: String, key: String) {
        try {
            acceptResponse(response, device, key)
        } catch (failure: StaleResponse) {
            throw failure
        } catch (failure: Exception) {
            discard(device)
            throw failure
        }
    }

    private fun acceptResponse(response: JSONObject, device: String, key: String) {
        val kind = response.getString("state")
        // These states carry no offline grant, so no envelope is read for them; any other state
        // must include a verifiable "offlineGrant".
        val state = kind == "available" || kind == "expired" || kind == "revoked"
        val now = clock.wall()
        val elapsed = clock.elapsed()
        val time = response.getLong("serverTime")
        val envelope = if (state) null else response.getJSONObject("offlineGrant")
        // Verification and the status check run before the transaction, so their failures reach
        // accept's discard path without writing an observation.
        val grant = envelope?.let { OfflineLicenseGrant.verify(it, pin, origin, device, key) }
        grant?.checkStatus(response, now)
        // Requires serverTime to be positive and below the fixed upper bound.
        OfflineLicenseGrant.require(time > 0 && time < 253402300799L)
        val boot = clock.boot()
        rows.transaction {
            // A same-time response may not leave a terminal state: with old serverTime 100 and
            // kind "revoked", a new "active" at 100 is stale, a new "expired" at 100 is accepted,
            // and anything at 99 is stale.
            rows.observation(origin, device, key)?.let { old ->
                if (time < old.serverTime ||
                    (time == old.serverTime &&
                        (old.kind == "expired" || old.kind == "revoked") &&
                        kind != "expired" && kind != "revoked")
                ) {
                    // Thrown inside the transaction, so the observation and grant rows are left
                    // unchanged.
                    throw StaleResponse()
                }
            }
            // Only an expiry no later than serverTime is kept: with time 500, expires 400 is
            // stored while 600 or 0 becomes null.
            val notAfter = if (kind == "expired" && !response.isNull("expires")) {
                response.getLong("expires").takeIf { it > 0 && it <= time }
            } else {
                null
            }
            rows.putObservation(origin, device, key, Observation(time, if (!state) "seen" else kind, notAfter))
            // Only a grant-bearing response with a known boot count is kept; every other accepted
            // response removes the device's grant.
            if (grant != null && boot >= 0) {
                rows.putGrant(origin, device, Grant(envelope.toString(), now, elapsed, boot, now))
            } else {
                rows.deleteGrant(origin, device)
            }
        }
    }

    /**
     * The whole lookup runs in one transaction, so a grant deletion or floor update here commits
     * together with the reads.
     */
    fun read(device: String, key: String, localScreen: Boolean): JSONObject = rows.transaction {
        val result = unknown()
        // No observation yet, or later a non-"seen" kind such as "available" or "revoked", yields
        // the plain "unverified" object.
        val observed = rows.observation(origin, device, key) ?: return@transaction result
        if (observed.kind == "expired") {
            // Expired status is answered from the observation alone, without needing a stored
            // grant.
            result.put("state", "expired").put("verifiedAt", observed.serverTime)
            observed.expires?.let { result.put("validUntil", it) }
            return@transaction result
        }
        if (observed.kind != "seen") return@transaction result
        val stored = rows.grant(origin, device) ?: return@transaction result
        val grant: OfflineLicenseGrant
        val local: JSONObject
        val trusted: Long
        val now: Long
        try {
            grant = OfflineLicenseGrant.verify(JSONObject(stored.envelope), pin, origin, device, key)
            // Ties the stored grant to the latest observation; after a newer response without a
            // grant this fails and the grant is deleted.
            OfflineLicenseGrant.require(grant.issued == observed.serverTime)
            // Resolve trusted time once; the summary and the offline-window
            // end use the same instant.
            now = clock.wall()
            trusted = OfflineLicenseGrant.trustedTime(
                grant.issued, stored.wall, stored.elapsed, stored.boot,
                stored.wallFloor, now, clock.elapsed(), clock.boot(),
            )
            local = grant.summary(trusted)
        } catch (_: Exception) {
            rows.deleteGrant(origin, device)
            return@transaction result
        }
        return@transaction try {
            if (localScreen) {
                // Local screens also get the absolute offline-window end.
                local.put("offlineEnd", grant.offlineEnd)
                // An active grant without an entitlement end is reported as perpetual.
                if (local.optString("state") == "active" && grant.entitlementEnd == null) {
                    local.put("state", "perpetual")
                }
                // checkAfter counts to the offline-period end while it is
                // still ahead, else to the entitlement end.
                val entitlementEnd = grant.entitlementEnd
                // With offlineEnd 5000 and trusted 3000, checkAfter is 2000; with offlineEnd 2000,
                // entitlementEnd 9000 and trusted 3000 it is 6000; if neither end is ahead, no
                // checkAfter is set.
                when {
                    grant.offlineEnd > trusted ->
                        local.put("checkAfter", grant.offlineEnd - trusted)
                    entitlementEnd != null && entitlementEnd > trusted ->
                        local.put("checkAfter", entitlementEnd - trusted)
                }
            }
            // Persist the wall-clock floor only after it moved forward by
            // more than a second.
            if (now > stored.wallFloor + 1000) {
                // With a floor of 10000, now 10500 writes nothing while 11001 stores 11001.
                rows.setWallFloor(origin, device, now)
            }
            local
        } catch (_: Exception) {
            rows.deleteGrant(origin, device)
            local
        }
    }

    fun discard(device: String) {
        rows.deleteGrant(origin, device)
    }

    /**
     * Grants are keyed by origin and device, observations by origin, device and key, so one device
     * holds a single grant whatever key it was accepted for.
     */
    class Sqlite(context: Context) :
        SQLiteOpenHelper(context.applicationContext, "relio_license.db", null, 1), Rows {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE license_offline_v1(origin TEXT NOT NULL,device TEXT NOT NULL,envelope TEXT NOT NULL,wall INTEGER NOT NULL,elapsed INTEGER NOT NULL,boot INTEGER NOT NULL,wall_floor INTEGER NOT NULL,PRIMARY KEY(origin,device))")
            db.execSQL("CREATE TABLE license_observation_v1(origin TEXT NOT NULL,device TEXT NOT NULL,key_hash TEXT NOT NULL,server_time INTEGER NOT NULL,kind TEXT NOT NULL,expires INTEGER,PRIMARY KEY(origin,device,key_hash))")
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
        override fun <T> transaction(block: () -> T): T {
            val db = writableDatabase
            db.beginTransaction()
            // setTransactionSuccessful runs only if block returns normally; endTransaction in
            // finally then commits or rolls back.
            return try { block().also { db.setTransactionSuccessful() } } finally { db.endTransaction() }
        }
        override fun observation(origin: String, device: String, key: String) =
            readableDatabase.rawQuery("SELECT server_time,kind,expires FROM license_observation_v1 WHERE origin=? AND device=? AND key_hash=?", arrayOf(origin, device, key)).use {
                if (!it.moveToFirst()) return@use null
                Observation(it.getLong(0), it.getString(1), if (it.isNull(2)) null else it.getLong(2))
            }
        override fun putObservation(origin: String, device: String, key: String, value: Observation) {
            // CONFLICT_REPLACE overwrites the previous observation for the same origin, device and
            // key.
            writableDatabase.insertWithOnConflict("license_observation_v1", null, ContentValues().apply {
                put("origin", origin); put("device", device); put("key_hash", key)
                put("server_time", value.serverTime); put("kind", value.kind); put("expires", value.expires)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
        override fun grant(origin: String, device: String) =
            readableDatabase.rawQuery("SELECT envelope,wall,elapsed,boot,wall_floor FROM license_offline_v1 WHERE origin=? AND device=?", arrayOf(origin, device)).use {
                if (!it.moveToFirst()) return@use null
                Grant(it.getString(0), it.getLong(1), it.getLong(2), it.getInt(3), it.getLong(4))
            }
        override fun putGrant(origin: String, device: String, value: Grant) {
            writableDatabase.insertWithOnConflict("license_offline_v1", null, ContentValues().apply {
                put("origin", origin); put("device", device); put("envelope", value.envelope); put("wall", value.wall)
                put("elapsed", value.elapsed); put("boot", value.boot); put("wall_floor", value.wallFloor)
            }, SQLiteDatabase.CONFLICT_REPLACE)
        }
        override fun deleteGrant(origin: String, device: String) {
            writableDatabase.delete("license_offline_v1", "origin=? AND device=?", arrayOf(origin, device))
        }
        override fun setWallFloor(origin: String, device: String, floor: Long) {
            // Changes no row when the device has no stored grant.
            writableDatabase.update("license_offline_v1", ContentValues().apply { put("wall_floor", floor) }, "origin=? AND device=?", arrayOf(origin, device))
        }
    }

    companion object {
        /**
         * Returns a new object on each call, so callers such as read can add fields without
         * affecting later results.
         */
        fun unknown(): JSONObject = JSONObject().put("state", "unverified")

        /**
         * Builds a reduced copy holding only state, verifiedAt and validUntil, with "perpetual"
         * reported as "active"; offlineEnd and checkAfter are left out.
         */
        fun paired(local: JSONObject): JSONObject = JSONObject().apply {
            val value = local.optString("state", "unverified")
            put("state", if (value == "perpetual") "active" else value)
            if (local.has("verifiedAt")) put("verifiedAt", local.getLong("verifiedAt"))
            // Carry validUntil over when present.
            if (local.has("validUntil")) put("validUntil", local.getLong("validUntil"))
        }
    }
}
