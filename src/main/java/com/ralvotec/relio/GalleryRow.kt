package com.ralvotec.relio

// One ledger row per received media item queued for the gallery:
// lifecycle queued -> pending -> saved (+uri) / failed / gone / duplicate / own / off.
data class GalleryRow(
    val owner: String,
    val id: String,
    val sha: String,
    val name: String,
    val mime: String,
    val created: Long,
    val state: String,
    val uri: String?,
    val attempts: Int,
    val updated: Long,
    val retryAt: Long = 0,    // earliest next attempt while queued; 0 when none is scheduled
)
