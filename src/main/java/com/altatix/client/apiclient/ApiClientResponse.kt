package com.altatix.client.apiclient

/** What a send gave: status 0 and an [error] when nothing answered. */
data class ApiClientResponse(
    val method: String,
    val url: String,
    val status: Int,
    val headers: List<NameValue> = emptyList(),
    val body: String = "",
    val size: Long = 0,
    val timeMs: Long = 0,
    val checks: List<CheckResult> = emptyList(),
    val error: String? = null,
)
