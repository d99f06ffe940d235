package app.tether.data

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ScheduleRulesTest {
    private val now = 10 * Scheduled.LATE_MS

    @Test
    fun dueTextsGoOldestFirstAndStaleOnesAreMissed() {
        val late = Scheduled("a", "+1", "late", now - 2 * Scheduled.LATE_MS, null)
        val soon = Scheduled("b", "+1", "soon", now - 1000, null)
        val sooner = Scheduled("c", "+1", "sooner", now - 5000, null)
        val later = Scheduled("d", "+1", "later", now + 1000, null)
        val failed = Scheduled("e", "+1", "failed", now - 10, null, Scheduled.NO_SIM)
        val all = listOf(late, soon, later, failed, sooner)
        assertEquals(listOf("c", "b"), ScheduleRules.due(all, now).map { it.id })
        assertEquals(listOf("a"), ScheduleRules.missed(all, now).map { it.id })
        assertEquals(late.at, ScheduleRules.next(all))
    }

    @Test
    fun aReplaceIsRefusedOnceTheOriginalIsGone() {
        val items = listOf(Scheduled("a", "+1", "hi", now, null, Scheduled.NO_SIM))
        assertNull(ScheduleRules.replaceRefused(items, JSONObject().put("id", "a").put("replace", true)))
        assertEquals(Scheduled.GONE, ScheduleRules.replaceRefused(items, JSONObject().put("id", "b").put("replace", true)))
        assertNull(ScheduleRules.replaceRefused(items, JSONObject().put("id", "b")))
    }
}
