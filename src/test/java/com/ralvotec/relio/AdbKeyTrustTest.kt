package com.ralvotec.relio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AdbKeyTrustTest {
    private val day = 86_400_000L
    private val week = 7 * day
    private val now = 100 * day

    @Test
    fun theKeyIsUsedAgainOnceADayUnlessAConnectionIsUp() {
        assertTrue(AdbKeyTrust.refreshDue(now, 0L, false))
        assertFalse(AdbKeyTrust.refreshDue(now, now - day / 2, false))
        assertTrue(AdbKeyTrust.refreshDue(now, now - day, false))
        // The clock went back.
        assertTrue(AdbKeyTrust.refreshDue(now, now + 60_000L, false))
        assertFalse(AdbKeyTrust.refreshDue(now, now - 2 * day, true))
    }

    @Test
    fun theAllowedTimeIsReadFromTheSettingsAnswer() {
        assertEquals(week, AdbKeyTrust.allowedMs("null"))
        assertEquals(3_600_000L, AdbKeyTrust.allowedMs("3600000 "))
        assertEquals(0L, AdbKeyTrust.allowedMs("0"))
        assertNull(AdbKeyTrust.allowedMs("cmd: Failure calling service settings"))
        assertNull(AdbKeyTrust.allowedMs(null))
    }

    @Test
    fun aKeyNearItsEndIsExpiringOnlyWhileAdbdCannotBeReached() {
        assertEquals(now - day + week, AdbKeyTrust.expiresAt(now - day, week))
        assertNull(AdbKeyTrust.expiresAt(0L, week))
        assertNull(AdbKeyTrust.expiresAt(now - day, 0L))
        assertTrue(AdbKeyTrust.expiring(now, now - 6 * day, week, false))
        assertFalse(AdbKeyTrust.expiring(now, now - 6 * day, week, true))
        assertFalse(AdbKeyTrust.expiring(now, now - 4 * day, week, false))
        // Never forgotten.
        assertFalse(AdbKeyTrust.expiring(now, now - 30 * day, 0L, false))
    }
}
