package com.ralvotec.relio

/** One remembered setting: its typed wire value (RelioSettings.encode), revision, time and origin. */
data class SettingRow(
    val store: String,
    val key: String,
    val value: String,
    val rev: Int,
    val updatedAt: Long,
    val origin: String,
)

/** Where the settings mirror keeps its rows and the keys waiting to be mirrored. */
interface SettingsStore {
    fun get(store: String, key: String): SettingRow?
    fun all(store: String): List<SettingRow>
    /** Names of the stores that begin with [prefix]. */
    fun stores(prefix: String): List<String>
    fun put(row: SettingRow)
    fun delete(store: String, key: String)
    fun deleteStore(store: String)
    /** Marks (store, key) as changed at [at]. */
    fun queue(store: String, key: String, at: Long)
    fun queued(): List<Pair<String, String>>
}
