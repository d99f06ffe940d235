package com.ralvotec.relio.phone

import android.content.Context
import android.provider.ContactsContract
import app.tether.R

/**
 * The display label for one phone number: Android's label for the type, or
 * the custom label when there is no type. The contact form falls back to the
 * localized "Other".
 */
object NumberKinds {
    fun kind(c: Context, type: Int?, label: String?): String? {
        // A null type or type 0 (custom) uses only the custom label, and a blank label becomes
        // null.
        if (type == null || type == 0) return label?.takeIf { it.isNotBlank() }
        return runCatching {
            ContactsContract.CommonDataKinds.Phone.getTypeLabel(c.resources, type, label).toString()
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * The contact form never returns null and falls back to the localized "Other".
     */
    fun kind(c: Context, n: ContactNumber): String = kind(c, n.type, n.label) ?: c.getString(R.string.pa_number_other)
}
