package com.ralvotec.relio

/** Access to the persisted gallery save rows. */
interface GalleryLedger {
    /**
     * Returns null when the owner has no row for id.
     */
    fun galleryRow(owner: String, id: String): GalleryRow?
    fun gallerySaved(sha: String): Boolean
    fun putGalleryRow(row: GalleryRow)
    fun openGalleryRows(): List<GalleryRow>
    /**
     * Maps file id to state text.
     */
    fun galleryStates(owner: String): Map<String, String>
}
