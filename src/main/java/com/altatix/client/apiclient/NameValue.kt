package com.altatix.client.apiclient

/** A header, variable, path parameter or form field; [file] marks a multipart field whose value is a file path. */
data class NameValue(
    val name: String = "",
    val value: String = "",
    val enabled: Boolean = true,
    val file: Boolean = false,
)
