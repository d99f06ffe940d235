package com.ralvotec.relio

import app.tether.core.Message
import app.tether.core.ext.ExtensionHost
import app.tether.core.ext.ExtensionLink
import app.tether.core.ext.ExtensionSession
import app.tether.core.ext.TetherExtension
import org.json.JSONArray
import org.json.JSONObject

/**
 * The Phone-side handler for the Relio files extension: a peer asks to open a key epoch for bulk file
 * transfer and gets back the epoch, its confirmation and the listener route, or a refusal encoded in the
 * JSON response. The hotspot message toggles the hotspot through the [Backend].
 *
 * `onMessage` replies to every request addressed to this extension; anything thrown while answering is
 * turned into an `unavailable` refusal.
 */
class RelioFilesExtension(private val backend: () -> Backend?) : TetherExtension {
	/** The host, captured in [TetherExtension.start]; null while unhosted. */
	@Volatile
	private var host: ExtensionHost? = null

	/** Host-supplied dependencies: [Backend] is supplied lazily and may be null. */
	interface Backend {
		/**
		 * The key epochs.
		 */
		val epochs: FileEpochs

		/** Bring up the listener for [central]. Returns where it came up. */
		fun listen(central: ByteArray): Route

		/**
		 * Apply the hotspot setting ([on]); returns the reply to send to the peer.
		 */
		fun hotspot(on: Boolean): JSONObject

		/** Log one outcome line; a no-op by default. */
		fun log(line: String) {}

		/** The live `status` block of this extension. */
		fun status(): JSONObject?

		/**
		 * The Central key for a verified link, or null.
		 */
		fun central(link: ExtensionLink): ByteArray?
	}

	/** Where the file listener landed: `{port, addrs}`. */
	class Route(val port: Int, val addrs: JSONArray)

	override val id = ID
	override val versions = listOf(VERSION)
	override val types = setOf(OPEN, HOTSPOT)

	override fun start(host: ExtensionHost) {
		this.host = host
	}

	override fun stop() {
		host = null
	}

	/**
	 * Tells the host that the `status` block changed.
	 */
	fun statusChanged() {
		host?.statusChanged()
	}

	/**
	 * The live `status` block from the backend, or null when there is no backend.
	 */
	override fun status(): JSONObject? = backend()?.status()

	override fun onMessage(session: ExtensionSession, message: Message) {
		// Only messages with an id and no `re` are answered. Anything else is dropped without a
		// reply, so the answer-always rule covers just these.
		if (message.id == null || message.re != null) return
		val reply =
				try {
					answer(session, message)
				} catch (e: Exception) {
					// Answer-always: a failure must not leave the peer without a reply, but it is logged.
					backend()?.log("files: ${message.t} failed: ${e.javaClass.simpleName}")
					refusal("unavailable")
				}
		session.reply(message, reply)
	}

	private fun answer(session: ExtensionSession, m: Message): JSONObject {
		// Dry runs are never served here: answer with a refusal and take no action.
		if (session.dry) return refusal("test-client")
		// The dry-run check comes first, so a test client never reaches the backend or its key
		// lookup.
		val b = backend() ?: return refusal("unavailable")
		val central = b.central(session.link) ?: return refusal("unpaired")
		return when (m.t) {
			OPEN -> open(b, central, m.b)
			HOTSPOT -> {
				// A missing "on", or a string such as "true", is refused here, because org.json's
				// getBoolean would accept that string.
				if (m.b.opt("on") !is Boolean) return refusal("bad-request")
				b.hotspot(m.b.getBoolean("on"))
			}
			else -> refusal("bad-request")
		}
	}

	private fun open(b: Backend, central: ByteArray, body: JSONObject): JSONObject {
		// Only this protocol version is answered.
		if (body.optInt("v", VERSION) != VERSION) return refusal("bad-request")
		// The peer's r must decode to exactly 32 bytes.
		val r = (body.opt("r") as? String)?.let(FileKeys::unb64url)
		// A missing, non-string or undecodable r, or one that is not 32 bytes, is refused before
		// any epoch is opened.
		if (r == null || r.size != 32) return refusal("bad-request")
		// A fresh R is drawn on every open and sent back to the peer as "r".
		val R =
				FileKeys.randomBytes()
		// The epoch opens before the listener. If listen throws, the peer gets `unavailable`, but
		// the epoch has already been opened.
		val epoch = b.epochs.open(central, r, R)
		b.log("files: key epoch opened for ${epoch.central.take(8)}… (valid 30 days)")
		val route = b.listen(central)
		return JSONObject()
			.put("ok", true)
			.put("epoch", epoch.id)
			.put("r", FileKeys.b64url(R))
			.put("confirm", FileKeys.b64url(epoch.confirm(r)))
			.put("exp", epoch.expires)
			.put("port", route.port)
			.put("addrs", route.addrs)
			.put("limits", limits())
	}

	companion object {
		const val ID = "x.com.example.relio.files"
		const val OPEN = "$ID.open"
		const val HOTSPOT = "$ID.hotspot"
		const val VERSION = 1

		/** The listener limits sent with an opened epoch. */
		fun limits() =
				JSONObject()
							.put("file", SharedFileStore.MAX_FILE)
							.put("total", SharedFileStore.MAX_TOTAL)
							.put("items", SharedFileStore.MAX_ITEMS)
							.put("chunk", SharedFileStore.CHUNK)

		// refusal reply: `{ok:false, err, detail?}`
		fun refusal(code: String, detail: String? = null) =
				JSONObject().put("ok", false).put("err", code).apply {
					// With no detail, the key is left out rather than sent empty.
					if (detail != null) put("detail", detail)
				}
	}
}
