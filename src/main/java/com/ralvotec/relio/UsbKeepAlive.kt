package com.ralvotec.relio

/**
 * Storage of the USB keep-alive consent.
 */
object UsbKeepAlive {
    /** Key of the stored consent time. */
    const val KEY = "usb_keepalive_consent_at"
}
