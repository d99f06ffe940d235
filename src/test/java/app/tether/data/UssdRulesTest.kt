package app.tether.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UssdRulesTest {
    @Test
    fun onlyStarOrHashCodesEndingInHashAreCarrierCodes() {
        assertTrue(UssdCode.valid("*100#"))
        assertTrue(UssdCode.valid("#31#"))
        assertFalse(UssdCode.valid("100#"))
        assertFalse(UssdCode.valid("*100"))
        assertFalse(UssdCode.valid("*#"))
        assertFalse(UssdCode.valid("*1" + "2".repeat(31) + "#"))
    }

    @Test
    fun twoRefusalsInARowMoveTheSimToTheDialerWhenAdbIsThere() {
        val refused = JSONObject().put("ok", false).put("err", UssdRoute.REFUSED)
        var n = UssdRoute.after(0, refused)
        n = UssdRoute.after(n, JSONObject().put("ok", false).put("err", "timeout"))
        assertFalse(UssdRoute.dial(n, adb = true))
        n = UssdRoute.after(n, refused)
        assertEquals(2, n)
        assertTrue(UssdRoute.dial(n, adb = true))
        assertFalse(UssdRoute.dial(n, adb = false))
        assertEquals(0, UssdRoute.after(n, JSONObject().put("ok", true)))
    }
}
