package app.tether.helper

/** What this phone offers the call-audio methods; [interceptable] is null when Android does not say. */
data class DeviceCaps(
    val family: AudioFamily,
    val soc: Soc,
    val telephonyOut: Boolean,
    val interceptable: Boolean?,
)
