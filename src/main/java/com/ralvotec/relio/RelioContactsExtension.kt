/*
 * Exposes the contacts access state through a tether extension. start stores the host and
 * publishes the instance in running, onMessage answers requests addressed to this id with the
 * status JSON, and changed asks the host to refresh status. stop clears running only while it
 * still points at this instance.
 */
package com.ralvotec.relio

import app.tether.core.Message
import app.tether.core.ext.ExtensionHost
import app.tether.core.ext.ExtensionSession
import app.tether.core.ext.TetherExtension

import org.json.JSONObject

class RelioContactsExtension(private val state: () -> ContactsAccess.State?) : TetherExtension {

  override val id = "x.com.example.relio.contacts"

  @Volatile private var host: ExtensionHost? = null

  override fun start(host: ExtensionHost) {
    this.host = host
    running = this
  }

  override fun stop() {
    if (running === this) running = null
    host = null
  }

  override fun onMessage(session: ExtensionSession, message: Message) {
    if (message.t != id) return
    // Only requests are answered, meaning messages with an id that are not replies; a failing or
    // null state is sent back as an empty object.
    if (message.id != null && message.re == null) {
      session.reply(message, status() ?: JSONObject())
    }
  }

  override fun status(): JSONObject? = runCatching { state()?.json() }.getOrNull()

  fun changed() {
    host?.statusChanged()
  }

  companion object {
    @Volatile var running: RelioContactsExtension? = null
      private set
  }
}
