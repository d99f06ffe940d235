package com.ralvotec.relio

import java.io.File

// Gallery lifecycle of received iphone photos/videos: queues them in the ledger and
// finishes them as saved, duplicate, own, gone, failed or off.
class GallerySaver(
    private val ledger: GalleryLedger,
    private val sink: GallerySink,
    // The user's save-to-gallery setting.
    private val enabled: () -> Boolean,
    // A received file's bytes for (owner, id), or null when there are none.
    private val payload: (String, String) -> File?,
    // True when this device sent the file itself (owner, sha): never mirrored into the gallery.
    private val sentHere: (String, String) -> Boolean,
    private val now: () -> Long = System::currentTimeMillis,
    // True while the incoming transfer for (owner, id) is still arriving: a missing
    // payload then holds the row instead of ending it as Gone.
    private val arriving: (String, String) -> Boolean = { _, _ -> false },
    // Bytes free for the no-space check; unlimited by default.
    private val freeSpace: () -> Long = { Long.MAX_VALUE },
) {
    // Serializes run() and nextRetry().
    private val lock = Any()

    // A newly received iphone item: queue a gallery row for supported media.
    // An existing row is left alone; returns true when the item is (still) queued.
    fun received(item: SharedFileStore.Item): Boolean {
        if (item.direction != "iphone" ||
            item.state != 1 ||
            GalleryRules.kind(item.mime) == null
        ) return false
        val existing = ledger.galleryRow(item.owner, item.id)
        // A row in any other state returns false, so a finished item is never requeued here.
        if (existing != null) return existing.state == GalleryRules.QUEUED
        ledger.putGalleryRow(
            GalleryRow(
                owner = item.owner, id = item.id, sha = item.sha, name = item.name,
                mime = item.mime, created = item.created,
                state = GalleryRules.QUEUED, uri = null, attempts = 0, updated = now(),
            )
        )
        return true
    }

    // One save attempt for every open row that is due. Returns the number of
    // items saved in this pass.
    fun run(): Int = synchronized(lock) {
        val nowMs = now()
        var saved = 0
        for (row in ledger.openGalleryRows()) {
            // A retryAt of 0 is always due.
            if (row.retryAt > nowMs) continue
            if (save(row)) saved++
        }
        saved
    }

    // The soonest scheduled retry of a queued row; null when nothing retries on a schedule.
    fun nextRetry(): Long? = synchronized(lock) {
        ledger.openGalleryRows().filter { it.state == GalleryRules.QUEUED && it.retryAt > 0 }
            .minOfOrNull { it.retryAt }
    }

    private fun save(row: GalleryRow): Boolean {
        // A uri left by an earlier attempt is discarded before trying again.
        row.uri?.let { runCatching { sink.discard(it) } }
        val kind = GalleryRules.kind(row.mime)
        if (kind == null) {
            saveEnd(row, GalleryRules.FAILED)
            return false
        }
        if (!enabled()) {
            saveEnd(row, GalleryRules.OFF)
            return false
        }
        // This check comes before sentHere, so Duplicate wins over Own.
        if (ledger.gallerySaved(row.sha)) {
            // The same bytes already reached the gallery.
            saveEnd(row, GalleryRules.DUPLICATE)
            return false
        }
        if (sentHere(row.owner, row.sha)) {
            saveEnd(row, GalleryRules.OWN)
            return false
        }
        val file = payload(row.owner, row.id)
        if (file == null || !file.isFile) {
            // Holding leaves attempts and retryAt unchanged, so the row is tried again on the next
            // run.
            if (arriving(row.owner, row.id)) {
                // Hold while the transfer is still arriving; a stale uri is dropped so
                // the row retries cleanly.
                if (row.uri != null) {
                    // A held row without a uri is not rewritten at all.
                    ledger.putGalleryRow(row.copy(state = GalleryRules.QUEUED, uri = null, updated = now()))
                }
                return false
            }
            saveEnd(row, GalleryRules.GONE)
            return false
        }
        val freeBefore = freeSpace()
        // For example, a 10 MiB file is written only with at least 42 MiB free (10 plus the 32 MiB
        // reserve).
        if (freeBefore < file.length() + GalleryRules.RESERVE) {
            saveLater(row, row.attempts, GalleryRules.SPACE_RETRY_MS)
            return false
        }
        var uri: String? = null
        try {
            uri = sink.begin(row, kind)
            // Pending with its uri before the write, so a later pass can discard it.
            ledger.putGalleryRow(row.copy(state = GalleryRules.PENDING, uri = uri, updated = now(), retryAt = 0))
            sink.write(uri, file)
            sink.publish(uri)
            saveEnd(row, GalleryRules.SAVED, uri)
            return true
        } catch (e: Exception) {
            // Unpublished rows must never linger.
            uri?.let { runCatching { sink.discard(it) } }
            // Low space waits and never counts toward Failed.
            val lowSpace = freeSpace() < file.length() + GalleryRules.RESERVE
            if (lowSpace) {
                saveLater(row, row.attempts, GalleryRules.SPACE_RETRY_MS)
            } else {
                // With MAX_ATTEMPTS 4, failures move attempts 0→1 (+1m), 1→2 (+10m), 2→3 (+60m),
                // and the fourth failure ends the row as Failed.
                if (row.attempts + 1 >= GalleryRules.MAX_ATTEMPTS) {
                    saveEnd(row, GalleryRules.FAILED)
                } else {
                    saveLater(row, row.attempts + 1, GalleryRules.retryDelayMs(row.attempts + 1))
                }
            }
        }
        return false
    }

    // Requeues the row with the given attempt count, due after waitMs.
    private fun saveLater(row: GalleryRow, attempts: Int, waitMs: Long) {
        val retryAt = now() + waitMs
        ledger.putGalleryRow(row.copy(
            state = GalleryRules.QUEUED, uri = null, attempts = attempts,
            updated = now(), retryAt = retryAt,
        ))
    }

    private fun saveEnd(row: GalleryRow, state: String, uri: String? = null) {
        // Finished rows drop name and mime but keep sha, which the duplicate check looks up.
        ledger.putGalleryRow(row.copy(state = state, uri = uri, name = "", mime = "", updated = now(), retryAt = 0))
    }
}
