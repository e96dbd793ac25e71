package com.altatix.client.response

/** The text of a project file and the version it was read at. */
data class FileTextResponse(val text: String, val version: String)
