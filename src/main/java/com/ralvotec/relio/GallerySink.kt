package com.ralvotec.relio

import java.io.File
import java.io.IOException

// The system gallery write path: a hidden pending row is created, the payload is
// streamed in, then the row is published in one step.
interface GallerySink {
    // Creates the hidden pending gallery row; returns its content Uri as a string.
    @Throws(IOException::class)
    fun begin(row: GalleryRow, kind: GalleryRules.Kind): String

    // Streams the file's bytes into the pending row.
    @Throws(IOException::class)
    fun write(uri: String, file: File)

    // The publish step; afterwards the row shows in the gallery.
    @Throws(IOException::class)
    fun publish(uri: String)

    // Deletes the row behind the given uri.
    fun discard(uri: String)
}
