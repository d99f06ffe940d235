package app.tether.ext

import android.Manifest
import app.tether.TetherApp
import app.tether.data.StandInProvider
import app.tether.link.TestCentral
import com.ralvotec.relio.ContactsAccess
import com.ralvotec.relio.LinkServer
import com.ralvotec.relio.RelioLinkExtension
import com.ralvotec.relio.RelioRecords
import com.ralvotec.relio.RelioState
import com.ralvotec.relio.RelioSupport
import com.ralvotec.relio.phone.SmsDelivery
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone's extensions (phoneExtensions) as the Hub carries them to a linked central. */
@RunWith(RobolectricTestRunner::class)
class PhoneExtensionsTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp

    /** A central on a real (not dry) line that answered the phone's caps with the same caps. */
    private fun central(): TestCentral = TestCentral(app, dry = false).link().also { c ->
        val caps = c.next("status")!!.b.getJSONArray("caps")
        c.send("sync", JSONObject().put("caps", caps))
        assertNotNull(c.next("sync.ids"))
    }

    @Test
    fun everyExtensionIsAgreedOnTheLink() {
        central().use {
            val ids = app.hub.extensions.extensions.map { it.id }
            assertEquals(16, ids.size)
            val agreed = app.hub.extensions.debug().getJSONArray("links").getJSONObject(0).getJSONObject("agreed")
            assertEquals(ids.toSet(), agreed.keys().asSequence().toSet())
            assertEquals(2, agreed.getInt("x.com.ralvotec.relio.link"))
        }
    }

    @Test
    fun recordsArePutAndGotBack() {
        // RelioRecords keeps the first app of the process; each test here has a fresh one.
        RelioRecords::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        central().use { c ->
            val item = JSONObject().put("tbl", "seen_through").put("key", "calls").put("v", 5)
                .put("at", System.currentTimeMillis())
            val put = c.request("x.com.ralvotec.relio.records.put", JSONObject().put("items", JSONArray().put(item)))!!.b
            assertTrue(put.toString(), put.getBoolean("ok"))
            val got = c.request("x.com.ralvotec.relio.records.get", JSONObject().put("since", 0))!!.b
            val row = got.getJSONArray("items").getJSONObject(0)
            assertEquals("calls", row.getString("key"))
            assertEquals(5, row.getInt("v"))
        }
    }

    @Test
    fun contactsSharingStateIsAnswered() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
        ContactsAccess.set(app.prefs, share = true, write = false)
        central().use { c ->
            val b = c.request("x.com.example.relio.contacts")!!.b
            assertTrue(b.getBoolean("share"))
            assertFalse(b.getBoolean("write"))
        }
    }

    @Test
    fun aSettingIsMirroredBothWays() {
        central().use { c ->
            RelioState.prefs(app, "app").edit().putBoolean("ring_here_bridged", true).commit()
            // The mirror writes the change's rev once the settings store has settled (at once on a
            // warm start); until then the row is unwritten and its rev is 0.
            val deadline = System.currentTimeMillis() + 3000
            var ring: JSONObject
            while (true) {
                ring = c.request("x.com.ralvotec.relio.prefs")!!.b.getJSONObject("android").getJSONObject("ringHere")
                if (ring.getInt("rev") > 0 || System.currentTimeMillis() > deadline) break
                Thread.sleep(100)
            }
            assertTrue(ring.getBoolean("v"))
            val set = c.request("x.com.ralvotec.relio.prefs.set", JSONObject().put("key", "ringHere").put("v", false)
                .put("baseRev", ring.getInt("rev")))!!.b
            assertTrue(set.toString(), set.getBoolean("ok"))
            assertFalse(app.prefs.getBoolean("ring_here_bridged", true))
        }
    }

    @Test
    fun theMmsListIsPaged() {
        val mms = Robolectric.setupContentProvider(MmsStandIn::class.java, "mms")
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS)
        mms.db.execSQL("INSERT INTO mms(_id, thread_id, date, msg_box, read, m_type) VALUES (7, 3, 1700000000, 1, 0, 132)")
        mms.db.execSQL("INSERT INTO addr(msg_id, address, type) VALUES (7, '+15550100', 137)")
        mms.db.execSQL("INSERT INTO part(mid, ct, text, seq) VALUES (7, 'text/plain', 'Hello', 0)")
        central().use { c ->
            val b = c.request("x.example.relio.mms.list", JSONObject().put("limit", 10))!!.b
            val item = b.getJSONArray("items").getJSONObject(0)
            assertEquals(-7L, item.getLong("id"))
            assertEquals("Hello", item.getString("text"))
            assertFalse(b.getBoolean("more"))
        }
    }

    @Test
    fun theDeliveryLedgerIsPaged() {
        val ledger = SmsDelivery.ledger(app)
        val since = ledger.rev()
        for (id in 1L..121L) ledger.record(id, null, "sent", 1_700_000_000_000L + id, null)
        central().use { c ->
            val first = c.request("x.com.ralvotec.relio.delivery.get", JSONObject().put("since", since))!!.b
            assertEquals(120, first.getJSONArray("items").length())
            assertTrue(first.getBoolean("more"))
            val rest = c.request("x.com.ralvotec.relio.delivery.get", JSONObject().put("since", first.getLong("next")))!!.b
            assertEquals(1, rest.getJSONArray("items").length())
            assertFalse(rest.getBoolean("more"))
        }
    }

    @Test
    fun aSupportHandoffIsMarkedStarted() {
        central().use { c ->
            val got = c.request("x.com.example.relio.support.get")!!.b
            assertEquals(64, got.getString("secret").length)
            assertFalse(got.getBoolean("started"))
            val room = RelioSupport.state(app).credentials().room
            val started = c.request("x.com.example.relio.support.started", JSONObject().put("room", room))!!.b
            assertTrue(started.toString(), started.getBoolean("started"))
            assertTrue(RelioSupport.state(app).started)
        }
    }

    @Test
    fun theSetupStatusReachesTheCentral() {
        central().use { c ->
            app.hub.pushStatus()
            val setup = c.next("status")!!.b.getJSONObject("ext").getJSONObject("x.com.ralvotec.relio.setup")
            assertTrue(setup.toString(), setup.has("pair") && setup.has("health"))
        }
    }

    @Test
    fun theLinkStatusIsTheLinkServers() {
        central().use { c ->
            app.hub.pushStatus()
            val ext = c.next("status")!!.b.getJSONObject("ext")
            // Nothing listens on a private Wi-Fi address under test: the server has no status, and
            // the link extension then reports none (no empty object).
            assertEquals(LinkServer.get(app).status()?.toString(), ext.optJSONObject(RelioLinkExtension.ID)?.toString())
        }
    }

    @Test
    fun theLicenceAnswersUnconfigured() {
        central().use { c ->
            assertEquals("unconfigured", c.request("x.com.ralvotec.relio.license")!!.b.getString("state"))
        }
    }

    @Test
    fun aRequestOverTheSizeLimitIsRefused() {
        central().use { c ->
            val m = c.request("x.tether.echo", JSONObject().put("data", "a".repeat(17_000)))!!
            assertEquals("error", m.t)
            assertEquals("too-large", m.b.getString("code"))
        }
    }
}

/** Telephony.Mms for the tests: messages, their addr rows and parts. */
class MmsStandIn : StandInProvider("mms", listOf(
    "CREATE TABLE mms(_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER, msg_box INTEGER, read INTEGER, " +
        "seen INTEGER, m_type INTEGER, sub TEXT, sub_cs INTEGER, sub_id INTEGER)",
    "CREATE TABLE addr(_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER)",
    "CREATE TABLE part(_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, text TEXT, chset INTEGER, name TEXT, " +
        "fn TEXT, cl TEXT, seq INTEGER)"))
