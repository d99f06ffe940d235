package com.ralvotec.relio

import app.tether.core.ReportScrubber
import org.junit.Assert.assertEquals
import org.junit.Test

class ScrubberTest {
    private val build = "google/oriole/oriole:14/UP1A.231005.007/10754064:user/release-keys"

    @Test
    fun aReportLineKeepsItsTextAndLosesThePrivateParts() {
        val s = ReportScrubber(listOf("Ana"))
        val line = "Ana's phone bob@mail.com aa:bb:cc:dd:ee:ff 192.168.1.20 fe80::1c2d:3e4f:5a6b:7c8d%wlan0 " +
            "123e4567-e89b-12d3-a456-426614174000 0912 345 6789 tel:+98 912 345 6789 a1b2c3d4e5f60718293a4b5c " +
            "stays on 127.0.0.1 since 2024-05-06 12:34 on $build"
        val out = s.scrub(line)
        assertEquals("<name>'s phone <email> xx:xx:xx:xx:ee:ff <ip> <ip> <uuid> <number> tel:<number> <secret> " +
            "stays on 127.0.0.1 since 2024-05-06 12:34 on $build", out)
        // A report is scrubbed line by line and then whole once more.
        assertEquals(out, s.scrub(out))
    }

    @Test
    fun aDiagnosticLineLosesTimesZonesAppsAndNames() {
        val line = "+1.500 I/Tether: Handler@1a2b3c4 call at 2024-05-06 12:34:56 IRST 2024 from com.whatsapp " +
            "via android.telecom 09123456789 \u0645\u062d\u0645\u062f on May 6"
        assertEquals("+1.500 I/Tether: Handler#obj call at <time> <tz> from <app> via android.telecom <number> <name> on <date>",
            DiagScrubber().line(line))
        assertEquals(DiagScrubber.WITHHELD, DiagScrubber().line("dial tel %3A 0912"))
    }
}
