package com.ralvotec.relio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashLogTest {
    @Test
    fun aCrashIsSavedWithItsHeaderAndStillReachesThePreviousHandler() {
        val app = RuntimeEnvironment.getApplication()
        val seen = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> seen += e }
        try {
            CrashLog.install(app)
            val boom = IllegalStateException("boom", ArithmeticException("zero"))
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            assertEquals(listOf<Throwable>(boom), seen)
            val report = CrashLog.last(app)!!
            assertTrue(report.text, report.text.startsWith("RELIO "))
            assertTrue(report.text.contains("java.lang.IllegalStateException"))
            assertTrue(report.text.contains("Caused by: java.lang.ArithmeticException"))
            assertTrue(CrashLog.pending(app))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
