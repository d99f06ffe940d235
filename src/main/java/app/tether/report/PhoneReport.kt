/*
 * Builds a problem report for the phone by reading device, setup, link, telephony and audio state
 * into sections of a ProblemReport. After those sections it appends the last crash, call-audio
 * diagnostics and log tails. build makes one decision about the helper, held in helperErr, and
 * that decision decides whether the live diag request and the network query are made at all. Their
 * results go to the section writers as parameters. The writers run in a fixed order, so the order
 * of sections in the report follows the calls in build. Many reads sit inside runCatching, so a
 * failing system call gives a fallback value instead of ending the report.
 */
package app.tether.report

import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.provider.Telephony
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import app.tether.TetherApp
import app.tether.adb.Adb
import app.tether.audio.DiagStore
import app.tether.core.ProblemReport
import app.tether.core.ReportScrubber
import app.tether.helper.CallAudio
import app.tether.link.LinkLog
import app.tether.link.LinkService
import app.tether.telecom.CallRegistry
import com.ralvotec.relio.AdbKeyTrust
import com.ralvotec.relio.AdbdKeepLive
import com.ralvotec.relio.CallAudioMeterReport
import com.ralvotec.relio.CentralAddresses
import com.ralvotec.relio.CrashLog
import com.ralvotec.relio.GatewayPrereqsLive
import com.ralvotec.relio.MiuiSetup
import com.ralvotec.relio.RelioCallReports
import com.ralvotec.relio.RelioDiagBundles
import com.ralvotec.relio.VerdictKey
import com.ralvotec.relio.XiaomiAutostart
import org.json.JSONObject
import java.util.Date

/**
 * Gathers one problem report from what the phone app already knows.
 * It reads state and does not change it, with one exception: when the
 * helper is not running and wireless debugging is set up, it makes one
 * attempt to start it; otherwise the report says what is missing.
 */
object PhoneReport {

    /** The label of this product's part of a report. */
    const val WHICH = "Android phone app"

