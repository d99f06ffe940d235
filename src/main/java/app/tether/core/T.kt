/*
 * Holds the message type strings as compile-time constants, grouped by feature, so senders and
 * handlers spell each type the same way. Values are lower-case and mostly in dotted group.action
 * form, though sync and selftest have no dot. Because const vals are inlined into their users,
 * changing a value changes the type sent and matched everywhere it is used.
 */
package app.tether.core

/**
 * Message type strings on the wire.
 */
object T {
    // session
    const val PING = "ping"
    const val PONG = "pong"
    const val STATUS = "status"
    /**
     * EchoExtension checks for this same value as the literal "error" when a reply arrives.
     */
    const val ERROR = "error"
    const val LISTS = "lists"
    const val LISTS_SET = "lists.set"
    const val UNPAIR = "unpair"
    // sync
    const val SYNC = "sync"
    const val SMS_BATCH = "sms.batch"
    const val SMS_NEW = "sms.new"
    const val SYNC_IDS = "sync.ids"
    /**
     * Differs from SMS_DELETE below only by the trailing d, so the two are separate types.
     */
    const val SMS_DELETED = "sms.deleted"
    // sms actions and their results
    const val SMS_READ = "sms.read"
    const val SMS_UNREAD = "sms.unread"
    const val SMS_DELETE = "sms.delete"
    const val SMS_SEND = "sms.send"
    const val SMS_SCHEDULE = "sms.schedule"
    const val SMS_UNSCHEDULE = "sms.unschedule"
    const val SMS_RESULT = "sms.result"
    const val SMS_SCHEDULED = "sms.scheduled"
    // calls
    const val CALLS_BATCH = "calls.batch"
    /**
     * The plural calls. prefix here is separate from the singular call. prefix of the live relay
     * group.
     */
    const val CALLS_DELETE = "calls.delete"
    const val CALLS_DELETED = "calls.deleted"
    // network preferences
    const val NET_GET = "net.get"
    const val NET_SET = "net.set"
    const val NET_STATE = "net.state"
    // live call relay
    const val CALL_DIAL = "call.dial"
    const val CALL_ANSWER = "call.answer"
    const val CALL_REJECT = "call.reject"
    const val CALL_END = "call.end"
    const val CALL_HOLD = "call.hold"
    const val CALL_TAKE = "call.take"
    const val CALL_MUTE = "call.mute"
    const val CALL_LIST = "call.list"
    const val CALL_DTMF = "call.dtmf"
    const val AUDIO_START = "audio.start"
    const val AUDIO_STOP = "audio.stop"
    const val AUDIO_SET = "audio.set"
    const val CALL_DIALED = "call.dialed"
    const val CALL_STATE = "call.state"
    const val AUDIO_UPLINK = "audio.uplink"
    const val AUDIO_STATS = "audio.stats"
    // ringer mode
    const val RINGER_SET = "ringer.set"
    const val RINGER_RESULT = "ringer.result"
    // phone find
    const val PHONE_FIND = "phone.find"
    const val PHONE_FINDING = "phone.finding"
    // selftest
    const val SELFTEST = "selftest"
    const val SELFTEST_RESULT = "selftest.result"
    // contacts
    const val CONTACTS_BATCH = "contacts.batch"
    /**
     * contact. is singular, unlike the contacts. prefix of CONTACTS_BATCH.
     */
    const val CONTACT_ADD = "contact.add"
    const val CONTACT_UPDATE = "contact.update"
    const val CONTACT_RESULT = "contact.result"
    const val CONTACT_STAR = "contact.star"
    // USSD
    const val USSD_SEND = "ussd.send"
    const val USSD_REPLY = "ussd.reply"
    const val USSD_CANCEL = "ussd.cancel"
    const val USSD_RESULT = "ussd.result"
}
