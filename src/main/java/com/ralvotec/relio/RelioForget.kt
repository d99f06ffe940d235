package com.ralvotec.relio

import android.util.Log
import app.tether.TetherApp

/**
 * Cleanup when a Central is forgotten: the minter's prefs `forgotten`, the cached dual-link entry, a link
 * server refresh, and the Central's records, which are dropped on a background thread.
 */
internal object RelioForget {
	fun forgotten(app: TetherApp, key: ByteArray) {
		RelioPrefsLive.forgotten(app, key)
		// Each step runs in runCatching, so one failure doesn't skip the rest. The key is
		// hex-encoded, e.g. bytes 0x0a 0xff give "link_dual/0aff".
		runCatching {
			RelioState.prefs(app, "app").edit()
				.remove("link_dual/" + key.joinToString(separator = "") { "%02x".format(it) }).apply()
		}
		runCatching { LinkServer.get(app).refresh() }
		// Records are forgotten off the calling thread.
		val id = runCatching { FileKeys.centralId(key) }.getOrNull() ?: return
		Thread(
				{ runCatching { RelioRecords.get(app).forget(id) }
						.onFailure { Log.w("RelioRecords", "forget failed: ${it.javaClass.simpleName}") } }, "relio-records-forget"
				).start()
	}
}
