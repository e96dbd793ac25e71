package com.altatix.client.apiclient

/** A collection of requests, with the variables and auth they share; [file] is where it is kept. */
data class ApiCollection(
    val name: String = "",
    val requests: List<ApiClientRequest> = emptyList(),
    val variables: List<NameValue> = emptyList(),
    val auth: RequestAuth = RequestAuth(),
    val file: String = "",
)
