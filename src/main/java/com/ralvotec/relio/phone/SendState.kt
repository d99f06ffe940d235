package com.ralvotec.relio.phone

import android.provider.Telephony
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * The pure policy behind "a send's state only ever moves forward".
 *
 * A multipart send is tracked per part: each part's send result sets its bit in
 * a mask, and the send counts as sent once every part's bit is set. A delivery
 * report for the last part marks the whole send delivered; a report for an
 * earlier part only marks that part sent. Out-of-range part indices are ignored.
 *
 * Once a send has failed, a later delivery report does not revive it, and once it
 * has been delivered, a later failure report does not undo it.
 */
object SendState {

  /**
   * These strings are what ledgerState hands back for writing, so renaming one changes the stored
   * value.
   */
  const val SENDING = "sending"
  const val SENT = "sent"
  const val DELIVERED = "delivered"
  const val FAILED = "failed"

  /** An outcome as a status report phrased it, across the GSM/3GPP2 split. */
  enum class Report { DELIVERED, FAILED, PENDING, UNCONFIRMED }

  /**
   * Maps a status report to an outcome. For 3GPP2 the error class sits in bits
   * 24-25 and the status code in bits 16-23; for GSM the TP-Status is the low byte.
   */
  fun reportOutcome(format: String?, status: Int): Report = if (format == "3gpp2") when {
    (status ushr 24) and 0x03 == 0x03 -> Report.FAILED  // permanent error class
    (status ushr 24) and 0x03 == 0x02 -> Report.PENDING // temporary error class
    (status ushr 24) and 0x03 == 0x00 && (status ushr 16) and 0xFF == 2 -> Report.DELIVERED
    (status ushr 24) and 0x03 == 0x00 -> Report.UNCONFIRMED
    else -> Report.PENDING
  } else when (status and 0xFF) {
    0 -> Report.DELIVERED               // received by the recipient
    in 1..0x1F -> Report.UNCONFIRMED    // transaction completed, delivery not confirmed
    in 0x20..0x3F -> Report.PENDING     // temporary error, still trying
    in 0x40..0x7F -> Report.FAILED      // permanent error
    else -> Report.PENDING              // reserved codes read as pending
  }

  /**
   * The ledger value for a send's progress, or null when nothing should be
   * written. A failure that was only [guessed] writes nothing.
   */
  fun ledgerState(p: Progress, guessed: Boolean): String? = when {
    // A guessed failure writes nothing, so the ledger keeps its earlier value.
    p.failed -> if (guessed) null else FAILED
    // onReport never sets both deliveryFailed and delivered, so this order only matters for a
    // Progress built directly.
    p.deliveryFailed -> "undelivered"
    p.delivered -> DELIVERED
    p.allSent -> SENT
    else -> null
  }

  /** The number of parts the sent mask can track. */
  const val MAX_PARTS = 62

  // Out-of-range parts are clamped onto the mask.
  private fun bit(part: Int): Long = 1L shl part.coerceIn(0, MAX_PARTS - 1)

  /** The progress of one send. */
  data class Progress(
    val parts: Int,
    val sentMask: Long = 0,
    val failed: Boolean = false,
    /** The error the first failing part reported. */
    val error: Int = 0,
    val delivered: Boolean = false,
    /** A status report in the failure band arrived for this send. */
    val deliveryFailed: Boolean = false,
  ) {
    // The mask holds at most MAX_PARTS bits, so larger part counts use the full mask.
    private val full: Long get() = if (parts >= MAX_PARTS) (1L shl MAX_PARTS) - 1 else (1L shl parts.coerceAtLeast(1)) - 1

    /** Every part's send resolved ok. Says nothing about the receiver. */
    val allSent: Boolean get() = !failed && (sentMask and full) == full

    val state: String
      get() = when {
        failed -> FAILED
        // A delivery failure reads as FAILED even though every part was sent; providerBox still
        // keeps such a row in Sent.
        deliveryFailed -> FAILED
        delivered -> DELIVERED
        // For example, parts=3 needs mask bits 0b111; parts=0 counts as one part and needs only
        // bit 0.
        allSent -> SENT
        else -> SENDING
      }
  }

  /** One part's send result: a success sets its bit, the first failure marks the send failed. */
  fun onSent(p: Progress, part: Int, ok: Boolean, error: Int = 0): Progress {
    // parts=0 still accepts index 0. For parts=3, indices 0..2 are accepted.
    if (part !in 0 until maxOf(p.parts, 1)) return p // out-of-range index is ignored
    // Part indices at or above MAX_PARTS-1 share the top bit, so any one of them sets it. A
    // success after a failure sets its bit, but allSent stays false.
    return if (ok) p.copy(sentMask = p.sentMask or bit(part))
    else if (p.failed) p else p.copy(failed = true, error = error)
  }

  /**
   * A delivery status report for [part]; by default the last part. A report for
   * the last part (or beyond) marks the send delivered, one for an earlier part
   * only marks that part sent, and a negative index is ignored.
   */
  fun onReport(p: Progress, report: Report, part: Int = p.parts - 1): Progress = when (report) {
    Report.PENDING, Report.UNCONFIRMED -> p
    Report.DELIVERED -> when {
      // This is checked before the part index, so a failed send ignores delivery reports for every
      // part.
      p.failed || p.deliveryFailed -> p // a failed send stays failed
      // Every mask bit is set, so allSent holds however many parts had reported success.
      part >= p.parts - 1 -> p.copy(sentMask = (1L shl MAX_PARTS) - 1, delivered = true)
      part >= 0 -> p.copy(sentMask = p.sentMask or bit(part))
      else -> p
    }
    // A delivered or already failed send is not changed by a failure report.
    Report.FAILED -> if (p.delivered || p.failed) p else p.copy(deliveryFailed = true)
  }

  // The box the provider should hold the send in, or null while it is still in progress.
  // A delivery failure keeps the row in Sent; only a send failure moves it to Failed.
  fun providerBox(p: Progress): Int? = when {
    p.state == DELIVERED || p.state == SENT -> Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT
    p.state == FAILED -> when {
      // A delivery failure alone stays in Sent, and providerStatus marks it STATUS_FAILED.
      p.failed -> Telephony.TextBasedSmsColumns.MESSAGE_TYPE_FAILED
      else -> Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT
    }
    else -> null
  }

  /**
   * delivered and deliveryFailed are exclusive through onReport, so at most one status applies.
   */
  fun providerStatus(p: Progress): Int = when {
    p.delivered -> Telephony.TextBasedSmsColumns.STATUS_COMPLETE
    p.deliveryFailed -> Telephony.TextBasedSmsColumns.STATUS_FAILED
    else -> Telephony.TextBasedSmsColumns.STATUS_NONE
  }

  // Whether a provider box means the send has settled.
  fun settledByProvider(box: Int): Boolean =
    box == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_SENT ||
      box == Telephony.TextBasedSmsColumns.MESSAGE_TYPE_FAILED

  /**
   * Whether a store row is the text just sent: not an incoming row, the same body
   * to the same address, dated from shortly before [created] up to [STALE_MS] after it.
   */
  fun sameText(
    address: String, body: String, created: Long, rowAddress: String, rowBody: String,
    rowDate: Long, rowBox: Int,
  ): Boolean = rowBox != Telephony.TextBasedSmsColumns.MESSAGE_TYPE_INBOX &&
    rowBody == body && AddressKeys.same(address, rowAddress) &&
    rowDate >= created - 5000 && rowDate <= created + STALE_MS

  // How long after a send's creation a store row may still be matched to it.
  const val STALE_MS = 10 * 60 * 1000L
}
