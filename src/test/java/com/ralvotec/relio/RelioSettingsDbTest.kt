package com.ralvotec.relio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RelioSettingsDbTest {
    @Test
    fun aSettingIsPutReadBackReplacedAndQueued() {
        val db: SettingsStore = RelioSettingsDb.get(RuntimeEnvironment.getApplication())
        db.put(SettingRow("app", "call_tone", "{\"t\":\"b\",\"v\":true}", 1, 10L, "android"))
        db.put(SettingRow("client/ab%", "k", "1", 1, 11L, "client"))
        assertEquals(SettingRow("app", "call_tone", "{\"t\":\"b\",\"v\":true}", 1, 10L, "android"), db.get("app", "call_tone"))
        db.put(SettingRow("app", "call_tone", "{\"t\":\"b\",\"v\":false}", 2, 12L, "client"))
        // The store outlives each test's app, so other tests' rows may stand beside this one.
        assertEquals(listOf(2), db.all("app").filter { it.key == "call_tone" }.map { it.rev })
        // The prefix is taken literally, '%' and all.
        assertEquals(listOf("client/ab%"), db.stores("client/ab%"))
        assertEquals(emptyList<String>(), db.stores("client/abc"))
        db.queue("app", "b", 20L); db.queue("app", "a", 30L); db.queue("app", "b", 40L)
        assertEquals(listOf("app" to "a", "app" to "b"), db.queued().filter { it.first == "app" && it.second in setOf("a", "b") })
        db.delete("app", "call_tone")
        assertNull(db.get("app", "call_tone"))
    }

    @Test
    fun aRestoreNeverTurnsTcpAdbOnAndLeavesTheDevicesOwnChoice() {
        val db: SettingsStore = RelioSettingsDb.get(RuntimeEnvironment.getApplication())
        db.put(SettingRow("app", "adb_legacy", RelioSettings.encode(true)!!, 1, 10L, "android"))
        fun restored(here: Boolean) = RelioSettings.restorePlan(mapOf("app" to mapOf("adb_legacy" to here)), db)["app"]?.get("adb_legacy")
        assertNull(restored(false))
        assertNull(restored(true))
        db.delete("app", "adb_legacy")
    }
}
