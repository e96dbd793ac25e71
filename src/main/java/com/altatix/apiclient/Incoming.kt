package com.altatix.apiclient

/** The answer that came back. */
class Incoming(
    /** 0 when nothing answered. */
    val status: Int,
    val headers: List<Pair<String, String>>,
    val body: ByteArray,
    val complete: Boolean,
    val size: Long,
    val elapsedMs: Long,
    val url: String,
) {
    /**
     * Names match ignoring case; if a header repeats, the first wins; null when absent.
     */
    fun header(name: String): String? =
        headers.firstOrNull { it.first.equals(name, ignoreCase = true) }?.second
}
