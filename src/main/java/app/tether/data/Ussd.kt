/*
 * Runs one carrier USSD code with TelephonyManager.sendUssdRequest and turns the outcome into a
 * JSONObject holding ok plus text or err. The calling thread blocks on a CountDownLatch while the
 * callback, posted to the main looper, stores its result in an AtomicReference and counts down.
 * Called on the main thread, the callback could not run until the wait ended, so the call would
 * time out. Codes rejected by UssdCode.valid never reach telephony.
 */
package app.tether.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.telephony.TelephonyManager

import com.ralvotec.relio.UssdActivity

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import org.json.JSONObject

/** One carrier code on this SIM, sent with TelephonyManager.sendUssdRequest. */
class Ussd(private val ctx: Context) {

    /** Run one carrier code and answer {ok, text,...} or {ok:false, err}. */
    fun send(code: String, sub: Int?): JSONObject {
        if (!UssdCode.valid(code))
            return JSONObject().put("ok", false).put("err", "Not a carrier code (like *123#)")
        UssdActivity.mark()
        return try {
            // A null sub or -1 keeps the default TelephonyManager; any other value binds it to
            // that subscription id.
            val tm = ctx.getSystemService(TelephonyManager::class.java)!!
                .let { if (sub != null && sub != -1) it.createForSubscriptionId(sub) else it }

            val done = CountDownLatch(1)
            val r = AtomicReference<JSONObject>()
            tm.sendUssdRequest(code, object : TelephonyManager.UssdResponseCallback() {
                override fun onReceiveUssdResponse(t: TelephonyManager, request: String, response: CharSequence) {
                    r.set(JSONObject().put("ok", true).put("text", response.toString()))
                    done.countDown()
                }
                override fun onReceiveUssdResponseFailed(t: TelephonyManager, request: String, failureCode: Int) {
                    // Only the service-unavailable code is told apart; any other
                    // failure counts as a refusal.
                    val why = if (failureCode == TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL)
                        "The network has no service for this code"
                    else "The carrier refused the code"
                    r.set(JSONObject().put("ok", false).put("err", why))
                    done.countDown()
                }
            }, Handler(Looper.getMainLooper()))

            // await gives false after TIMEOUT_S seconds without a callback; a late callback still
            // sets r, but nothing reads it.
            if (!done.await(TIMEOUT_S, TimeUnit.SECONDS))
                JSONObject().put("ok", false).put("err", "The carrier did not answer in $TIMEOUT_S seconds")
            else r.get()
        } catch (e: SecurityException) {
            // Caught before Throwable, so a permission denial gets its own message.
            JSONObject().put("ok", false).put("err", "Android denied the request (phone permission)")
        } catch (e: Throwable) {
            JSONObject().put("ok", false).put("err", e.message ?: e.javaClass.simpleName)
        } finally {
            // Marked again on every way out
            UssdActivity.mark()
        }
    }

    companion object {
        /**
         * In seconds, used both for the wait and in the timeout message.
         */
        const val TIMEOUT_S = 30L
    }
}
