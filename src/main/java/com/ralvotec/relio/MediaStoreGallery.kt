/*
 * Copies spooled files into the shared media collections on the primary external volume and works
 * with one entry at a time, named only by the URI string that begin returns. begin inserts a row
 * in the Images or Video collection, write streams the file into that row, and publish clears the
 * pending flag, so callers need that order. discard deletes the row. The only state kept is the
 * application context's content resolver.
 */
package com.ralvotec.relio

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 Moves spooled files into the shared gallery. Entries are inserted as
 pending, filled, then published; a pending entry can be discarded. */
class MediaStoreGallery(ctx: Context) : GallerySink {
    /**
     * The application context is used so the gallery keeps no reference to a shorter-lived context
     * passed in.
     */
    private val resolver = ctx.applicationContext.contentResolver

    override fun begin(row: GalleryRow, kind: GalleryRules.Kind): String {
        val collection = when (kind) {
            GalleryRules.Kind.IMAGE -> MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            GalleryRules.Kind.VIDEO -> MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, row.name)
            put(MediaStore.MediaColumns.MIME_TYPE, GalleryRules.normalized(row.mime))
            put(MediaStore.MediaColumns.RELATIVE_PATH, kind.folder)
            // While IS_PENDING is 1, other apps cannot see the entry; publish later sets it to 0.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
            // A created value of zero or less leaves DATE_TAKEN unset.
            if (row.created > 0) {
                put(MediaStore.MediaColumns.DATE_TAKEN, row.created)
            }
        }
        // A null result from insert becomes an IOException, so callers never receive an empty URI.
        val uri = resolver.insert(collection, values) ?: throw IOException("MediaStore refused the entry")
        return uri.toString()
    }

    override fun write(uri: String, file: File) {
        // Mode "w" writes the file over the entry with a 64 KiB buffer; a null stream throws
        // instead of skipping silently.
        resolver.openOutputStream(Uri.parse(uri), "w")?.use { output ->
            FileInputStream(file).use { input -> input.copyTo(output, 64 * 1024) }
        } ?: throw IOException("MediaStore entry unavailable")
    }

    override fun publish(uri: String) {
        val values = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
        // The update must change exactly one row; if the entry is gone and zero rows change, this
        // throws.
        if (resolver.update(Uri.parse(uri), values, null, null) != 1) {
            throw IOException("MediaStore entry not published")
        }
    }

    override fun discard(uri: String) {
        // The delete count is ignored, so discarding an entry that is already gone does nothing.
        resolver.delete(Uri.parse(uri), null, null)
    }
}
