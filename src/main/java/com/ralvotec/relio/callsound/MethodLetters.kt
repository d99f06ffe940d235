package com.ralvotec.relio.callsound

/**
 * A letter for each method, from A onward in the order of [ORDER].
 */
object MethodLetters {

    val ORDER = listOf(
        "direct", "intercept", "telephony_tx", "voice_tx", "policy_mix", "redirect_track",
        "qcom_incall", "samsung_tx", "mtk_bgs", "unisoc_mix", "callfwd", "callfwd_mic", "callfwd_down")

    private val letters: Map<String, String> =
        ORDER.withIndex().associate { (i, id) -> id to (0x41 + i).toChar().toString() }

    /**
     * Null or an unknown id gives null.
     */
    fun of(id: String?): String? = letters[id]
}
