package app.tether

import android.app.Application
import android.app.LocaleManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import app.tether.adb.Adb
import app.tether.data.CallLogRepo
import app.tether.data.ContactsRepo
import app.tether.data.Lists
import app.tether.data.ScheduledSms
import app.tether.data.SimRepo
import app.tether.data.SmsRepo
import app.tether.helper.KeyReach
import app.tether.link.Hub
import app.tether.link.Keys
import app.tether.link.LinkService
import app.tether.telecom.CallRegistry
import app.tether.update.RelioUpdateJob
import app.tether.update.UpdateForeground
import app.tether.update.UpdateNotice
import app.tether.update.UpdatePolicy
import app.tether.update.Updater
import com.ralvotec.relio.CrashLog
import com.ralvotec.relio.RelioCallReports
import com.ralvotec.relio.RelioDiagBundles
import com.ralvotec.relio.RelioLicenseJob
import com.ralvotec.relio.RelioLocale
import com.ralvotec.relio.RelioLogRing
import com.ralvotec.relio.RelioSettings
import com.ralvotec.relio.RelioSettingsMirror
import com.ralvotec.relio.RelioState
import com.ralvotec.relio.StartUp
import com.ralvotec.relio.phone.MessageNotices
import java.io.File

class TetherApp : Application() {

    lateinit var keys: Keys
        private set
    lateinit var hub: Hub
        private set
    lateinit var sms: SmsRepo
        private set
    lateinit var contacts: ContactsRepo
        private set
    lateinit var sims: SimRepo
        private set
    lateinit var callLog: CallLogRepo
        private set
    lateinit var lists: Lists
        private set
    lateinit var scheduled: ScheduledSms
        private set

    val prefs: SharedPreferences by lazy { RelioState.prefs(this, "app") }
    override fun attachBaseContext(base: Context) {
        // Wrapping here makes resources, including the channel names read in onCreate, resolve in
        // the app's chosen locale.
        super.attachBaseContext(RelioLocale.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()

        // Crash capture goes first, so failures in the rest of startup are recorded.
        CrashLog.install(this)

        // Must be set before anything invokes the mirror's facts lambda, which reads `keys`. A
        // lateinit read before assignment throws.
        keys = Keys(this)
        // Supplies the facts the settings mirror reports.
        RelioSettingsMirror.install(this) { RelioSettings.Facts(
            keys.isPaired(),
            keys.centrals().size,
            prefs.getBoolean("adb_paired", false),
            // The system per-app locale override, available from API 33.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) runCatching {
                // An empty locale list means no per-app override, and the value becomes null.
                getSystemService(LocaleManager::class.java)!!
                    .applicationLocales
                    .takeIf { !it.isEmpty }?.get(0)?.toLanguageTag()
            }.getOrNull() else null,
            // `length() > 2` counts anything beyond an empty `{}`.
            runCatching {
                // File.length() returns 0 for a missing file, so an absent file reports false.
                File(filesDir, "call-audio-diag.json").length() > 2L
            }.getOrDefault(false),
            // The locales this build supports.
            RelioLocale.supported(this),
        ) }
        RelioLocale.sync(this)
        sms = SmsRepo(this)
        contacts = ContactsRepo(this)
        sims = SimRepo(this)
        // Takes `sims`, so SimRepo must be constructed first.
        callLog = CallLogRepo(this, sims)
        lists = Lists(this)
        CallRegistry.app = this
        // Reachable above API 30; on older versions only when the shell uid (2000)
        // holds MODIFY_AUDIO_SETTINGS.
        KeyReach.setAsk {
            Build.VERSION.SDK_INT > Build.VERSION_CODES.R ||
                checkPermission(android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    -1, 2000) ==
                PackageManager.PERMISSION_GRANTED
        }
        forgetRedirectVerdictsOnce()
        hub = Hub(this)
        scheduled = ScheduledSms(this)
        // Re-arm any pending scheduled sends.
        runCatching { scheduled.arm() }
        // Background jobs and startup hooks; a failure in one must not stop the app from starting.
        runCatching { RelioUpdateJob.schedule(this) }
        runCatching { UpdateForeground.install(this) }
        runCatching { Updater.get(this, "Relio").onTrigger(UpdatePolicy.Trigger.START) }
        runCatching { RelioLicenseJob.schedule(this) }
        // Not wrapped in runCatching like its neighbours, so an exception here propagates out of
        // onCreate.
        StartUp.warm(this)
        runCatching { RelioCallReports.start(this) }
        runCatching { RelioLogRing.init(this) }
        runCatching { RelioDiagBundles.onStart(this) }

        // Creating a channel whose id already exists only updates its name, so this is safe on
        // every start. A changed importance here does not reach installs that already have the
        // channel.
        getSystemService(NotificationManager::class.java)!!.run {
            createNotificationChannel(NotificationChannel(CH_LINK, getString(R.string.channel_link), NotificationManager.IMPORTANCE_LOW))
            createNotificationChannel(NotificationChannel(CH_CALLS, getString(R.string.channel_calls), NotificationManager.IMPORTANCE_HIGH))
            // Low importance and no launcher badge.
            createNotificationChannel(NotificationChannel(CH_CALLS_QUIET,
                getString(R.string.channel_calls_quiet), NotificationManager.IMPORTANCE_LOW)
                .apply { setShowBadge(false) })
            createNotificationChannel(NotificationChannel(CH_SETUP, getString(R.string.channel_setup), NotificationManager.IMPORTANCE_HIGH))
            createNotificationChannel(NotificationChannel(CH_FIND, getString(R.string.channel_find), NotificationManager.IMPORTANCE_HIGH))
            createNotificationChannel(NotificationChannel(CH_MISSED, getString(R.string.channel_missed), NotificationManager.IMPORTANCE_DEFAULT))
        }
        // The updater's notification channels.
        UpdateNotice.channel(this)
        // Start the link service at process start, not only from an activity.
        ensureLinkService()
        // Start the message-notice watcher.
        runCatching { MessageNotices.start(this) }
    }

