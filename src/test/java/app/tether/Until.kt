package app.tether

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Waits until [done] holds, running what was posted to the main thread meanwhile; fails after [seconds]. */
internal fun until(seconds: Long = 10, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("not reached in $seconds s", System.currentTimeMillis() < deadline)
        Thread.sleep(20)
    }
}
