package app.tether.report

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Read-only provider that serves problem-report files from the cache's reports directory. */
class ReportProvider : ContentProvider() {

    companion object {
        const val DIR = "reports"
        private val NAME = Regex("tether-report-[0-9-]+\\.txt")

        fun authority(ctx: Context) = "${ctx.packageName}.report"

        /** Clears every earlier file in the reports directory, then writes the new report. Returns the
         *  new file (named to match [NAME] so the provider serves it). */
        @Throws(IOException::class)
        fun write(ctx: Context, text: String, now: Long = System.currentTimeMillis()): File {
            val dir = File(ctx.cacheDir, DIR).also { it.mkdirs() }
            // Every earlier file is deleted first, so at most one report stays on disk and a URI
            // shared for an older report stops resolving.
            dir.listFiles()?.forEach { it.delete() }
            // Locale.US keeps the stamp in ASCII digits, so the file name still matches NAME and
            // the provider will serve it.
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(now))
            return File(dir, "tether-report-$stamp.txt").also { it.writeText(text) }
        }

        fun latest(ctx: Context): File? =
            File(ctx.cacheDir, DIR).listFiles()?.filter { it.name.matches(NAME) }
                ?.maxByOrNull { it.lastModified() }

        /** A content URI for [f]; the recipient gets read access through the grant flags the
         *  caller adds to the intent. */
        fun uri(ctx: Context, f: File): Uri = Uri.Builder().scheme("content")
            .authority(authority(ctx)).appendPath(f.name).build()
    }

    /**
     * There is nothing to set up; each request resolves its file on demand.
     */
    override fun onCreate() = true

    /** Resolve [uri] to its file, refusing anything outside the reports directory by name check. */
    private fun fileOf(uri: Uri): File {
        val ctx = context ?: throw FileNotFoundException()
        val name = uri.lastPathSegment ?: throw FileNotFoundException()
        // NAME allows only digits and dashes between the fixed prefix and suffix, so a segment
        // holding "/" or ".." never matches and lookups stay inside the reports directory.
        if (!name.matches(NAME)) throw FileNotFoundException(name)
        return File(File(ctx.cacheDir, DIR), name).takeIf { it.isFile }
            ?: throw FileNotFoundException(name)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Any mode other than exactly "r", including "rw" and "w", is refused.
        if (mode != "r") throw SecurityException("read only")
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String = "text/plain"

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
        sortOrder: String?,
    ): Cursor {
        val file = fileOf(uri)
        val cols = arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        // Requested columns other than these two are dropped, and a null projection returns both.
        val pick = projection?.filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
            ?.toTypedArray() ?: cols
        return MatrixCursor(pick, 1).also { c ->
            c.addRow(Array(pick.size) { i ->
                if (pick[i] == OpenableColumns.DISPLAY_NAME) file.name else file.length()
            })
        }
    }

    /**
     * Writes are refused: insert yields no URI, and update and delete report zero rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
