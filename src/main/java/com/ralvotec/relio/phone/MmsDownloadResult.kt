package com.ralvotec.relio.phone

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** The system's answer to one MMS download, whose data uri names the job; then the next pass runs. */
class MmsDownloadResult : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.data?.lastPathSegment ?: return
        val code = resultCode
        val app = context.applicationContext
        val pending = goAsync()
        PhoneState.io.execute {
            try {
                MmsInbox.answered(app, id, code == Activity.RESULT_OK, code)
                MmsInbox.schedule(app, delayMs = 0)
            } catch (t: Throwable) {
                Log.w("RelioPhone", "mms answer not kept: ${t.javaClass.simpleName}")
            } finally {
                pending.finish()
            }
        }
    }
}
