package com.ralvotec.relio

/**
 * The health model: turns explicit inputs into health codes, the window's display and the
 * notification.
 *
 * Pure: no Android types, every input is passed in through [Inputs], so every rule is
 * unit-testable.
 *
 * Two vocabularies:
 *  - code — the detailed buckets shown in the window.
 *  - onWire — the codes sent on the wire, see [wire] and [onWire].
 */
object RelioHealth {

  /** How long the link may be down before it counts as lost. */
  const val LOOKING_MS = 60_000L

  // Codes.
  const val PERMISSIONS = "permissions"
  const val BATTERY = "battery"
  const val AUTOSTART = "autostart"
  const val CS_WIFI = "call-sound-wifi"
  const val CS_XIAOMI = "call-sound-xiaomi"
  const val CS_NETWORK = "call-sound-network"
  const val CS_KEY = "call-sound-key"
  const val CS_USB_OFF = "call-sound-usb-off"
  const val CS_EXPIRING = "call-sound-expiring"
  const val CS_STOPPED = "call-sound-stopped"

  const val BT_OFF = "bt-off-android"
  const val NOT_PAIRED = "not-paired"
  const val LINK_LOST = "link-lost"
  const val LICENSE_EXPIRED = "license-expired"
  const val LICENSE_UNVERIFIED = "license-unverified"
  const val CS_OFF = "call-sound-off"
  const val CS_REPAIR = "call-sound-repair"
  const val CS_DEBUGGING = "call-sound-debugging"
  const val CS_RESTART = "call-sound-restart"

  // Optional features, offered until dismissed.
  const val OPT_USSD = "ussd"
  const val OPT_FSI = "fsi"

  enum class Dot(val wire: String) { GREEN("green"), GRAY("gray"), ORANGE("orange"), RED("red") }

  /**
   * p = priority, lower sorts first; androidRow = gets a fix row on Android; wire = sent on the
   * wire; dot = colour of the code card (null = none); openPage = the page the fix opens.
   */
  data class Code(val code: String, val p: Int, val androidRow: Boolean, val wire: Boolean, val dot: Dot?, val openPage: String?)

  val CODES: List<Code> = listOf(
    Code(BT_OFF, 10, true, false, Dot.RED, null),
    Code(NOT_PAIRED, 20, true, false, null, null),
    Code(PERMISSIONS, 30, true, true, Dot.RED, PERMISSIONS),
    Code(LICENSE_EXPIRED, 40, true, true, Dot.RED, null),
    Code(LICENSE_UNVERIFIED, 41, true, true, Dot.RED, null),
    Code(LINK_LOST, 50, true, false, Dot.ORANGE, null),
    Code(BATTERY, 70, true, true, Dot.ORANGE, BATTERY),
    Code(AUTOSTART, 72, true, true, Dot.ORANGE, AUTOSTART),
    Code(CS_DEBUGGING, 89, true, false, Dot.ORANGE, null),
    Code(CS_WIFI, 90, true, true, Dot.ORANGE, "wifi"),
    Code(CS_OFF, 91, true, true, Dot.ORANGE, null),
    Code(CS_REPAIR, 92, true, true, Dot.ORANGE, null),
    Code(CS_XIAOMI, 93, true, true, Dot.ORANGE, "xiaomi"),
    Code(CS_STOPPED, 94, true, true, Dot.ORANGE, "call-sound"),
    Code(CS_NETWORK, 95, true, true, Dot.ORANGE, "wifi-trust"),
    Code(CS_KEY, 96, true, true, Dot.ORANGE, "adb-key"),
    Code(CS_USB_OFF, 97, true, true, Dot.ORANGE, "usb-debugging"),
    Code(CS_EXPIRING, 98, true, true, Dot.ORANGE, "wifi"),
    // No Android row: never listed as a fix.
    Code(CS_RESTART, 99, false, true, Dot.ORANGE, null),
  )

  private val BY_CODE: Map<String, Code> = CODES.associateBy { it.code }

  fun info(code: String): Code? = BY_CODE[code]

  /** Priority of any code; unknown ones sort last. */
  fun priority(code: String): Int = BY_CODE[code]?.p ?: Int.MAX_VALUE

