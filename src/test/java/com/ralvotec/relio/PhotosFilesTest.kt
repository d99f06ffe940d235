package com.ralvotec.relio

import android.content.ContentUris
import android.os.Handler
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import app.tether.data.StandInProvider
import app.tether.TetherApp
import app.tether.until
import app.tether.core.P256
import app.tether.link.LinkService
import app.tether.link.TestCentral
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.Socket
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** MediaStore's images and videos, which Robolectric lacks: rows in memory, each entry's bytes in a file. */
class MediaStandIn : StandInProvider("external_primary", listOf("CREATE TABLE external_primary (_id INTEGER PRIMARY KEY, " +
    "_display_name TEXT, mime_type TEXT, relative_path TEXT, is_pending INTEGER, datetaken INTEGER)")) {
    override fun openFile(uri: android.net.Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(context!!.cacheDir, "media-${uri.lastPathSegment}"), ParcelFileDescriptor.parseMode(mode))
}

/** Photos & Files end to end: a paired central opens a file epoch over the link, then talks HTTP to the app's server. */
@RunWith(RobolectricTestRunner::class)
class PhotosFilesTest {
    private val app = RuntimeEnvironment.getApplication() as TetherApp
    private lateinit var central: TestCentral
    private lateinit var e: FileKeys.Epoch

    @Before
    fun freshProcess() {
        for (c in listOf(RelioFiles::class.java, RelioRecords::class.java, LinkServer::class.java))
            c.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After fun close() { RelioFiles.known()?.close(); if (::central.isInitialized) central.close() }

    private fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)

    /** Starts the link service, links a central as a real line and opens a file epoch through files.open. */
    private fun open() {
        Robolectric.setupService(LinkService::class.java)
        // The service opens Photos & Files on its opener thread; files.open, delivered here on the main thread, does not wait for it.
        until { RelioFiles.known()?.isOpen() == true }
        central = TestCentral(app, dry = false).link()
        val r = FileKeys.randomBytes()
        val reply = central.request(RelioFilesExtension.OPEN, JSONObject().put("v", 1).put("r", FileKeys.b64url(r)))!!.b
        assertTrue(reply.toString(), reply.optBoolean("ok"))
        val sP = app.keys.staticPublic
        e = FileKeys.epoch(P256.ecdh(central.key.private, sP), P256.encode(central.key.public), sP, r,
            FileKeys.unb64url(reply.getString("r"))!!, 0)
        assertEquals(listOf(reply.getString("epoch"), reply.getString("confirm")), listOf(e.id, FileKeys.b64url(e.confirm(r))))
        // The server binds the phone's Wi-Fi addresses, which this machine has not: the loopback stands in.
        val files = RelioFiles.known()!!
        val bound = CountDownLatch(1)
        (field(files, "handler") as Handler).post {
            (field(files, "server") as FileServer).update(listOf(FileServer.Bind("127.0.0.1", 8, "wifi", "lo"))); bound.countDown()
        }
        bound.await(5, TimeUnit.SECONDS)
    }

    private fun owner() = FileKeys.centralId(P256.encode(central.key.public))
    private fun bytes(n: Int) = ByteArray(n) { (it * 31 + 7).toByte() }
    private fun sha(b: ByteArray) = SharedFileStore.hex(MessageDigest.getInstance("SHA-256").digest(b))

    /** One request on its own connection; the reply's head and body, read to the close. */
    private fun http(head: String, body: ByteArray = ByteArray(0)): Pair<String, ByteArray> =
        Socket("127.0.0.1", FileServer.PORT).use { s ->
            s.soTimeout = 10_000
            s.getOutputStream().apply { write(head.toByteArray()); write(body); flush() }
            val all = s.getInputStream().readBytes()
            val end = String(all, Charsets.ISO_8859_1).indexOf("\r\n\r\n")
            String(all, 0, end) to all.copyOfRange(end + 4, all.size)
        }

    /** A sealed request in the X-Relio-Request header, as bulk and recordings transfers send it; the head and frames' keys. */
    private fun sealed(op: String, meta: JSONObject, line: String, extra: String = "", frame: String = op): Triple<String, ByteArray, BulkFrames> {
        val envelope = SharedFileWire.sealRequest(e.key("request"), meta.put("op", op).toString().toByteArray())
        val head = "$line HTTP/1.1\r\n${FileServer.EPOCH}: ${e.id}\r\n" +
            "${FileServer.REQUEST}: ${Base64.getEncoder().encodeToString(envelope)}\r\n$extra\r\n"
        return Triple(head, envelope, BulkFrames(e.key(frame), e.key("$frame nonce"), envelope.copyOf(12)))
    }