    /**
     * now is the report's creation time and the end of the logcat window asked of the helper. That
     * window starts 1,800,000 ms (30 minutes) earlier, so now = 10,000,000 asks for 8,200,000 to
     * 10,000,000.
     */
    fun build(app: TetherApp, now: Long = System.currentTimeMillis()): ProblemReport {
        // The names are gathered before the report exists because the scrubber is built with them
        // and so applies to every section written later.
        val names = privateNames(app)
        // The scrubber is given the private names and six Build identity strings alongside them.
        val r = ProblemReport(
            ProblemReport.appLine(versionName(app), versionCode(app), WHICH),
            ProblemReport.created(now),
            ReportScrubber(names, listOf(Build.MODEL, Build.DEVICE, Build.PRODUCT, Build.BRAND, Build.MANUFACTURER, Build.BOARD)),
        )
        val hub = app.hub
        val helper = hub.helper
        // The helper can read what the app alone cannot (logcat of every
        // process); when it cannot start now, the kept snapshots of past
        // calls still come.
        val canStartHelper = Adb.hasSecureSettings(app) &&
            (app.prefs.getBoolean("adb_paired", false) || app.prefs.getBoolean("adb_legacy", false))
        // A connected helper that is not stale is used as it is. Otherwise, when secure settings
        // are granted and either pairing or legacy TCP is recorded, one start is tried with
        // 10_000L. Whatever ensureRunning returns becomes helperErr, so the helper counts as
        // usable only when that return is null. A thrown exception supplies its message instead.
        val helperErr = if (helper.connected && !helper.isStale) null
            else if (canStartHelper) runCatching { helper.ensureRunning(10_000L, false) }.getOrElse { it.message }
            else "Wireless debugging is not set up"
        // The diag request is made only when helperErr is null. It asks for one logcat window
        // tagged "report". Any failure leaves live null, which later sections read as "not
        // available".
        val live = if (helperErr == null) runCatching {
            helper.request("diag", 20L, JSONObject().put("logcat", JSONObject().put("windows", org.json.JSONArray().put(JSONObject().put("from", now - 1_800_000L).put("to", now).put("reason", "report")))))
        }.getOrNull() else null
        // The network snapshot uses the same gate as live. Without it the Link section prints the
        // tethering state as unknown.
        val net = if (helperErr == null) runCatching { helper.net() }.getOrNull() else null

        // The props from the helper's answer are passed so device prefers them over a local
        // getprop read.
        device(r, app, live?.optJSONObject("props"))
        setup(r, app, helperErr)
        link(r, app, net)
        telephony(r, app)
        audio(r, app)
        // The crash section is written only when CrashLog.last returns a record. Its text is split
        // into lines.
        CrashLog.last(app)?.let { crash ->
            r.section("Last crash")
                .kv("At", ProblemReport.created(crash.at))
                .lines(crash.text.lines())
        }
        r.section("Call audio diagnostics").apply {
            // The "now" trigger line is always written, whether or not the helper answered.
            line("-- now: ${DiagStore.triggerText("now")}")
            // With no live answer, the reason is helperErr. If helperErr is null, the helper was
            // usable but the request failed or returned nothing, so the fixed "did not answer"
            // text is used.
            if (live != null) lines(DiagStore.lines(live))
            else line("not available: ${helperErr ?: "the helper did not answer"}")
            // The kept snapshots come from the hub's store, not from the helper, so they are
            // listed even when the helper is unavailable.
            val kept = hub.audio.diag.all()
            line("-- automatic snapshots kept (${kept.size}, newest last; taken when a call's audio path looked dead and at the end of each bridged call)")
            kept.forEach { obj ->
                line(DiagStore.heading(obj))
                // A snapshot without a "diag" object contributes only its heading.
                obj.optJSONObject("diag")?.let { lines(DiagStore.lines(it, 60)) }
            }
        }
        // LinkLog is initialised with the app before its tail is read. The tail is asked for with
        // 600 and blank lines are dropped.
        LinkLog.init(app)
        r.log("Link log", LinkLog.tail(600).lines().filter { it.isNotBlank() })
        val applog = mutableListOf<String>()
        applog += "-- this app's process (logcat --pid)"
        // The own-process log is read directly, with no helper involved, so it is present in every
        // report.
        applog += ownLogcat(800)
        // Lines from other processes are added only when live came back with a "logcat" array.
        // Each entry is read with optString.
        if (live != null) live.optJSONArray("logcat")?.let { arr ->
            applog += "-- Tether's lines from every process, also earlier runs (via the helper)"
            for (i in 0 until arr.length()) applog += arr.optString(i)
        }
        // Every app-log line goes through LinkLog.clean before it reaches the report, including
        // the heading lines added above.
        r.log("App log", applog.map { LinkLog.clean(it) })
        return r
    }

