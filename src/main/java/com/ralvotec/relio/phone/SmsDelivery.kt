package com.ralvotec.relio.phone

import android.content.Context
import com.ralvotec.relio.RelioDb

/** The process's one SMS delivery ledger, in relio.db. */
object SmsDelivery {
    @Volatile private var ledger: DeliveryLedger? = null

    fun ledger(ctx: Context): DeliveryLedger = ledger ?: synchronized(this) {
        ledger ?: DeliveryLedger(DeliveryDatabase(RelioDb.get(ctx.applicationContext))).also { ledger = it }
    }
}
