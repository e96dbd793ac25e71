package com.altatix.apiclient

/** A suggested base URL and the source it came from. */
data class BaseUrlSuggestion(val url: String, val source: String)
