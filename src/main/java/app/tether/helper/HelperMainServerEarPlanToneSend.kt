/*
 * Adapts a bound call to a Server's toneSend, which takes a JSONObject, into a one-argument
 * function.
 */
package app.tether.helper

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

internal class EarPlanToneSend(receiver: Any?) : FunctionReferenceImpl(
    1,
    receiver,
    HelperMain.Server::class.java,
    "toneSend",
    "toneSend(Lorg/json/JSONObject;)V",
    0
), Function1<Any?, Any?> {
  override fun invoke(p1: Any?): Any? {
    // also runs toneSend first and then yields Unit, since toneSend itself returns nothing.
    return Unit.also {
      (receiver as HelperMain.Server).toneSend(p1 as JSONObject)
    }
  }
}
