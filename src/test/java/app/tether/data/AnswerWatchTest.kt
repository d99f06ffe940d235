package app.tether.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AnswerWatchTest {
    private fun node(cls: String, id: String, text: String) =
        """<node class="$cls" package="com.android.phone" resource-id="$id" text="$text" bounds="[0,0][100,40]"/>"""
    private fun screen(text: String, vararg more: String) =
        "<hierarchy>" + node("android.widget.TextView", "android:id/message", text) + more.joinToString("") + "</hierarchy>"
    private val ok = node("android.widget.Button", "android:id/button1", "OK")
    private fun field(typed: String) = node("android.widget.EditText", "com.android.phone:id/input_field", typed)
    private val menu = "1 Balance  2 Data bundles"

    @Test
    fun theRunningDialogIsPassedOverAndTheAnswerTakenOnceItHasAButton() {
        val watch = AnswerWatch(null, null)
        assertNull(watch.see(screen("USSD code running…", node("android.widget.ProgressBar", "android:id/progress", ""))))
        assertEquals("", watch.last)
        // Text without a button yet is kept for a timeout, not answered.
        assertNull(watch.see(screen("Your balance is 5.00")))
        assertEquals("Your balance is 5.00", watch.last)
        assertEquals("Your balance is 5.00", watch.see(screen("Your balance is 5.00", ok)))
    }

    @Test
    fun theAnsweredMenuCountsAgainOnlyOnceTheTypedReplyHasLeftItsField() {
        val watch = AnswerWatch(menu, "1")
        assertNull(watch.see(screen(menu, field("1"), ok)))
        assertEquals(menu, watch.see(screen(menu, field(""), ok)))
        assertEquals("Balance 5.00", AnswerWatch(menu, "1").see(screen("Balance 5.00", ok)))
    }
}
