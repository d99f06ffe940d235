package com.ralvotec.relio.tutorial

import org.junit.Assert.assertEquals
import org.junit.Test

class ConditionTest {
    @Test
    fun everyTermMustHoldAndAnUnreportedFactLeavesItOpen() {
        val facts = mapOf("paired" to "true", "sdk" to "34", "maker" to "redmi", "connected" to "false")
        assertEquals(true, Condition.evaluate("paired & sdk>=30", facts))
        assertEquals(true, Condition.evaluate("maker=xiaomi,redmi & !connected", facts))
        assertEquals(false, Condition.evaluate("paired & maker!=xiaomi,redmi", facts))
        assertEquals(null, Condition.evaluate("paired & qr", facts))
        assertEquals(null, Condition.evaluate("paired & nosuchfact", facts))
    }
}