    private fun device(r: ProblemReport, app: TetherApp, props: JSONObject?) {
        r.section("Device").apply {
            kv("Manufacturer", Build.MANUFACTURER).kv("Brand", Build.BRAND)
                .kv("Model", Build.MODEL).kv("Device", Build.DEVICE)
                .kv("Product", Build.PRODUCT).kv("Board", Build.BOARD).kv("Hardware", Build.HARDWARE)
                .kv("Platform", props?.optString("ro.board.platform")?.takeIf { it.isNotEmpty() } ?: getprop("ro.board.platform"))
            // The Build SOC fields exist only from SDK 31, so older devices get no SoC row.
            if (Build.VERSION.SDK_INT >= 31)
                kv("SoC", "${Build.SOC_MANUFACTURER} ${Build.SOC_MODEL}")
            kv("Android", "${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
                .kv("Security patch", Build.VERSION.SECURITY_PATCH)
                .kv("Build", Build.DISPLAY).kv("Fingerprint", Build.FINGERPRINT)
            // The helper's value is preferred here too, with an empty string falling back to
            // getprop.
            val oneUi = props?.optString("ro.build.version.oneui")?.takeIf { it.isNotEmpty() }
                ?: getprop("ro.build.version.oneui") // numeric, 50100 means One UI 5.1
            // The row appears when the manufacturer matches the literal in the check (case
            // ignored), or when the property has any value. For a matching manufacturer with no
            // property, oneUiVersion returns null.
            if (Build.MANUFACTURER.equals("samsung", true) || !oneUi.isNullOrEmpty())
                kv("One UI", oneUiVersion(oneUi))
            // Only the first configured locale is reported, as a language tag.
            kv("Locale", app.resources.configuration.locales[0]?.toLanguageTag())
            kv("ABI", Build.SUPPORTED_ABIS.joinToString(", "))
        }
    }

    private fun setup(r: ProblemReport, app: TetherApp, helperErr: String?) {
        r.section("Setup").apply {
            // The first list holds granted permissions and the second holds missing ones, both
            // without the standard prefix.
            val (granted, missing) = permissions(app)
            kv("Permissions granted", granted.joinToString(", "))
            // An empty missing list prints "none". An empty granted list prints an empty value.
            kv("Permissions missing", missing.joinToString(", ").ifEmpty { "none" })
            kv("Notifications allowed", app.getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled())
            kv("Default phone app is Tether", app.sims.isDialer())
            kv("Default phone app", runCatching { app.getSystemService(TelecomManager::class.java)!!.defaultDialerPackage }.getOrNull())
            kv("Default SMS app", runCatching { Telephony.Sms.getDefaultSmsPackage(app) }.getOrNull())
            kv("Battery optimisation off for Tether",
                app.getSystemService(PowerManager::class.java)!!.isIgnoringBatteryOptimizations(app.packageName))
            kv("Secure settings granted (over ADB)", Adb.hasSecureSettings(app))
            kv("Wireless debugging paired", app.prefs.getBoolean("adb_paired", false))
            // A missing adb_wifi_enabled setting reads as 0, which counts as off.
            kv("Wireless debugging on", Settings.Global.getInt(app.contentResolver, "adb_wifi_enabled", 0) == 1)
            kv("USB debugging on (keeps adbd up off Wi-Fi)", Adb.usbDebugging(app))
            // This row has three cases. Legacy set up: the stored port (5555 when none is saved)
            // plus whether it answers now. Not set up but answering: something else opened it.
            // Otherwise: off.
            kv("TCP adb (legacy)",
                if (app.prefs.getBoolean("adb_legacy", false)) {
                    val port = app.prefs.getInt("adb_legacy_port", 5555)
                    val scope = if (Adb.tcpOpen(app, 0L)) "answering now, to apps on this phone and on every network of this phone until reboot (RELIO's key: ${Adb.keyFingerprint(app) ?: "none yet"})"
                        else "not answering now (ends at every reboot)"
                    "set up, port $port, $scope"
                } else if (Adb.tcpOpen(app, 0L)) "answering now to apps on this phone and on every network of this phone until reboot (not set up by RELIO)"
                else "off")
            // A closed listener is checked first, so "yes" and "no" are given only while something
            // answers.
            kv("TCP adb listener answering now verified as adbd (free right before RELIO's own request and answering after it, or a helper started through it proved itself; not found closed since)",
                if (!Adb.tcpOpen(app, 0L)) "nothing answers now" else if (Adb.tcpVerifiedBoot(app)) "yes" else "no: a helper started through it must prove itself")
            kv("TCP adb port held by another app without answering (RELIO then makes no adb connection)", Adb.tcpHeldNow())
            kv("Call sound held back until this phone restarts (unverified TCP adb listener, helper proof never seen on this phone; one forced launch every 10 minutes)", app.hub.helper.proofHeld())
            // With no steps the plan's reason is shown. Otherwise the way names are lowercased and
            // joined, so two steps read "a then b".
            val plan = Adb.plan(app)
            kv("adb reachable now",
                if (plan.steps.isEmpty()) "no (${plan.why})"
                else plan.steps.joinToString(" then ") { it.way.name.lowercase() })
            // A stored time of 0 or less prints "never recorded" instead of a date.
            val called = Adb.lastConnectedAt(app)
            kv("RELIO's debugging key last used",
                if (called > 0) Date(called).toString() else "never recorded")
            // The expiry row is written only when expiresAt returns a time for the last use and
            // the allowed span.
            AdbKeyTrust.expiresAt(called, Adb.allowedMs(app))?.let { kv("Android forgets the key after", Date(it).toString()) }
            kv("TCP adb waiting for Allow USB debugging", Adb.legacyRefusedAt > 0)
            kv("Wireless debugging refused on this Wi-Fi", GatewayPrereqsLive.wifiRefused(app))
            val autostart = GatewayPrereqsLive.autostart(app)
            // The autostart word is reported only when MiuiSetup.applies(). The autostart state is
            // read for every report.
            if (MiuiSetup.applies()) kv("Xiaomi Autostart", XiaomiAutostart.word(autostart))
            kv("Keep Call Sound Without Wi-Fi", AdbdKeepLive.report(app))
            GatewayPrereqsLive.bootLine(app)?.let { kv("Last Android restart", it) }
            kv("Do Not Disturb access", runCatching { app.hub.ringer.dndAccess() }.getOrNull())
            // A helper that is not connected while helperErr is null shows "–" as its reason.
            kv("Helper", if (app.hub.helper.connected) "running" else "not running (${helperErr ?: "–"})")
            // Details appear only once the helper has sent hello. "from this install" is the
            // negation of isStale.
            app.hub.helper.hello?.let {
                kv("Helper details", "version ${it.optInt("version")}, uid ${it.optInt("uid")}, " +
                    "sdk ${it.optInt("sdk")}, from this install ${!app.hub.helper.isStale}" +
                    if (app.hub.helper.staleKept) " (kept: adbd cannot be reached to replace it)" else "")
            }
            kv("Link service", if (LinkService.running != null) "running" else "not running")
        }
    }

    // Clients, the BLE peripheral, radio capabilities and tethering state.
    private fun link(r: ProblemReport, app: TetherApp, net: JSONObject?) {
        r.section("Link").apply {
            val hub = app.hub
            val centrals = app.keys.centrals()
            // The count is followed by a breakdown per kind in first-seen order. Three clients of
            // kinds a, b, a print "3 (2 a, 1 b)". No clients print just "0".
            kv("Paired clients", "${centrals.size}" +
                if (centrals.isEmpty()) "" else " (${centrals.groupingBy { it.kind }.eachCount().entries.joinToString(", ") { "${it.value} ${it.key}" }})")
            // Only connections that are up are counted and listed. Paired clients that are absent
            // are left out.
            val linked = hub.conns.filter { it.isUp }
            kv("Connected clients", linked.size)
            val service = LinkService.running
            val relay = service?.peripheral
            // Link parameters and PHY are looked up by the transport address in the peripheral's
            // maps. Both are null when the service is not running, and listOfNotNull drops them.
            linked.forEachIndexed { i, c ->
                val params = relay?.linkParams?.get(c.transport.address)
                val phy = relay?.linkPhy?.get(c.transport.address)
                kv("Client ${i + 1}", listOfNotNull(c.kind, "via ${c.transport.label}",
                    if (c === hub.audio.target) "has the call audio" else null,
                    if (c !in hub.targets()) "not receiving broadcasts" else null,
                    params, phy?.let { "PHY $it" }).joinToString(" · "))
            }
            // A failing linesReport gives an empty list, which prints as an empty value.
            kv("Lines", runCatching { hub.linesReport() }.getOrElse { emptyList() }
                .joinToString("; "))
            hub.onlyKind?.let { kv("Test filter (only)", it) }
            val adapter = app.getSystemService(BluetoothManager::class.java)?.adapter
            kv("Bluetooth on", adapter?.isEnabled)
            kv("BLE advertising", relay?.run { if (advertising) "on" else "off" } ?: "service not running")
            // A missing peripheral gives psm 0, which reads as not listening.
            kv("L2CAP channel", if ((relay?.psm ?: 0) > 0) "listening" else "not listening")
            kv("GATT security check", relay?.securityCheck)
            // The repair count is appended only when it is above 0. A peripheral whose health() is
            // null also prints "service not running".
            kv("Bluetooth gateway", (relay?.let { it.health()?.wire } ?: "service not running") +
                (LinkService.running?.peripheralRepairs?.takeIf { it > 0 }?.let { " ($it repair(s) since it was last healthy)" } ?: ""))
            val nowMs = System.currentTimeMillis()
            // Ages are whole minutes by integer division: last seen 150,000 ms ago prints "2 min".
            // A last-seen time of 0 or less has no age.
            val seen = runCatching { hub.centralAddresses.all() }.getOrDefault(emptyList())
                .joinToString(", ") { s ->
                    "${LinkLog.short(s.address)} " + (
                        if (s.lastSeenMs <= 0) "(age unknown, pulsed only if bonded)"
                        else "(${(nowMs - s.lastSeenMs) / 60_000} min" +
                            if (CentralAddresses.recent(s, nowMs)) ")" else ", no longer pulsed)")
                }.ifEmpty { "none" }
            kv("iPhone addresses for LE pulses", seen)
            // Each adapter query sits in runCatching, so one that throws prints null instead of
            // ending the section.
            kv("Multiple advertisement supported", runCatching { adapter?.isMultipleAdvertisementSupported }.getOrNull())
            kv("Extended advertising supported", runCatching { adapter?.isLeExtendedAdvertisingSupported }.getOrNull())
            kv("LE 2M PHY supported", runCatching { adapter?.isLe2MPhySupported }.getOrNull())
            kv("Wi-Fi on", runCatching { app.applicationContext.getSystemService(WifiManager::class.java)!!.isWifiEnabled }.getOrNull())
            kv("Mobile data on", runCatching { app.getSystemService(TelephonyManager::class.java)!!.isDataEnabled }.getOrNull())
            // Tethering details come only from the helper's network snapshot, so without it a
            // single "unknown" row is written.
            if (net != null) {
                kv("Hotspot on", net.opt("hotspot")).kv("Bluetooth tethering on", net.opt("bt"))
                    .kv("Tethered interfaces", net.optJSONArray("tethered")?.let { a ->
                        (0 until a.length()).joinToString(", ") { a.optString(it) }.ifEmpty { "none" }
                    })
                    .kv("Airplane mode", net.opt("airplane")).kv("VPN up", net.opt("vpn"))
                    .kv("Tethering possible", net.optJSONObject("can")?.toString())
            } else kv("Tethering", "unknown (the helper is not running)")
            kv("Share VPN", hub.share.sharing)
        }
    }

    private fun telephony(r: ProblemReport, app: TetherApp) {
        r.section("Telephony").apply {
            // A failing SIM read gives an empty list, so the count is 0 and no slot rows follow.
            val sims = runCatching { app.sims.sims() }.getOrDefault(emptyList())
            // The default data and voice subscription ids are read once and compared with each
            // SIM's "sub" to tag it.
            val dataSub = SubscriptionManager.getDefaultDataSubscriptionId()
            val voiceSub = SubscriptionManager.getDefaultVoiceSubscriptionId()
            kv("SIMs", sims.size)
            sims.forEach { s ->
                val who = buildList {
                    add(s.optString("net").ifEmpty { "no network type" })
                    // The signal is printed out of 4, for example "signal 3/4".
                    add("signal ${s.optInt("signal")}/4")
                    s.optString("service").takeIf { it.isNotEmpty() }
                        ?.let { add(if (it == "in") "in service" else "service: $it") }
                    if (s.optBoolean("roaming")) add("roaming")
                    s.optString("country").takeIf { it.isNotEmpty() }?.let { add(it) }
                    if (s.optInt("sub") == dataSub) add("data SIM")
                    if (s.optInt("sub") == voiceSub) add("default for calls")
                }.joinToString(" · ")
                // The slot index counts from 0, so slot 0 is printed as "SIM slot 1".
                kv("SIM slot ${s.optInt("slot") + 1}", who)
            }
        }
    }

    private fun audio(r: ProblemReport, app: TetherApp) {
        r.section("Calls and audio").apply {
            val hub = app.hub
            val helper = hub.helper
            val a = hub.audio
            kv("Call audio level", helper.audioLevel()).kv("Phone mic during bridged calls", a.mic.wire)
            val net = a.verdictNet(); kv("Network now", "${net.rat} (${net.key.label})")
            // Each remembered mode prints as its key's wire name and value's wire name. No entries
            // print "none".
            kv("Redirect modes remembered", a.redirectMemory().entries
                .joinToString(", ") { "${it.key.wire} ${it.value.wire}" }.ifEmpty { "none" })
            kv("Mic mute remembered", a.memory()?.wire ?: "none")
            val verdicts = a.allVerdicts()
            if (verdicts.isEmpty()) kv("Call-audio verdicts kept", "none") else {
                // At most the first 30 verdicts are printed. The date is the first ten characters
                // of the formatted update time.
                verdicts.take(30).forEach { v ->
                    val whose = VerdictKey.of(v.key)?.let {
                        " on ${it.label}" + if (it.fingerprint == Build.FINGERPRINT) "" else " (other software)"
                    } ?: " (this software and install)"
                    line("  verdict ${ProblemReport.created(v.updatedAt).take(10)}: " +
                        "${v.kind} ${v.verdict} by ${v.source.ifEmpty { "–" }}$whose${if (v.rat.isNotEmpty()) " [${v.rat}]" else ""}")
                }
            }
            kv("Silence method", CallAudio.silence.name.lowercase())
            kv("Audio family", CallAudio.family.wire)
            kv("Call sound basis", runCatching { a.audioBasis().wire }.getOrDefault("unknown"))
            // without a value from the last call, the Android version decides
            val firstCallRules = helper.lastInfo?.opt("firstCallRules"); kv("First-call rules", when {
                helper.lastInfo == null || firstCallRules == null ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) "on for calls on a mobile network (Android 13+)" else "off (before Android 13)"
                firstCallRules == true -> "on in the last call"
                else -> "off in the last call"
            })
            kv("Call-sound reports", RelioCallReports.summary(app))
            kv("Diagnostic logs", RelioDiagBundles.summary(app))
            kv("Inject method / buffer",
                "${app.prefs.getString("inject", "auto")} / ${app.prefs.getInt("inject_ms", 40)} ms")
            kv("Calls now", CallRegistry.list().size).kv("A call is active", CallRegistry.hasActiveCall())
                .kv("Call audio bridged now", a.running)
            kv("Link-loss grace", "${a.graceSeconds()} s, then the call ends on both phones")
            a.waitingFor?.let { kv("Waiting now for", it) }
            val holds = a.recentHolds(10)
            // Durations are shown in seconds with one decimal: 2345 ms prints "2.3 s". The
            // ended-call count and client are appended only when present.
            if (holds.isEmpty()) kv("Link-loss waits", "none kept") else holds.forEach { ep ->
                line(("  wait ${ProblemReport.created(ep.startedAt)}: ${ep.outcome.wire} after " +
                    "%.1f s (grace ${ep.graceSeconds} s").format(ep.durationMs / 1000.0) +
                    (if (ep.callsEnded > 0) ", ${ep.callsEnded} call(s) ended" else "") + ")" +
                    (ep.client?.let { " for $it" } ?: ""))
            }
            val watched = a.recentWatch(10)
            if (watched.isEmpty()) kv("Call media watchdog", "no action kept")
            else watched.forEach { (at, ev) ->
                line("  watchdog ${ProblemReport.created(at)}: ${ev.action.wire}${if (ev.attempt > 1) " (${ev.attempt})" else ""}: ${ev.reason}")
            }
            // the meters of the last calls: a summary line each, the detail
            // block only for the three most recent
            val meters = a.recentMeters(10, true)
            // Call length is rounded to the nearest second by adding 500 before dividing: 1499 ms
            // is 1 s and 1500 ms is 2 s.
            if (meters.isEmpty()) kv("Call audio meters", "none kept")
            else meters.forEachIndexed { i, row ->
                line("  call ${ProblemReport.created(row.startedAt)} (${(row.durationMs + 500) / 1000} s): ${row.summary}")
                // Only the first three rows get their detail block, and only when the row has one.
                if (i < 3) row.detail?.let { lines(CallAudioMeterReport.reportLines(it)) }
            }
            kv("Audio helper connections this run", helper.generation)
            // The handler-failure row is written only when at least one handler has a count.
            helper.callbacks.counts().takeIf { it.isNotEmpty() }?.let {
                kv("Helper frame handlers that failed", it.entries.joinToString(", ") { e -> "${e.key} ${e.value}" })
            }
            if (a.restoring) kv("Taking up a call bridged before RELIO restarted", true)
            if (a.running) kv("This call is on the test line", a.onlyTestLine())
            kv("Helper status", a.helperStatus())
            kv("Last start INFO", helper.lastInfo).kv("Last uplink report", helper.lastUplink)
                .kv("Last mic report", helper.lastMic)
            kv("Last call figures (helper)", helper.lastStats).kv("Last call figures (app)", a.lastTiming)
            val st = hub.lastSelftest
            // The self-test comes from the hub's memory, so it is absent after an app restart
            // until a new test runs.
            if (st == null) kv("Last self-test", "none since the app started")
            else {
                kv("Last self-test", "chosen ${st.optString("chosen", "–")}, " +
                    "silence ${st.optString("silence", "–")}, call mode ${st.optString("callMode", "–")}")
                st.optJSONArray("methods")?.let { arr -> for (i in 0 until arr.length()) {
                    // "ok" is padded with two spaces to the width of "FAIL", so method names line
                    // up. The delay is shown only when the method has one.
                    arr.optJSONObject(i)?.let { m -> line("  ${if (m.optBoolean("ok")) "ok  " else "FAIL"} ${m.optString("name")}" +
                        ": ${m.optString("note")}" + if (m.has("delayMs")) " (${m.optInt("delayMs")} ms)" else "") }
                } }
                st.optJSONObject("redirect")?.let { kv("Self-test redirect verdicts", it) }
            }
        }
    }

