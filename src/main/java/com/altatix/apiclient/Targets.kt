package com.altatix.apiclient

import java.net.URI

/**
 * Addresses the app is prepared to send a request to: this machine, or one an environment names.
 */
object Targets {

    /**
     * Both forms of ::1 are listed because URI.host keeps the brackets around an IPv6 literal.
     */
    private val LOOPBACK =
        setOf("localhost", "127.0.0.1", "::1", "[::1]", "0.0.0.0")

    /** A URL somewhere in a piece of text. An unresolved `{{baseUrl}}` ends at the braces. */
    private val URL = Regex("""https?://[^\s"'{}]+""", RegexOption.IGNORE_CASE)

    fun isLoopback(host: String): Boolean {
        val lower = host.lowercase()
        return lower in LOOPBACK || lower.endsWith(".localhost")
    }

    /** The hosts a piece of text names, so they can be checked in advance. */
    fun hostsIn(values: Collection<String>): Set<String> =
        values
            .flatMap { value -> URL.findAll(value).mapNotNull { it.value.host() } }
            .toSet()

    /**
     * Parses [url] and confirms it points somewhere the app should send a request.
     *
     * @param url the resolved address.
     * @param allowed the hosts the active environment has approved.
     * @param environment the name of the active environment, or null when none is active.
     */
    fun require(url: String, allowed: Set<String>, environment: String?): URI {
        val uri = runCatching { URI(url) }.getOrNull()
        val scheme = uri?.scheme?.lowercase()
        // A relative path, a string URI cannot parse, or a host it reads as a registry name, such
        // as one with an underscore, all end here as 422.
        if (uri == null || (scheme != "http" && scheme != "https") || uri.host.isNullOrBlank()) {
            throw ApiClientException(
                422,
                "$url is not an http(s) address. Start it with http:// or https://, or {{baseUrl}}."
            )
        }
        val host = uri.host.lowercase()
        // Loopback hosts pass even with no environment active; allowed must hold lowercase names,
        // since host is lowercased.
        val acceptable = isLoopback(host) || host in allowed
        if (!acceptable) {
            val where = environment?.let { "environment $it does not name it" } ?: "no environment names it"
            val name = environment ?: "an environment"
            throw ApiClientException(
                403,
                "$host is not this machine, and $where. " +
                        "Requests leave this machine only for hosts an environment names: " +
                        "add a variable such as baseUrl = ${uri.scheme}://${uri.authority} to $name."
            )
        }
        return uri
    }

    /**
     * Null for an unparsable or hostless match, which hostsIn then drops instead of failing.
     */
    private fun String.host(): String? =
        runCatching { URI(this).host?.lowercase()?.ifBlank { null } }.getOrNull()
}