    @Test
    fun aFileSharedFromThePhoneIsListedAndDownloaded() {
        open()
        val data = bytes(250_000)
        val id = UUID.randomUUID().toString()
        RelioFiles.known()!!.store.importStream(owner(), id, "plan.pdf", "application/pdf", ByteArrayInputStream(data)) { true }

        val ask = SharedFileWire.sealRequest(e.key("request"), JSONObject().put("op", "list").toString().toByteArray())
        val (status, body) = http("POST ${FileServer.FILES} HTTP/1.1\r\n${FileServer.EPOCH}: ${e.id}\r\nContent-Length: ${ask.size}\r\n\r\n", ask)
        assertTrue(status, status.startsWith("HTTP/1.1 200"))
        val item = JSONObject(String(SharedFileWire.openResponse(e.key("response"), ask, body))).getJSONArray("items").getJSONObject(0)
        assertEquals(listOf(id, "plan.pdf", sha(data)), listOf(item.getString("id"), item.getString("name"), item.getString("sha256")))

        val meta = JSONObject().put("id", id).put("size", data.size).put("offset", 0).put("sha256", sha(data))
        val (head, _, frames) = sealed("bulk-get", meta, "GET ${FileServer.BULK}")
        val (got, wire) = http(head)
        assertTrue(got, got.startsWith("HTTP/1.1 200"))
        val out = ByteArrayOutputStream()
        for (at in wire.indices step BulkFrames.RECORD)
            out.write(frames.open(out.size().toLong(), wire.copyOfRange(at, minOf(wire.size, at + BulkFrames.RECORD))))
        assertArrayEquals(data, out.toByteArray())
    }

    /** Sends [data] in bulk frames under a sealed [op] request to [line]; the opened reply. */
    private fun upload(op: String, meta: JSONObject, line: String, data: ByteArray): JSONObject {
        val (head, envelope, frames) = sealed(op, meta.put("size", data.size).put("offset", 0).put("sha256", sha(data)), line,
            "Content-Length: ${BulkFrames.wireLength(data.size.toLong(), 0)}\r\n", "bulk-put")
        val body = ByteArrayOutputStream()
        for (at in data.indices step BulkFrames.CHUNK)
            body.write(frames.seal(at.toLong(), data.copyOfRange(at, minOf(data.size, at + BulkFrames.CHUNK))))
        val (status, reply) = http(head, body.toByteArray())
        assertTrue(status, status.startsWith("HTTP/1.1 200"))
        return JSONObject(String(SharedFileWire.openResponse(e.key("response"), envelope, reply)))
    }

    @Test
    fun aPhotoSentFromTheCentralIsStoredAndCopiedToTheGallery() {
        Robolectric.setupContentProvider(MediaStandIn::class.java, MediaStore.AUTHORITY)
        open()
        val data = bytes(300_000)
        val id = UUID.randomUUID().toString()
        val done = upload("bulk-put", JSONObject().put("id", id).put("name", "IMG_7.jpg").put("mime", "image/jpeg"),
            "PUT ${FileServer.BULK}", data)
        assertTrue(done.toString(), done.optBoolean("ready"))
        val files = RelioFiles.known()!!
        assertArrayEquals(data, files.store.readyFile(owner(), id)!!.readBytes())

        val until = System.currentTimeMillis() + 10_000
        while (files.galleryStates(owner())[id] != GalleryRules.SAVED && System.currentTimeMillis() < until) Thread.sleep(20)
        assertEquals(GalleryRules.SAVED, files.galleryStates(owner())[id])
        val entry = ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), 1)
        assertArrayEquals(data, app.contentResolver.openInputStream(entry)!!.use { it.readBytes() })
    }

    @Test
    fun aRecordingIsUploadedInBulkFrames() {
        open()
        val audio = bytes(250_000)
        val data = RecordingStore.MAGIC + ByteArray(RecordingStore.OVERHEAD - RecordingStore.MAGIC.size) + audio
        val id = UUID.randomUUID().toString()
        val meta = JSONObject().put("createdAt", 1.7e9).put("duration", 12.5).put("byteCount", audio.size)
            .put("directions", 3).put("number", "+15550100")
        val done = upload("recording-put", JSONObject().put("id", id).put("meta", meta), "PUT /v1/recordings/$id", data)
        assertEquals(listOf(data.size.toLong(), true), listOf(done.optLong("offset"), done.optBoolean("ready")))
        val items = RelioRecords.get(app).recordings.list(owner(), 0, null).getJSONArray("items")
        assertEquals(id, items.getJSONObject(0).getString("id"))
    }
}
