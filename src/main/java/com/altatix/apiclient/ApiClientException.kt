package com.altatix.apiclient

/** An error carrying a status code and a message. */
class ApiClientException(val status: Int, override val message: String) : RuntimeException(message)
