/*
 * Lets a Server's featSend be passed as a one-argument function: it takes a JSONObject, calls
 * featSend and returns Unit.
 */
package app.tether.helper

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.AdaptedFunctionReference
import org.json.JSONObject

internal class FeatRequestFeatSend(receiver: Any?) : AdaptedFunctionReference(
    1,
    receiver,
    HelperMain.Server::class.java,
    "featSend",
    "featSend-IoAF18A(Lorg/json/JSONObject;)Ljava/lang/Object;",
    8
), Function1<Any?, Any?> {
  override fun invoke(p1: Any?): Any? {
    (receiver as HelperMain.Server).featSend(p1 as JSONObject)
    // The result of featSend is discarded, and the caller gets Unit.
    return Unit
  }
}
