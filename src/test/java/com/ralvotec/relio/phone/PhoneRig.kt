package com.ralvotec.relio.phone

import android.Manifest
import android.app.role.RoleManager
import android.content.pm.ProviderInfo
import android.os.Looper
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import app.tether.TetherApp
import app.tether.data.CallLogStandIn
import app.tether.data.MmsStandIn
import app.tether.data.SmsStandIn
import app.tether.telecom.TestConnectionService
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowTelecomManager
import org.robolectric.shadows.ShadowTelephony

/**
 * The phone the phone-app tests run on: one SIM (sub 1) whose calls go out on the test line, the
 * SMS role held, the permissions granted, and the message and call-log providers as stand-ins.
 */
internal class PhoneRig {
    val app = RuntimeEnvironment.getApplication() as TetherApp
    val sms: SmsStandIn
    val mms = MmsStandIn()
    val calls: CallLogStandIn

    init {
        // The phone package's process-wide sources outlive Robolectric's application of each test.
        for (c in listOf(MessageSource::class, Outbox::class, PhoneState::class, ContactSource::class,
                CallSource::class, PhoneBadges::class))
            c.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.packageName)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("SIM 1").buildSubscriptionInfo())
        TestConnectionService.register(app)
        val tm = app.getSystemService(TelephonyManager::class.java)
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm)
        shadowOf(tm).setPhoneAccountHandleSubscriptionId(TestConnectionService.handle(app), 1)
        shadowOf(app.getSystemService(TelecomManager::class.java)).apply {
            // The test line stands in for the SIM's own account, which Android keeps enabled.
            enablePhoneAccount(TestConnectionService.handle(app), true)
            setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL)
        }
        sms = Robolectric.setupContentProvider(SmsStandIn::class.java, "sms")
        mms.attachInfo(app, ProviderInfo().apply { authority = "mms;mms-sms" })
        ShadowContentResolver.registerProviderInternal("mms", mms)
        ShadowContentResolver.registerProviderInternal("mms-sms", mms)
        calls = Robolectric.setupContentProvider(CallLogStandIn::class.java, "call_log")
    }

    /** Runs the main thread until [done] holds, while the phone's pool works; fails after ten seconds. */
    fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // The main thread's clock moves as the wall clock does, so the sources' settling waits end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (done()) return
            check(System.currentTimeMillis() < end) { "never: $what" }
            Thread.sleep(10)
        }
    }

    /** The texts and spoken descriptions under [v], with the rows of its lists. */
    fun texts(v: View): List<String> = buildList {
        if (v.visibility != View.VISIBLE) return@buildList
        if (v is TextView && v.text.isNotBlank()) add(v.text.toString())
        v.contentDescription?.let { add(it.toString()) }
        if (v is AdapterView<*>) for (i in 0 until v.adapter.count) addAll(texts(v.adapter.getView(i, null, v)))
        else if (v is ViewGroup) for (i in 0 until v.childCount) addAll(texts(v.getChildAt(i)))
    }
}
