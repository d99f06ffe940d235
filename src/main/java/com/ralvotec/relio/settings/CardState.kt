package com.ralvotec.relio.settings

/** Everything a rendered card shows. */
internal data class CardState(
    val title: String,
    val dot: Int?,
    val status: String,
    val second: String?,
    val art: PhonesArt.State,
)
