package com.ralvotec.relio

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The shared-files catalog in memory, in place of FilesDatabase (relio.db is not built yet). */
class MemoryFiles : SharedFileStore.Catalog {
    private val items = LinkedHashMap<Pair<String, String>, SharedFileStore.Item>()
    private fun change(owner: String, id: String, offset: Long? = null, state: Int? = null, to: String = owner) =
        items.remove(owner to id)!!.let { items[to to id] = SharedFileStore.Item(to, id, it.name, it.mime, it.size, it.sha,
            it.direction, it.created, offset ?: it.offset, state ?: it.state) }
    override fun find(owner: String, id: String) = items[owner to id]
    override fun ready(owner: String) = items.values.filter { it.owner == owner && it.state == 1 }
    override fun insert(item: SharedFileStore.Item) { items[item.owner to item.id] = item }
    override fun setOffset(owner: String, id: String, offset: Long) = change(owner, id, offset = offset)
    override fun setReady(owner: String, id: String) = change(owner, id, state = 1)
    override fun tombstone(owner: String, id: String) = change(owner, id, 0, 2)
    override fun usage() = items.values.filter { it.state != 2 }
        .let { l -> longArrayOf(l.size.toLong(), l.sumOf { it.size }, l.sumOf { it.size - it.offset }) }
    override fun owners() = items.values.map { it.owner }.toSet()
    override fun moveOwner(from: String, to: String) = items.values.filter { it.owner == from && (to to it.id) !in items }
        .onEach { change(from, it.id, to = to) }.size
    override fun deleteOwner(owner: String) = ready(owner).size.also { items.keys.removeAll { it.first == owner } }
}

@RunWith(RobolectricTestRunner::class)
class SharedFilesTest {
    private val dir = Files.createTempDirectory("shared").toFile()
    private val db = MemoryFiles()
    private val store = SharedFileStore(db, File(dir, "shared-files"))
    private val sC = byteArrayOf(4) + FileKeys.randomBytes(64)
    private val owner = FileKeys.centralId(sC)
    // One epoch from random inputs stands in for an opened one (PhotosFilesTest opens them through the link).
    private val e = FileKeys.epoch(FileKeys.randomBytes(), sC, FileKeys.randomBytes(65), FileKeys.randomBytes(),
        FileKeys.randomBytes(), System.currentTimeMillis())
    private val epochs = object : FileServer.Keyring {
        override fun find(epoch: String?) = e.takeIf { it.id == epoch }
        override fun valid(e: FileKeys.Epoch) = true
    }
    private val reached = mutableListOf<String>()
    private val port = ServerSocket(0).use { it.localPort }
    private val server = FileServer(epochs, store, { false }, object : FileServer.Hooks {
        override fun transferStarted() {}
        override fun transferProgress() {}
        override fun transferEnded() {}
        override fun reached(ip: String) { synchronized(reached) { reached += ip } }
        override fun log(line: String) {}
    }, port, null).apply { update(listOf(FileServer.Bind("127.0.0.1", 8, "wifi", "lo"))) }

    @After fun close() { server.close(); dir.deleteRecursively() }

    private fun bytes(n: Int) = ByteArray(n) { (it * 31 + 7).toByte() }
    private fun sha(b: ByteArray) = SharedFileStore.hex(MessageDigest.getInstance("SHA-256").digest(b))

    /** One request on its own connection; the reply's head and body, read to the close. */
    private fun http(head: String, body: ByteArray = ByteArray(0)): Pair<String, ByteArray> =
        Socket("127.0.0.1", port).use { s ->
            s.soTimeout = 10_000
            s.getOutputStream().apply { write(head.toByteArray()); write(body); flush() }
            val all = s.getInputStream().readBytes()
            val end = String(all, Charsets.ISO_8859_1).indexOf("\r\n\r\n")
            String(all, 0, end) to all.copyOfRange(end + 4, all.size)
        }

