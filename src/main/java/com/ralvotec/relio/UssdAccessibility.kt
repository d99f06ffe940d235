package com.ralvotec.relio

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.provider.Settings
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * The carrier-menu reader: sees the phone app's USSD dialogs, hands their text to
 * [UssdBridge.current], and types the replies into them. Declared with R.xml.ussd_accessibility.
 */
class UssdAccessibility : AccessibilityService() {

    override fun onServiceConnected() {
        current = this
    }

    override fun onUnbind(intent: android.content.Intent?): Boolean {
        if (current === this) current = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        if (current === this) current = null
        super.onDestroy()
    }

    override fun onInterrupt() {}

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
            event.eventType != AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED) return
        if (!phone(event.packageName)) return
        read(event.windowId)
    }

    /** Reads the dialog on screen now, for a menu repainted without an event. */
    fun inspectMenu() {
        read(dialog()?.windowId ?: return)
    }

    /**
     * Types [text] into the open menu and sends it; an empty text ends the menu's session with its
     * negative button. False when no menu takes it.
     */
    fun respond(text: String): Boolean {
        val root = dialog() ?: return false
        val field = find(root) { it.className == EDIT_TEXT } ?: return false
        if (text.isEmpty()) return button(root, "button2")?.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            ?: performGlobalAction(GLOBAL_ACTION_BACK)
        val typed = field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
        })
        return typed && button(root, "button1")?.performAction(AccessibilityNodeInfo.ACTION_CLICK) == true
    }

    /** Closes a carrier message that takes no reply with its OK button. False when none is open. */
    fun closeTerminalMenu(): Boolean {
        val root = dialog() ?: return false
        if (message(root) == null || find(root) { it.className == EDIT_TEXT } != null) return false
        return button(root, "button1")?.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            ?: performGlobalAction(GLOBAL_ACTION_BACK)
    }

    /** Hands the dialog to the bridge; a final message the bridge asked for is closed once read. */
    private fun read(window: Int) {
        val bridge = UssdBridge.current ?: return
        val root = dialog() ?: return
        val text = message(root) ?: return
        val menu = find(root) { it.className == EDIT_TEXT } != null
        bridge.dialog(window, text, menu)
        if (!menu && bridge.ownsTerminalDialog()) closeTerminalMenu()
    }

    /** The phone app's window in front, or null when another app's is. */
    private fun dialog(): AccessibilityNodeInfo? =
        rootInActiveWindow?.takeIf { phone(it.packageName) }

    /** The dialog's message, or else its longest text over 12 characters that is not the reply field. */
    private fun message(root: AccessibilityNodeInfo): String? =
        (find(root) { it.viewIdResourceName?.endsWith("id/message") == true }?.text?.toString()
            ?: all(root).filter { it.className != EDIT_TEXT }.mapNotNull { it.text?.toString() }
                .filter { it.length > 12 }.maxByOrNull { it.length })
            ?.ifBlank { null }

    private fun button(root: AccessibilityNodeInfo, id: String): AccessibilityNodeInfo? =
        find(root) { it.viewIdResourceName?.endsWith("id/$id") == true }

    private fun find(root: AccessibilityNodeInfo, match: (AccessibilityNodeInfo) -> Boolean) =
        all(root).firstOrNull(match)

    private fun all(root: AccessibilityNodeInfo): Sequence<AccessibilityNodeInfo> = sequence {
        yield(root)
        for (i in 0 until root.childCount) root.getChild(i)?.let { yieldAll(all(it)) }
    }

    companion object {
        private const val EDIT_TEXT = "android.widget.EditText"

        /** The telephony packages that show carrier dialogs. */
        private val PHONE = Regex("""com\.android\.phone|com\.samsung.*tele.*|com\.android\.mms.*""")

        private fun phone(pkg: CharSequence?) = pkg != null && PHONE.matches(pkg)

        /** The connected reader in this process, or null. */
        @Volatile var current: UssdAccessibility? = null
            private set

        /** Whether the reader is connected and can read menus now. */
        fun enabled(ctx: Context): Boolean = current != null

        /** Whether the person turned the reader on in Accessibility settings. */
        fun chosen(ctx: Context): Boolean {
            val me = ComponentName(ctx, UssdAccessibility::class.java)
            val on = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
                ?: return false
            return on.split(':').any { ComponentName.unflattenFromString(it) == me }
        }
    }
}
