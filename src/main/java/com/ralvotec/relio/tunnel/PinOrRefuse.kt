package com.ralvotec.relio.tunnel

import java.io.Closeable

/**
 * Opens a resource and prepares it, returning it ready. When either step
 * throws, whatever was opened is closed, a failure to close is added to the
 * error as suppressed, the error goes to `refused`, and null is returned.
 */
fun <C : Closeable> pinOrRefuse(
    open: () -> C,
    prepare: (C) -> Unit,
    refused: (Throwable) -> Unit,
): C? {
    // Set only after open() returns, so a throwing open() leaves nothing to close and only
    // prepare's failure closes the resource.
    var opened: C? = null
    return try {
        open().also { opened = it }.also(prepare)
    } catch (t: Throwable) {
        // A failed close must not hide the original error, so it rides along as suppressed.
        try { opened?.close() } catch (suppressed: Throwable) { t.addSuppressed(suppressed) }
        refused(t)
        null
    }
}
