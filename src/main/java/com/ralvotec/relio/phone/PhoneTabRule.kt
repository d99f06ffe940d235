/*
 * Derives the shown tabs from two held flags and resolves a wanted tab or index against that list,
 * with KEYPAD as the fallback landing.
 */
package com.ralvotec.relio.phone

import com.ralvotec.relio.settings.RelioTabBar

/** The tab-visibility contract. */
object PhoneTabRule {

    fun shown(tab: RelioTabBar.Tab, dialerHeld: Boolean, smsHeld: Boolean): Boolean = when (tab) {
        RelioTabBar.Tab.CALLS, RelioTabBar.Tab.CONTACTS -> dialerHeld
        RelioTabBar.Tab.MESSAGES -> smsHeld
        RelioTabBar.Tab.KEYPAD, RelioTabBar.Tab.SETTINGS -> true
    }

    fun visible(dialerHeld: Boolean, smsHeld: Boolean): List<RelioTabBar.Tab> =
        RelioTabBar.Tab.values().filter { shown(it, dialerHeld, smsHeld) }

    fun landing(wanted: RelioTabBar.Tab?, visible: List<RelioTabBar.Tab>): RelioTabBar.Tab =
        when {
            wanted != null && visible.contains(wanted) -> wanted
            else -> RelioTabBar.Tab.KEYPAD
        }

    fun at(index: Int, visible: List<RelioTabBar.Tab>): RelioTabBar.Tab =
        landing(visible.getOrNull(index), visible)

    /**
     * For example, with dialerHeld false a selected CALLS lands on KEYPAD; coerceAtLeast(0) turns
     * a miss in a list lacking KEYPAD into index 0.
     */
    fun indexOf(selected: RelioTabBar.Tab?, visible: List<RelioTabBar.Tab>): Int =
        visible.indexOf(landing(selected, visible)).coerceAtLeast(0)
}
