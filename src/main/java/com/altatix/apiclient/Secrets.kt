package com.altatix.apiclient

import com.altatix.automator.api.Redaction
import com.altatix.client.apiclient.ApiClientRequest
import com.altatix.client.apiclient.ApiCollection
import com.altatix.client.apiclient.NameValue
import com.altatix.client.apiclient.RequestAuth

/**
 * Keeps a shared file free of real secrets.
 *
 * A secret may stay in the file only as a variable reference. Any literal, a token pasted into
 * a value, a key written into a header, a password in basic auth, is taken out.
 *
 * So the value is taken out and the structure is kept, and the caller is told it happened, so
 * the person sharing the file can see what they now have to set before teammates can use it.
 */
object Secrets {

    /**
     * A name that usually carries a secret, the literal next to it gets taken out of a shared
     * file.
     *
     * Decides on the name alone: anything [Redaction] treats as secret, anything containing
     * `apikey` or `api_key`, and anything ending in `key` unless it mentions `public`.
     */
    fun isSecretName(name: String): Boolean {
        if (Redaction.isSecret(name)) return true
        val lower = name.lowercase()
        // && binds tighter than ||, so the `public` exception covers only the `key` ending:
        // "publicKey" is kept, but "public_api_key" still counts as secret.
        return "apikey" in lower || "api_key" in lower || lower.endsWith("key") && "public" !in lower
    }

    /**
     * Take literal secrets out of [collection], returning what was changed so the person
     * sharing it knows what they need to set before a teammate can use it.
     */
    fun scrub(collection: ApiCollection): Pair<ApiCollection, List<String>> {
        // Entries are added in order: collection auth, then variables, then each request.
        val leftOut = ArrayList<String>()

        val auth = auth(collection.auth, "the collection's auth", leftOut)

        // Collection variables named like a secret lose any literal value they hold.
        val variables = collection.variables.map { v ->
            if (isSecretName(v.name) && v.value.isNotEmpty() && !Variables.onlyVariables(v.value)) {
                leftOut += "the value of variable ${v.name}"
                v.copy(value = "")
            } else v
        }

        val requests = collection.requests.map { request(it, leftOut) }
        return collection.copy(variables = variables, auth = auth, requests = requests) to leftOut
    }

    fun request(request: ApiClientRequest, leftOut: MutableList<String>): ApiClientRequest {
        // Unnamed requests are labelled by method and URL, e.g. "GET /users".
        val where = request.name.ifBlank { "${request.method} ${request.url}" }
        return request.copy(
            headers = request.headers.map { header(it, where, leftOut) },
            auth = auth(request.auth, "$where's auth", leftOut),
        )
    }

    private fun header(header: NameValue, where: String, leftOut: MutableList<String>): NameValue {
        // The scheme word is dropped only for the check, so "Bearer {{token}}" counts as a
        // reference and stays. The match is case-sensitive.
        val value = header.value.removePrefix("Bearer ").removePrefix("Basic ")
        // Headers are judged by name like variables, so a header ending in key counts. An empty
        // value is left alone and is not reported.
        if (!isSecretName(header.name) || header.value.isEmpty() || Variables.onlyVariables(value)) return header
        leftOut += "header ${header.name} of $where"
        // The whole value is blanked, scheme word included.
        return header.copy(value = "")
    }

    /**
     * Other auth kinds pass through unchanged.
     */
    private fun auth(auth: RequestAuth, where: String, leftOut: MutableList<String>): RequestAuth = when (auth.kind) {
        "bearer" -> auth.copy(token = keep(leftOut, where, auth.token, "token"))
        "basic" -> auth.copy(password = keep(leftOut, where, auth.password, "password"))
        "apikey" -> auth.copy(value = keep(leftOut, where, auth.value, "key"))
        else -> auth
    }

    /** What stays in the file in place of a literal: blank, unless the value is empty or only variable references. */
    private fun keep(leftOut: MutableList<String>, where: String, value: String, what: String): String {
        // Empty values are kept and not reported.
        if (value.isEmpty() || Variables.onlyVariables(value)) return value
        leftOut += "the $what of $where"
        return ""
    }
}
