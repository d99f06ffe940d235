package app.tether.ui

import android.content.Context
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import java.util.Locale

/**
 * [number] as the phone shows numbers: grouped the way the country of the SIM (else the network,
 * else the language) writes them. A number that country cannot group is shown as given.
 */
fun displayNumber(ctx: Context, number: String): String {
    val tm = ctx.getSystemService(TelephonyManager::class.java)
    val country = listOf(tm?.simCountryIso, tm?.networkCountryIso, ctx.resources.configuration.locales[0].country)
        .firstOrNull { !it.isNullOrBlank() } ?: return number
    return PhoneNumberUtils.formatNumber(number, country.uppercase(Locale.ROOT)) ?: number
}
