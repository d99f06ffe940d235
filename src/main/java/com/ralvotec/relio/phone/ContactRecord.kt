/*
 * Holds one contact's fields while its phone numbers are gathered into a list.
 */
package com.ralvotec.relio.phone

internal class ContactRecord(
    val id: Long, val lookup: String?, val name: String,
    val starred: Boolean, val photo: String?,
) { val numbers = arrayListOf<ContactNumber>() }
