package com.ralvotec.relio.callsound

import app.tether.helper.AudioFamily
import app.tether.helper.Soc
import app.tether.helper.SocGate
import org.json.JSONObject

/**
 * The guess, from the phone's own props, of its call-audio family and the order in which the
 * field test and real calls try the injection methods on it.
 */
object FieldGuess {

    /** The family as reports name it. */
    enum class Family(val wire: String) {
        SAMSUNG("samsung"), MEDIATEK("mediatek"), QUALCOMM("qualcomm"), UNISOC("unisoc"), GENERIC("generic"),
    }

    /** What the family was told from: the brand, the SoC, or nothing. */
    enum class Basis(val wire: String) { BRAND("brand"), SOC("soc"), NONE("none") }

    /** Methods that need a telephony output device. */
    val TX_ROUTES = setOf("telephony_tx", "policy_mix")

    class Guess(val family: Family, val basis: Basis, private val table: List<String>) {
        val samsung: Boolean get() = family == Family.SAMSUNG

        /** The method tried first when nothing more is known. */
        val head: String get() = orderFor(null, null).firstOrNull().orEmpty()

        /**
         * The family's order, less the methods the helper says cannot open here: the telephony
         * output ones when [telephonyTx] is false, direct when [directOpens] is false. Unknown
         * (null) keeps them.
         */
        fun orderFor(telephonyTx: Boolean?, directOpens: Boolean?): List<String> = table.filter {
            (telephonyTx != false || it !in TX_ROUTES) && (directOpens != false || it != "direct")
        }
    }

    fun of(family: AudioFamily, soc: Soc, sdk: Int): Guess {
        val samsung = SocGate.samsung(family)
        val f = when {
            samsung -> Family.SAMSUNG
            family == AudioFamily.MEDIATEK -> Family.MEDIATEK
            family == AudioFamily.QUALCOMM -> Family.QUALCOMM
            family == AudioFamily.UNISOC -> Family.UNISOC
            else -> Family.GENERIC
        }
        val basis = when {
            samsung -> Basis.BRAND
            f == Family.GENERIC -> Basis.NONE
            else -> Basis.SOC
        }
        return Guess(f, basis, SocGate.table(family, soc, sdk))
    }

    /** Whether the helper found a telephony output device (it names it, else null); null when its caps do not say. */
    fun telephonyTxOf(caps: JSONObject?): Boolean? =
        caps?.takeIf { it.has("telephonyOut") }?.let { !it.isNull("telephonyOut") }
}
