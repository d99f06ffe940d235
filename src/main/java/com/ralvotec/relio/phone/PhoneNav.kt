package com.ralvotec.relio.phone

import android.app.Activity
import android.content.Intent
import android.provider.ContactsContract

import app.tether.R
import app.tether.telecom.CallRegistry
import app.tether.ui.MainActivity

import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.RelioSetup

/** Navigation from the phone screens: dialing, the permissions page and the Contacts app. */
object PhoneNav {

    /**
     * The sub value is passed to CallRegistry unchanged, null included.
     */
    fun dial(a: Activity, number: String, sub: Int?) {
        // The demo never places real calls.
        if (PhoneDemo.active != null) return
        // A non-null result is the reason the call could not be placed.
        val reject = CallRegistry.dial(a, number, sub)
        // A rejection is shown to the user as an alert and is not thrown.
        if (reject != null) {
            PhoneUi.alert(a, a.getString(R.string.phone_call_failed), reject)
        }
    }

    fun permissions(a: Activity) {
        // REORDER_TO_FRONT brings a running MainActivity forward instead of stacking a new one.
        // The nonce from RelioSetup travels with the request.
        a.startActivity(
            Intent(a, MainActivity::class.java)
                .setAction("com.example.relio.action.FIX")
                .putExtra("page", "permissions")
                .putExtra("relio_nonce", RelioSetup.intentNonce(a))
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        )
    }

    /** Hand off to Contacts to add the number, to a new or an existing contact. */
    fun addToContacts(a: Activity, number: String, existing: Boolean) {
        // INSERT_OR_EDIT with the item type lets the user pick an existing contact. INSERT with
        // the directory type creates a new one.
        val intent = if (existing) {
            Intent(Intent.ACTION_INSERT_OR_EDIT).setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
        } else {
            Intent(Intent.ACTION_INSERT).setType(ContactsContract.Contacts.CONTENT_TYPE)
        }
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number)
        // If no app can take the intent, the start fails and the user gets an alert instead of a
        // crash.
        runCatching { a.startActivity(intent) }
            .onFailure { PhoneUi.alert(a, a.getString(R.string.phone_no_contacts), a.getString(R.string.pa_no_contacts_app)) }
    }

    /** Open one contact in Contacts; an alert if no app can show it. */
    fun openContact(a: Activity, e: ContactEntry) {
        runCatching {
            a.startActivity(Intent(Intent.ACTION_VIEW, ContactSource.viewUri(e)))
        }.onFailure { PhoneUi.alert(a, a.getString(R.string.phone_no_contacts), a.getString(R.string.pa_no_contacts_app)) }
    }

    /** Create a new contact in Contacts; an alert if no app can take it. */
    fun newContact(a: Activity) {
        runCatching { a.startActivity(Intent(Intent.ACTION_INSERT).setType(ContactsContract.Contacts.CONTENT_TYPE)) }
            .onFailure { PhoneUi.alert(a, a.getString(R.string.phone_no_contacts), a.getString(R.string.pa_no_contacts_app)) }
    }
}
