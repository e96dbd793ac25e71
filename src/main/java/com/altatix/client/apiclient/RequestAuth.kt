package com.altatix.client.apiclient

/** Auth of a request or collection: [kind] is `none`, `inherit`, `bearer`, `basic` or `apikey`. */
data class RequestAuth(
    val kind: String = "none",
    val token: String = "",
    val username: String = "",
    val password: String = "",
    val key: String = "",
    val value: String = "",
    /** Where an api key goes: `header` or `query`. */
    val place: String = "header",
)