  /**
   * Selects the link to send through: the own link if it is up, otherwise, when all links are
   * paused, the first paused one that is up. Pure: the caller passes opaque references.
   */
  fun <C> liveLink(own: C?, isUp: (C) -> Boolean, allPaused: () -> Boolean, paused: () -> List<C>): C? {
    val live = if (own != null && isUp(own)) own else null
    // Paused links are only asked for when the own link is missing or down and allPaused is true.
    return live ?: if (allPaused()) paused().firstOrNull(isUp) else null
  }

  /** The call-sound code for the given state, or null when there is nothing to report. */
  fun callSoundCode(cs: CallSound): String? = when (cs.state) {
    "pairing" -> null
    // Ready before: the pairing was lost and needs repair; never ready: not set up yet.
    "needs-pairing" -> if (cs.everReady) CS_REPAIR else CS_OFF
    "unsupported" -> null
    "ready" -> later(cs)
    "needs-wifi" -> CS_WIFI
    else -> {
      when {
        // The order sets precedence: a refused key wins over everything below it, and the later
        // codes only apply when none of these match.
        cs.keyRefused -> CS_KEY
        cs.wifiRefused -> CS_NETWORK
        cs.restartNeeded -> CS_RESTART
        cs.debuggingOff -> CS_DEBUGGING
        // Stopped twice after having been ready means stopped; without ever being ready it means
        // not set up yet.
        cs.stoppedTwice && cs.everReady -> CS_STOPPED
        cs.stoppedTwice -> CS_OFF
        else -> later(cs)
      }
    }
  }

  /** The lowest call-sound codes, checked last and in this order. */
  private fun later(cs: CallSound): String? = when {
    cs.usbOff -> CS_USB_OFF
    cs.keyExpiring -> CS_EXPIRING
    else -> null
  }

  /** Every current code, worst first. */
  fun codes(i: Inputs): List<String> {
    val list = mutableListOf<String>()
    if (!i.bluetoothOn) list.add(BT_OFF)
    if (!i.paired) list.add(NOT_PAIRED)
    if (i.missingPermissions > 0) list.add(PERMISSIONS)
    if (i.license == "expired") list.add(LICENSE_EXPIRED)
    if (i.license == "unverified") list.add(LICENSE_UNVERIFIED)
    // Paired with Bluetooth on, but the link has been down for at least LOOKING_MS.
    if (i.paired && i.bluetoothOn && !i.linkUp && i.linkDownMs >= LOOKING_MS) list.add(LINK_LOST)
    if (!i.batteryUnrestricted) list.add(BATTERY)
    // null (no reading) reports nothing.
    if (i.autostart == false) list.add(AUTOSTART)
    // Call sound is only judged once paired.
    if (i.paired) callSoundCode(i.callSound)?.let { list.add(it) }
    // sortedBy is stable, so codes with equal priority keep the order they were added in.
    return list.sortedBy { priority(it) }
  }

  /** The codes sent on the wire: mapped through [onWire], keeping only those flagged wire. */
  fun wire(i: Inputs): List<String> =
    codes(i).map(::onWire).filter { info(it)?.wire == true }

  /** On the wire, CS_DEBUGGING is sent as CS_STOPPED. */
  fun onWire(code: String): String = when (code) {
    CS_DEBUGGING -> CS_STOPPED
    else -> code
  }

  /** The codes put off for later: CS_OFF when the user chose to set up call sound later. */
  fun deferred(i: Inputs, codes: List<String>): List<String> =
    if (CS_OFF in codes && i.callSoundLater) listOf(CS_OFF) else emptyList()

  /** Optional features still offered: USSD when off, FSI when known to be off, unless dismissed. */
  fun optional(i: Inputs): List<String> = buildList {
    if (!i.ussd && OPT_USSD !in i.dismissed) add(OPT_USSD)
    if (i.fsi == false && OPT_FSI !in i.dismissed) add(OPT_FSI)
  }

  /** The codes that get a fix row on Android, without the deferred ones. */
  fun fixable(i: Inputs, codes: List<String>): List<String> {
    val d = deferred(i, codes)
    // CS_RESTART has no Android row, and a deferred CS_OFF is left out. Both are still counted
    // elsewhere.
    return codes.filter { info(it)?.androidRow == true && it !in d }
  }

