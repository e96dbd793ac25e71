package com.altatix.client.apiclient

/** A send as a history list shows it. */
data class HistoryEntry(val id: String, val at: Long, val method: String, val url: String, val status: Int)
