package com.altatix.client.apiclient

/** A saved request definition. */
data class ApiClientRequest(
    val id: String = "",
    val name: String = "",
    val method: String = "GET",
    val url: String = "",
    val pathParams: List<NameValue> = emptyList(),
    val headers: List<NameValue> = emptyList(),
    val body: RequestBody = RequestBody(),
    val auth: RequestAuth = RequestAuth(),
    val folder: String = "",
    val timeoutMs: Long = 30_000L,
    val followRedirects: Boolean = true,
    val checks: List<RequestCheck> = emptyList(),
)
