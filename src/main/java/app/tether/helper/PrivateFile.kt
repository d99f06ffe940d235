package app.tether.helper

import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermissions

/** Files created owner-only (0600) from the first byte. */
object PrivateFile {
    private val OWNER_ONLY =
        PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))

    /** Deletes any existing file first, since the permissions are only applied when the file is created. */
    fun create(path: String): FileOutputStream {
        val p = Paths.get(path)
        // createFile throws if the file already exists, so the old file must be gone first.
        Files.deleteIfExists(p)
        Files.createFile(p, OWNER_ONLY)
        // Opens the file just created, which keeps its 0600 mode.
        return FileOutputStream(path)
    }
}