    /** Names that could identify the user or their devices, for the
     * scrubber: client and connection names, SIM names and carriers,
     * bonded device names, the Bluetooth and device names. */
    fun privateNames(app: TetherApp): List<String> {
        val names = mutableListOf<String>()
        // Names are taken from paired clients, connections, SIMs, bonded devices, the adapter and
        // two settings. The scrubber masks whatever is returned.
        names += app.keys.centrals().map { it.name }
        names += app.hub.conns.map { it.name }
        // Each source has its own runCatching, so a throw in one source still keeps the names from
        // the others.
        runCatching {
            for (s in app.sims.sims()) { names += s.optString("name"); names += s.optString("carrier") }
        }
        runCatching {
            val bm = app.getSystemService(BluetoothManager::class.java)
            val ad = bm?.adapter
            // Both the name and the alias of each bonded device are kept, since either may be
            // shown elsewhere.
            ad?.bondedDevices?.forEach { d -> d.name?.let { names += it }; d.alias?.let { names += it } }
            ad?.name?.let { names += it }
        }
        runCatching { Settings.Global.getString(app.contentResolver, "device_name")?.let { names += it } }
        runCatching { Settings.Secure.getString(app.contentResolver, "bluetooth_name")?.let { names += it } }
        // Blank entries are removed and duplicates collapse to their first occurrence.
        return names.filter { it.isNotBlank() }.distinct()
    }

