package com.ralvotec.relio.callsound

import android.Manifest
import android.app.role.RoleManager
import android.content.ComponentName
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import app.tether.TetherApp
import app.tether.adb.helperAdbd
import app.tether.telecom.TestConnectionService
import app.tether.update.Updater
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** The phone of the call-sound tests: the helper launched over adb as the app runs it, and a SIM. */
internal class CallRig : AutoCloseable {
    val app = RuntimeEnvironment.getApplication() as TetherApp
    private val adbd = helperAdbd(app)
    val sim = CallSoundTest.Sim(0, 1, 1, "310260", "Test Mobile")

    init {
        // No update check as the app starts: a test is refused while one runs.
        Updater.get(app, "Relio").daily = false
    }

    /** The SIM's line, carried by the test line's connection service in place of a carrier's. */
    fun simLine() {
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_DIALER)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
            Manifest.permission.ANSWER_PHONE_CALLS)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder()
            .setId(sim.sub).setSimSlotIndex(sim.slot).setCarrierId(sim.carrierId).setMcc("310").setMnc("260").buildSubscriptionInfo())
        val line = PhoneAccountHandle(ComponentName(app, TestConnectionService::class.java), "sim1")
        app.getSystemService(TelecomManager::class.java)!!.registerPhoneAccount(PhoneAccount.builder(line, "SIM 1")
            .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER or PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION).setIsEnabled(true).build())
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setPhoneAccountHandleSubscriptionId(line, sim.sub)
    }

    override fun close() {
        app.hub.helper.quit()
        adbd.close()
    }
}
