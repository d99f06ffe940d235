package com.ralvotec.relio

// Policy of the photo-gallery save: which received media is savable, the allow-lists,
// the retry ladder, the free-space margin, the ledger states and the user setting.
object GalleryRules {
    const val SETTING = "save_to_gallery"

    // Ledger states.
    const val QUEUED = "queued"
    const val PENDING = "pending"
    const val SAVED = "saved"
    const val FAILED = "failed"
    const val GONE = "gone"
    const val DUPLICATE = "duplicate"
    const val OWN = "own"
    const val OFF = "off"

    // Counting failures before a row ends as Failed.
    const val MAX_ATTEMPTS = 4
    // No-space retries wait this long and never count as failures.
    const val SPACE_RETRY_MS = 15 * 60_000L
    // Write only when free space exceeds the body size by this margin.
    const val RESERVE = 32L * 1024 * 1024

    // Retry ladder: attempt 1 (or less) -> +1m, attempt 2 -> +10m, else -> +60m.
    fun retryDelayMs(attempts: Int): Long = when {
        attempts <= 1 -> 60_000L
        attempts == 2 -> 600_000L
        else -> 3_600_000L
    }

    /**
     * Both kinds use the same folder.
     */
    enum class Kind(val folder: String) {
        IMAGE("Pictures/RELIO"),
        VIDEO("Pictures/RELIO"),
    }

    // Safe image/video/* allow-list, with the exclusions below applied.
    private val MEDIA = Regex("^(image|video)/[a-z0-9][a-z0-9.+_-]{0,99}$")
    /**
     * Every entry here also matches MEDIA, so this set alone is what rejects them; entries are
     * compared after normalized().
     */
    val EXCLUDED = setOf(
        "image/svg+xml", "image/x-icon", "image/vnd.microsoft.icon", "image/ico",
        "image/vnd.adobe.photoshop", "image/x-photoshop", "image/photoshop",
        "image/psd", "image/x-psd",
    )

    /**
     * Trimming and lowercasing let " Image/JPEG " match the lowercase-only pattern and exclusions.
     */
    fun normalized(mime: String?): String = mime?.trim()?.lowercase() ?: ""

    // null: not a savable photo/video.
    fun kind(mime: String?): Kind? {
        val m = normalized(mime)
        // The subtype must start with a letter or digit and be at most 100 characters.
        if (!MEDIA.matches(m) || m in EXCLUDED) return null
        return if (m.startsWith("image/")) Kind.IMAGE else Kind.VIDEO
    }
}
