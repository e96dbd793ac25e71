package com.altatix.client.apiclient

import tools.jackson.databind.JsonNode

/** One check of a response: [kind] is `status`, `time`, `header`, `json` or `schema`. */
data class RequestCheck(
    val kind: String = "status",
    /** The header name or JSON path. */
    val path: String = "",
    val op: String = "",
    val value: String = "",
    val schema: JsonNode? = null,
    val enabled: Boolean = true,
)
