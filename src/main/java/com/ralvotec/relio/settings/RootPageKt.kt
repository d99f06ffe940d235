@file:JvmName("RootPageKt")

package com.ralvotec.relio.settings

import android.content.Context
import com.ralvotec.relio.RelioLocale

/** The stored language choice, or `system` when none is stored. */
fun storedLanguage(ctx: Context): String =
    RelioLocale.stored(ctx) ?: "system"
