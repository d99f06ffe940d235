/*
 * Gives any settings page one shared fallback text for values that cannot be determined.
 */
package com.ralvotec.relio.settings

import app.tether.R

fun SettingsPage.none(): String = s(R.string.cx_unknown)