    /** A sealed small request, as the central sends it; the opened reply. */
    private fun ask(e: FileKeys.Epoch, json: JSONObject): JSONObject {
        val envelope = SharedFileWire.sealRequest(e.key("request"), json.toString().toByteArray())
        val (head, body) = http("POST /v1/files HTTP/1.1\r\nX-Relio-Epoch: ${e.id}\r\nContent-Length: ${envelope.size}\r\n\r\n", envelope)
        assertTrue(head, head.startsWith("HTTP/1.1 200"))
        return JSONObject(String(SharedFileWire.openResponse(e.key("response"), envelope, body)))
    }

    /** A bulk transfer's head and the frames' keys, for [op] "bulk-get" or "bulk-put". */
    private fun bulk(e: FileKeys.Epoch, op: String, meta: JSONObject, method: String, extra: String): Pair<String, BulkFrames> {
        val envelope = SharedFileWire.sealRequest(e.key("request"), meta.put("op", op).toString().toByteArray())
        val head = "$method ${FileServer.BULK} HTTP/1.1\r\nX-Relio-Epoch: ${e.id}\r\n" +
            "X-Relio-Request: ${Base64.getEncoder().encodeToString(envelope)}\r\n$extra\r\n"
        return head to BulkFrames(e.key(op), e.key("$op nonce"), envelope.copyOf(12))
    }

    @Test
    fun aFileSharedFromThePhoneIsListedAndDownloadedThroughAnEpoch() {
        val data = bytes(300_000)
        val id = UUID.randomUUID().toString()
        store.importStream(owner, id, "notes/2024.pdf", "application/pdf", ByteArrayInputStream(data)) { true }

        val items = ask(e, JSONObject().put("op", "list")).getJSONArray("items")
        assertEquals(1, items.length())
        val item = items.getJSONObject(0)
        assertEquals(listOf(id, "notes_2024.pdf", "android", sha(data)),
            listOf(item.getString("id"), item.getString("name"), item.getString("direction"), item.getString("sha256")))
        assertEquals(listOf("127.0.0.1"), synchronized(reached) { reached.distinct() })

        val meta = JSONObject().put("id", id).put("size", data.size).put("offset", 0).put("sha256", sha(data))
        val (head, frames) = bulk(e, "bulk-get", meta, "GET", "")
        val (status, wire) = http(head)
        assertTrue(status, status.startsWith("HTTP/1.1 200"))
        assertEquals(BulkFrames.wireLength(data.size.toLong(), 0), wire.size.toLong())
        val got = ByteArrayOutputStream()
        for (at in wire.indices step BulkFrames.RECORD)
            got.write(frames.open(got.size().toLong(), wire.copyOfRange(at, minOf(wire.size, at + BulkFrames.RECORD))))
        assertArrayEquals(data, got.toByteArray())
    }

    @Test
    fun aFileSentFromTheCentralInBulkFramesIsStoredAndHandedOn() {
        val received = mutableListOf<SharedFileStore.Item>()
        store.setOnReceived { received += it }
        val data = bytes(200_000)
        val id = UUID.randomUUID().toString()
        val meta = JSONObject().put("id", id).put("name", "IMG_1.jpg").put("mime", "image/jpeg")
            .put("size", data.size).put("offset", 0).put("sha256", sha(data))
        val length = BulkFrames.wireLength(data.size.toLong(), 0)
        val (head, frames) = bulk(e, "bulk-put", meta, "PUT", "Content-Length: $length\r\n")
        val body = ByteArrayOutputStream()
        for (at in data.indices step BulkFrames.CHUNK)
            body.write(frames.seal(at.toLong(), data.copyOfRange(at, minOf(data.size, at + BulkFrames.CHUNK))))
        val envelope = Base64.getDecoder().decode(head.substringAfter("X-Relio-Request: ").substringBefore("\r\n"))
        val (status, reply) = http(head, body.toByteArray())
        assertTrue(status, status.contains("X-Relio-File-Reply: 1"))
        val answer = JSONObject(String(SharedFileWire.openResponse(e.key("response"), envelope, reply)))
        assertEquals(data.size.toLong(), answer.getLong("offset"))
        assertTrue(answer.getBoolean("ready"))

        assertArrayEquals(data, store.readyFile(owner, id)!!.readBytes())
        assertEquals(listOf("iphone" to "image/jpeg"), received.map { it.direction to it.mime })
        assertFalse(store.sharedFromHere(owner, sha(data)))
    }

