/*
 * Records in the setup preferences every permission that has ever been requested. A permission
 * counts as permanently denied when it was asked before and the system no longer offers a
 * rationale for it.
 */
package com.ralvotec.relio.settings

import android.app.Activity

import com.ralvotec.relio.RelioSetup

object MainPermissions {
    private const val PERMISSIONS_REQUESTED_KEY = "permissions_requested"

    fun markAsked(
        a: Activity,
        perms: List<String>,
    ) {
        val prefs = RelioSetup.prefs(a)
        // Merges the new permissions with the earlier entries, so none is ever dropped.
        val saved =
            (prefs.getStringSet(PERMISSIONS_REQUESTED_KEY, emptySet()).orEmpty() + perms).toSet()
        prefs.edit().putStringSet(PERMISSIONS_REQUESTED_KEY, saved).apply()
    }

    fun permanentlyDenied(
        a: Activity,
        perms: List<String>,
    ): Boolean {
        val asked = RelioSetup.prefs(a).getStringSet(PERMISSIONS_REQUESTED_KEY, emptySet()).orEmpty()
        return perms.any { it in asked && !a.shouldShowRequestPermissionRationale(it) }
    }
}
