package com.ralvotec.relio

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.SystemClock
import app.tether.helper.HelperUidProof

/**
 * Where the shell helper hands in its uid proof (`<pkg>.helper-proof`, method `proof`, the proof as
 * hex): only from the shell uid or root, which is what the proof is there to show.
 */
class HelperProofProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != HelperUidProof.METHOD) return null
        val uid = Binder.getCallingUid()
        if (!HelperProof.callerAllowed(uid)) throw SecurityException("uid $uid may not hand in a helper proof")
        if (!HelperProof.wellFormed(arg)) return null
        HelperProof.received(arg!!, SystemClock.elapsedRealtime())
        return Bundle()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
