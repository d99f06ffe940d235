/*
 * Adapts a bound call to a Server's echoSend into a one-argument function that takes a JSONObject
 * and returns Unit.
 */
package app.tether.helper

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.AdaptedFunctionReference
import org.json.JSONObject

internal class EchoRequestEchoSend(receiver: Any?) : AdaptedFunctionReference(
    1,
    receiver,
    HelperMain.Server::class.java,
    "echoSend",
    "echoSend-IoAF18A(Lorg/json/JSONObject;)Ljava/lang/Object;",
    8
), Function1<Any?, Any?> {
  override fun invoke(p1: Any?): Any? {
    (receiver as HelperMain.Server).echoSend(p1 as JSONObject)
    // Whatever echoSend returns is dropped here, so callers only ever get Unit.
    return Unit
  }
}