  /** How many of the four required setup steps are still missing. */
  fun requiredMissing(i: Inputs): Int = listOf(
    i.missingPermissions > 0,
    !i.batteryUnrestricted,
    !i.paired,
    !i.callSound.everReady && i.callSound.state !in setOf("ready", "unsupported"),
  ).count { it }

  /** The window's main card. */
  data class Card(
    val state: String,        // call | looking | paused | code | pair | works | unavailable
    val code: String? = null,
    val dot: Dot? = null,
    val connected: Boolean = false,
    val sound: String? = null,   // set while in a call
    val telemetry: String,       // live when paired, hidden otherwise
  )

  sealed class Row {
    data class Fix(val code: String) : Row()

    /**
     * count = how many items are left; setup = first-run setup mode, counting the missing
     * required steps plus optionals.
     */
    data class Finish(val count: Int, val setup: Boolean) : Row()
    data class Update(val version: String) : Row()

    fun wire(): String = when (this) {
      is Fix -> "fix:$code"
      is Finish -> "finish:$count:${if (setup) "setup" else "checklist"}"
      is Update -> "update:$version"
    }
  }

  data class Update(val version: String, val needsTap: Boolean)

  /** The notification's title and optional action. */
  data class Notice(val title: String, val action: String?) {
    /** The code behind a "code:" title, or null. */
    val code: String? get() = title.removePrefix("code:").takeIf { title.startsWith("code:") }
  }

  data class Inputs(
    val firstRunStarted: Boolean = true,
    val firstRunDone: Boolean = true,
    val paired: Boolean = true,
    val centrals: Int = 1,
    val bluetoothOn: Boolean = true,
    val linkUp: Boolean = true,
    /** How long the link has been down. */
    val linkDownMs: Long = 0,
    val missingPermissions: Int = 0,
    val dialer: Boolean = true,
    val batteryUnrestricted: Boolean = true,
    val fsi: Boolean? = true,
    val ussd: Boolean = true,
    val license: String? = "active",
    val callSound: CallSound = CallSound(state = "ready", everReady = true),
    val callSoundLater: Boolean = false,
    val dismissed: Set<String> = emptySet(),
    // Set while in a call.
    val inCall: String? = null,
    val update: Update? = null,
    val paused: Boolean = false,
    // null = no reading.
    val autostart: Boolean? = null,
  )

  data class CallSound(
    val state: String,
    val everReady: Boolean,
    val xiaomi: Boolean = false,
    val stoppedTwice: Boolean = false,
    val wifiRefused: Boolean = false,
    val keyRefused: Boolean = false,
    val usbOff: Boolean = false,
    val keyExpiring: Boolean = false,
    val restartNeeded: Boolean = false,
    val debuggingOff: Boolean = false,
  )

  /** Remembers when each code was first seen; codes that are gone are forgotten. */
  class Since(private val clock: () -> Long) {
    /**
     * Only touched inside the synchronized items.
     */
    private val first = HashMap<String, Long>()

    @Synchronized
    fun items(codes: List<String>): List<Pair<String, Long>> {
      val now = clock()
      // Forget the codes that are gone.
      first.keys.retainAll(codes.toSet())
      // getOrPut keeps the first time seen. A code only gets a new time if it was missing from
      // some call in between. Duplicates in codes share one time.
      return codes.map { it to first.getOrPut(it) { now } }
    }
  }

  data class Display(
    /** false = the first run has not started yet. */
    val root: Boolean,
    val card: Card?,
    val rows: List<Row>?,
  )

