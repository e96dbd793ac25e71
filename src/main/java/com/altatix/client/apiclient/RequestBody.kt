package com.altatix.client.apiclient

/** A request body: [kind] is `none`, `json`, `text`, `form` or `multipart`. */
data class RequestBody(
    val kind: String = "none",
    val text: String = "",
    val fields: List<NameValue> = emptyList(),
    val contentType: String? = null,
)
