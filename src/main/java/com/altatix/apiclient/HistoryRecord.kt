package com.altatix.apiclient

import com.altatix.client.apiclient.ApiClientResponse
import com.altatix.client.apiclient.HistoryEntry

/** One history row: the entry plus its response. */
data class HistoryRecord(val entry: HistoryEntry, val response: ApiClientResponse)