  /** What the window shows: the card and the rows. */
  fun display(i: Inputs, codes: List<String> = this.codes(i)): Display {
    if (!i.firstRunStarted && !i.firstRunDone) return Display(false, null, null)

    val connected = i.paired
    val tel = if (connected) "live" else "hidden"

    /**
     * An update row is added only when the update needs a tap. It goes last in every row layout
     * and also follows the call card.
     */
    val update = i.update.takeIf { it?.needsTap == true }?.let { listOf(Row.Update(it.version)) } ?: emptyList()

    // A call shows above everything else.
    i.inCall?.let { return Display(true, Card(state = "call", dot = Dot.GREEN, sound = it, telemetry = tel), update) }

    val paused = i.paired && i.paused
    // Looking only while the link has been down for less than LOOKING_MS; after that it is link-lost.
    val lookingFor = if (!paused && connected && i.bluetoothOn && !i.linkUp && i.linkDownMs < LOOKING_MS)
      Display(true, Card(state = "looking", dot = Dot.GRAY, telemetry = tel), update) else null
    return lookingFor ?: run {
      val deferred = deferred(i, codes)
      val optionals = optional(i)
      val picks = fixable(i, codes)
      // Before the first run is done: one setup row. Three or more fixes: one checklist row.
      // Otherwise a row per fix, plus a row for what is deferred or optional.
      val rows = buildList {
        // In setup mode, the count is missing required steps plus optionals, whatever the codes
        // are. Two missing steps and one optional give finish:3:setup.
        if (!i.firstRunDone) add(Row.Finish(requiredMissing(i) + optionals.size, setup = true))
        else if (picks.size >= 3) add(Row.Finish(picks.size + deferred.size + optionals.size, setup = false))
        else {
          picks.forEach { add(Row.Fix(it)) }
          if (deferred.size + optionals.size > 0)
            add(Row.Finish(deferred.size + optionals.size, setup = false))
        }
        addAll(update)
      }
      // Paused only when no code above link-lost's priority is present.
      val card = when {
        // Priority 50 and up covers link-lost and everything after it. BT_OFF, NOT_PAIRED,
        // permissions and licence codes win over paused. An empty list also counts as paused.
        paused && codes.all { priority(it) >= 50 } -> Card(state = "paused", dot = Dot.GRAY, telemetry = tel)
        codes.isNotEmpty() -> {
          val c = codes.first()
          // BT_OFF sorts above NOT_PAIRED, so the pair card shows only when Bluetooth is on.
          if (c == NOT_PAIRED) Card(state = "pair", telemetry = tel)
          else Card(state = "code", code = c, dot = info(c)?.dot,
            connected = i.linkUp && priority(c) >= 30 && c != LINK_LOST, telemetry = tel)
        }
        // Reached only with no codes at all.
        i.callSound.state == "unsupported" -> Card(state = "unavailable", dot = Dot.GRAY, connected = true, telemetry = tel)
        else -> Card(state = "works", dot = Dot.GREEN, telemetry = tel)
      }
      Display(true, card, rows)
    }
  }

  /** The notification's content; null while in a call. */
  fun notification(i: Inputs, codes: List<String> = this.codes(i)): Notice? {
    if (i.inCall != null) return null
    if (!i.bluetoothOn) return Notice("bt-off", "bluetooth")
    if (!i.paired) return Notice("pair", null)
    // Until the first run is done, the notification shows no codes, only whether the link is up.
    if (!i.firstRunDone) return Notice(if (i.linkUp) "connected" else "looking", null)
    if (!i.linkUp) return Notice("looking", null)
    // The first code from permissions down, skipping link-lost and deferred codes.
    val deferred = deferred(i, codes)
    // Codes absent from CODES have priority Int.MAX_VALUE, so they can still reach the
    // notification title.
    val top = codes.firstOrNull { priority(it) >= 30 && it != LINK_LOST && it !in deferred }
      ?: return Notice("connected", null)
    // Both WiFi codes get the "wifi" action.
    val action = when (top) {
      CS_WIFI, CS_EXPIRING -> "wifi"
      else -> null
    }
    return Notice("code:$top", action)
  }

  /**
   * True once the state has been "starting" on two readings at least gapMs apart; any other
   * state resets it.
   */
  class StoppedTwice(private val clock: () -> Long, private val gapMs: Long = 10_000) {
    private var count = 0
    private var lastAt = 0L

    @Synchronized
    fun observe(state: String): Boolean {
      val now = clock()
      // Any other state clears the count, so the two counted readings must be part of one unbroken
      // run of "starting".
      if (state != "starting") { count = 0; lastAt = 0L; return false }
      val gap = now - lastAt
      // The first "starting" reading always counts; later ones count only once gapMs have passed
      // since the last counted one. With gapMs 10_000, readings at 0 and 10_000 give true, but
      // readings at 0 and 9_999 do not.
      if (count == 0 || gap >= gapMs) { count++; lastAt = now }
      return count >= 2
    }

    @Synchronized
    fun reset() { count = 0; lastAt = 0L }
  }
}
