/*
 * Holds a single compile-time flag, ENABLED, set to true.
 */
package com.ralvotec.relio.settings

object PhoneTabs {
    const val ENABLED = true
}