    /** One-time removal of stored `mic_redirect:` verdicts, remembered with a flag in prefs. */
    private fun forgetRedirectVerdictsOnce() = runCatching {
        if (prefs.getBoolean("relio_redirect_verdicts_reset_v2", false)) return@runCatching
        // The removals and the flag go into one editor and are committed together, so the flag is
        // never stored without them. If anything throws, nothing is written and the reset runs
        // again on the next start.
        prefs.edit().apply {
            prefs.all.keys.filter { it.startsWith("mic_redirect:") }.forEach { remove(it) }
        }.putBoolean("relio_redirect_verdicts_reset_v2", true).apply()
    }

    /** Starts the link service unless it is already running or the advertise permission
     *  (BLUETOOTH_ADVERTISE on 12+, legacy BLUETOOTH below) is missing. Throwable is caught so
     *  a failed start doesn't crash the process. */
    private fun ensureLinkService() {
        // Skips a second start when an instance is already running.
        if (LinkService.running != null) return
        if (checkSelfPermission(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                android.Manifest.permission.BLUETOOTH_ADVERTISE
            else android.Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) return
        // Only the exception class is logged, not its message.
        runCatching { LinkService.start(this) }.onFailure {
            Log.w("Tether", "link service not started at process start: ${it.javaClass.simpleName}")
        }
    }

    /** Runs one shell command over adb and returns its output. */
    fun adbShell(cmd: String) = Adb.get(this).shell(cmd)

    companion object {
        // Channel ids persist in system settings. Renaming one creates a new channel and leaves
        // the old one, with its user settings, in place.
        const val CH_LINK = "link"
        const val CH_CALLS = "calls"
        const val CH_CALLS_QUIET = "calls_quiet"
        const val CH_SETUP = "setup"
        const val CH_FIND = "find"
        const val CH_MISSED = "missed"
    }
}
