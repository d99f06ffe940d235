/*
 * Decides how contact sharing behaves from two stored preferences and the runtime contacts
 * permissions. read and set handle the preferences, effective and current combine them with
 * permissions, and plan, clearing, refusal and withoutName turn the resulting State into sync
 * choices and replies.
 */
package com.ralvotec.relio

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import app.tether.core.Message
import org.json.JSONArray
import org.json.JSONObject

object ContactsAccess {
    const val ID = "x.com.example.relio.contacts"
    const val PREF_SHARE = "contacts_share"
    const val PREF_WRITE = "contacts_write"

    const val REFUSED = "contacts-off"
    const val OFF_VERSION = "relio-off"

    data class State(
        val share: Boolean,
        val write: Boolean,
    ) {
        fun json(): JSONObject =
            JSONObject()
                .put("share", share)
                .put("write", write)
    }

    fun read(prefs: SharedPreferences): State {
        // Both preferences default on, but write only counts while share is on, so a stored write
        // of true reads back false when share is off.
        val s = prefs.getBoolean(PREF_SHARE, true)
        val w = s && prefs.getBoolean(PREF_WRITE, true)
        return State(s, w)
    }

    fun effective(
        s: State,
        readGranted: Boolean,
        writeGranted: Boolean,
    ) = State(
        share = s.share && readGranted,
        write = s.share && readGranted && s.write && writeGranted,
    )

    fun current(
        ctx: Context,
        prefs: SharedPreferences,
    ): State =
        effective(
            read(prefs),
            ctx.checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED,
            ctx.checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED,
        )

    fun set(
        prefs: SharedPreferences,
        share: Boolean? = null,
        write: Boolean? = null,
    ) {
        // apply() writes the edit asynchronously.
        prefs.edit().apply {
            share?.let {
                putBoolean(PREF_SHARE, it)
                // Turning sharing off also clears write; a write value given in the same call is
                // put afterwards and wins.
                if (!it) putBoolean(PREF_WRITE, false)
            }
            write?.let { putBoolean(PREF_WRITE, it) }
        }.apply()
    }

    enum class Sync {
        NOTHING,
        CLEAR,
        SEND,
    }

    fun plan(
        share: Boolean,
        clientVersion: String?,
        phoneVersion: String,
    ): Sync =
        when {
            // With sharing off, clearing is skipped only when the client already reports
            // OFF_VERSION. Otherwise, matching versions mean nothing to send: share on, client "a"
            // and phone "b" gives SEND.
            !share -> if (clientVersion == OFF_VERSION) Sync.NOTHING else Sync.CLEAR
            clientVersion == phoneVersion -> Sync.NOTHING
            else -> Sync.SEND
        }

    /**
     * An empty batch marked full and stamped OFF_VERSION; once the client reports that version,
     * plan with share off returns NOTHING.
     */
    fun clearing(): Message =
        Message(
            "contacts.batch",
            JSONObject()
                .put("items", JSONArray())
                .put("more", false)
                .put("version", OFF_VERSION)
                .put("full", true),
        )

    fun refusal(
        state: State,
        id: Long? = null,
    ): JSONObject? {
        // Returns null when writing is allowed; otherwise it returns an error object, which
        // carries id only when one is given.
        if (state.write) return null
        val o = JSONObject().put("ok", false).put("err", REFUSED)
        if (id != null) o.put("id", id)
        return o
    }

    fun withoutName(
        o: JSONObject,
        state: State,
    ): JSONObject =
        o.also {
            // Mutates and returns the same object, removing the name only when sharing is off.
            if (!state.share) it.remove("name")
        }
}
