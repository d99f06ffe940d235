package com.ralvotec.relio

/**
 * Names the call's domain (IMS or CS), its radio access technology and its line for the call log.
 */
object CallNetwork {

    const val IMS = "ims"
    const val CS = "cs"
    const val UNKNOWN = "unknown"

    // TelephonyManager.NETWORK_TYPE_* values

    private const val LTE = 13

    private const val IWLAN = 18
    private const val LTE_CA = 19

    private const val NR = 20

    /** Which domain the call runs over: IMS under wifi calling, or on LTE, IWLAN, LTE_CA and NR when [fromCall];
     * CS on those otherwise and on the other known types. */
    fun domain(networkType: Int, wifiCall: Boolean = false, fromCall: Boolean = true): String = when {
        // Wifi calling wins over whatever networkType says.
        wifiCall -> IMS
        // Only these four types give IMS, and only when fromCall is true.
        networkType == LTE || networkType == IWLAN || networkType == LTE_CA || networkType == NR ->
            if (fromCall) IMS else CS
        // Only the other known types 1 to 20 reach here; 0 and anything above 20 give UNKNOWN.
        networkType in 1..20 -> CS
        else -> UNKNOWN
    }

    /** Human name of the RAT (TelephonyManager.NETWORK_TYPE_*), for the dialog. */
    fun ratName(networkType: Int, wifiCall: Boolean = false): String =
        if (wifiCall) "IWLAN" else when (networkType) {
            1 -> "GPRS"; 2 -> "EDGE"; 3 -> "UMTS"; 4 -> "CDMA"
            5 -> "EVDO_0"; 6 -> "EVDO_A"; 7 -> "1xRTT"; 8 -> "HSDPA"
            9 -> "HSUPA"; 10 -> "HSPA"; 11 -> "IDEN"; 12 -> "EVDO_B"
            13 -> "LTE"; 14 -> "EHRPD"; 15 -> "HSPAP"; 16 -> "GSM"
            17 -> "TD_SCDMA"; 18 -> "IWLAN"; 19 -> "LTE_CA"; 20 -> "NR"
            else -> "unknown"
        }

    /** The subscription's line identity for the dialog. */
    fun line(carrierId: Int?, subId: Int?): String = when {
        // The carrier id is preferred, and negative ids count as absent.
        carrierId != null && carrierId >= 0 -> "carrier$carrierId"
        subId != null && subId >= 0 -> "sub$subId"
        else -> "unknown"
    }
}
