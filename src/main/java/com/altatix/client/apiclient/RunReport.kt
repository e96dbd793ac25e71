package com.altatix.client.apiclient

/** One run of a collection. */
data class RunReport(
    val id: String,
    val name: String,
    val environment: String? = null,
    val startedAt: Long,
    val endedAt: Long? = null,
    val total: Int,
    val steps: List<RunStep> = emptyList(),
)