    @Test
    fun aRequestNeedsALiveEpochWhoseIdentityProofIsAnswered() {
        val (head, _) = http("POST /v1/files HTTP/1.1\r\nX-Relio-Epoch: AAAAAAAAAAAAAAAA\r\nContent-Length: 40\r\n\r\n", ByteArray(40))
        assertTrue(head, head.startsWith("HTTP/1.1 401"))
        assertTrue(reached.isEmpty())
        val challenge = FileKeys.randomBytes(16)
        val (status, proof) = http("GET /v1/identity HTTP/1.1\r\nX-Relio-Epoch: ${e.id}\r\nX-Relio-Challenge: ${FileKeys.b64url(challenge)}\r\n\r\n")
        assertTrue(status, status.startsWith("HTTP/1.1 200"))
        assertEquals(e.proof(challenge), String(proof))
    }

    private fun failure(block: () -> Unit): String =
        try { block(); "none" } catch (f: SharedFileStore.Failure) { f.code }

    @Test
    fun chunksLandInOrderAndABadHashStartsTheUploadOver() {
        val data = bytes(1000)
        val id = UUID.randomUUID().toString()
        val begin = JSONObject().put("op", "begin").put("id", id).put("size", 1000).put("sha256", sha(ByteArray(1000)))
        assertEquals(0, store.request(owner, begin).getLong("offset"))
        val first = data.copyOf(600)
        store.writeBulk(owner, id, 0, first, false)
        assertEquals("conflict", failure { store.writeBulk(owner, id, 0, first, false) })
        // A replay of stored bytes is skipped, and its new tail is written.
        store.writeBulk(owner, id, 0, data, true)
        assertTrue(store.arriving(owner, id))
        assertEquals("integrity", failure { store.finishBulk(owner, id, false) })
        assertEquals(0, store.request(owner, begin).getLong("offset"))
        assertNull(store.readyFile(owner, id))
    }

    @Test
    fun beginRefusesPastTheLimitsAndARemovedIdStaysTaken() {
        val big = JSONObject().put("op", "begin").put("size", SharedFileStore.MAX_FILE + 1).put("sha256", sha(ByteArray(0)))
        assertEquals("storage_full", failure { store.request(owner, big.put("id", UUID.randomUUID().toString())) })
        assertEquals("invalid", failure { store.request(owner, JSONObject(big.toString()).put("id", "../x")) })
        val id = UUID.randomUUID().toString()
        store.importStream(owner, id, null, null, ByteArrayInputStream(bytes(10))) { true }
        store.request(owner, JSONObject().put("op", "remove").put("id", id))
        assertEquals(0, store.readyCount(owner))
        assertEquals("deleted", failure { store.request(owner, big.put("id", id).put("size", 10)) })
    }

    @Test
    fun adoptionMovesTheFilesButLeavesAnIdTheNewOwnerHolds() {
        val (kept, moved) = UUID.randomUUID().toString() to UUID.randomUUID().toString()
        for ((who, id) in listOf("legacy" to kept, "legacy" to moved, owner to kept))
            store.importStream(who, id, who, null, ByteArrayInputStream(who.toByteArray())) { true }
        assertTrue(SharedFileStore.preTetherOwner("legacy"))
        assertEquals(1, store.adopt("legacy", owner))
        assertEquals("legacy", String(store.readyFile(owner, moved)!!.readBytes()))
        assertEquals(owner, String(store.readyFile(owner, kept)!!.readBytes()))
        assertEquals(1, store.readyCount("legacy"))
    }
}