    private fun permissions(ctx: Context): Pair<List<String>, List<String>> {
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_PERMISSIONS)
        // A package with no requested permissions gives two empty lists.
        val reqs = info.requestedPermissions ?: return emptyList<String>() to emptyList<String>()
        // Missing flags default to zeros, which puts every permission in the missing list.
        val flags = info.requestedPermissionsFlags ?: IntArray(reqs.size)
        val granted = mutableListOf<String>(); val missing = mutableListOf<String>()
        reqs.forEachIndexed { i, p ->
            val short = p.removePrefix("android.permission.")
            // A permission is granted when its flag has the granted bit set. A flag array shorter
            // than the request list counts the extra entries as missing.
            if ((flags.getOrElse(i) { 0 } and PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) granted += short
            else missing += short
        }
        return granted to missing
    }

    /**
     * A failing lookup or a null version name gives "?". The version code beside it gives -1 on
     * failure.
     */
    fun versionName(ctx: Context): String =
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "?"

    /** The build number, for the report's provenance line. */
    fun versionCode(ctx: Context): Long =
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode }.getOrDefault(-1L)

    /** One UI as a dotted version: ro.build.version.oneui 50100 means
     * major 5, minor 1, point 0, One UI 5.1. Values that are not a number
     * are kept raw. */
    fun oneUiVersion(raw: String?): String? {
        // Only a whole-number value is split into parts. Surrounding spaces are trimmed first.
        val v = raw?.trim()?.toIntOrNull()
        if (v != null) {
            // 60105 gives major 6, minor 1 and point 5, so "6.1.5". A point of 0 is dropped, so
            // 50100 gives "5.1".
            val major = v / 10000; val minor = (v % 10000) / 100; val point = v % 100
            return "$major.$minor" + if (point > 0) ".$point" else ""
        }
        // A non-numeric value is returned unchanged, and a blank or null one gives null.
        return raw?.takeIf { it.isNotBlank() }
    }

    /** One system property read through "getprop"; null when empty or unreadable. */
    private fun getprop(name: String): String? = runCatching {
        // Error output is merged into the read stream, so an error message printed by getprop
        // would be returned as the value.
        val p = ProcessBuilder("getprop", name).redirectErrorStream(true).start()
        val v = p.inputStream.bufferedReader().readText().trim()
        // The output is read before waitFor, so the process cannot stall on a full output pipe
        // while this thread waits for it.
        p.waitFor(); v
    }.getOrNull()?.takeIf { it.isNotEmpty() }

    /** The last [n] logcat lines of this process. */
    fun ownLogcat(n: Int): List<String> = runCatching {
        // "-d" dumps and exits, "-t 3000" limits the dump to the last 3000 lines, and "--pid"
        // keeps only this process.
        val p = ProcessBuilder("logcat", "-d", "-v", "threadtime", "-t", "3000",
            "--pid=${android.os.Process.myPid()}").redirectErrorStream(true).start()
        // The dump is trimmed to the last n lines, so n above 3000 returns at most 3000. Any
        // failure gives one line carrying the error message.
        p.inputStream.bufferedReader().readLines().also { p.waitFor() }.takeLast(n)
    }.getOrElse { listOf("logcat not readable: ${it.message}") }
}
